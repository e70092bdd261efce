package fm.websync;

/**
 * Passed to the static end hooks of disconnect, after the disconnect has been handled and its
 * callbacks have run.
 */
public class ClientDisconnectEndArgs extends BaseClientEndEventArgs
{
}
