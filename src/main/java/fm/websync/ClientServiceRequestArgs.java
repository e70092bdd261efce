package fm.websync;

/**
 * Passed to the static request hooks of service, before the service request is built; setting
 * cancel stops it.
 */
public class ClientServiceRequestArgs extends BaseClientRequestEventArgs
{
}
