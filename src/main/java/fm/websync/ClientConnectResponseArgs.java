package fm.websync;

/**
 * Passed to the static response hooks of connect, when the connect response has arrived, before it
 * is handled.
 */
public class ClientConnectResponseArgs extends BaseClientResponseEventArgs
{
}
