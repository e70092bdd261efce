package fm.websync;

/**
 * Passed to the static end hooks of unsubscribe, after the unsubscribe has been handled and its
 * callbacks have run.
 */
public class ClientUnsubscribeEndArgs extends BaseClientEndEventArgs
{
}
