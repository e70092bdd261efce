package fm.websync;

/**
 * Passed to the static end hooks of service, after the service has been handled and its callbacks
 * have run.
 */
public class ClientServiceEndArgs extends BaseClientEndEventArgs
{
}
