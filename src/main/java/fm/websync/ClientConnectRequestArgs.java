package fm.websync;

/**
 * Passed to the static request hooks of connect, before the connect request is built; setting
 * cancel stops it.
 */
public class ClientConnectRequestArgs extends BaseClientRequestEventArgs
{
}
