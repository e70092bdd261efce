package fm.websync;

/**
 * Passed to the static request hooks of disconnect, before the disconnect request is built;
 * setting cancel stops it.
 */
public class ClientDisconnectRequestArgs extends BaseClientRequestEventArgs
{
}
