package fm.websync;

/**
 * Passed to the static response hooks of disconnect, when the disconnect response has arrived,
 * before it is handled.
 */
public class ClientDisconnectResponseArgs extends BaseClientResponseEventArgs
{
}
