package fm.websync;

/**
 * Passed to the static request hooks of unsubscribe, before the unsubscribe request is built;
 * setting cancel stops it.
 */
public class ClientUnsubscribeRequestArgs extends BaseClientRequestEventArgs
{
}
