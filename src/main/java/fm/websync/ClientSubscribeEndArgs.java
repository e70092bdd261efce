package fm.websync;

/**
 * Passed to the static end hooks of subscribe, after the subscribe has been handled and its
 * callbacks have run.
 */
public class ClientSubscribeEndArgs extends BaseClientEndEventArgs
{
}
