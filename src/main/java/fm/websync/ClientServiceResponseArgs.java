package fm.websync;

/**
 * Passed to the static response hooks of service, when the service response has arrived, before it
 * is handled.
 */
public class ClientServiceResponseArgs extends BaseClientResponseEventArgs
{
}
