package fm.websync;

/**
 * Passed to the static end hooks of connect, after the connect has been handled and its callbacks
 * have run.
 */
public class ClientConnectEndArgs extends BaseClientEndEventArgs
{
}
