package fm.websync;

/**
 * Passed to the static response hooks of unsubscribe, when the unsubscribe response has arrived,
 * before it is handled.
 */
public class ClientUnsubscribeResponseArgs extends BaseClientResponseEventArgs
{
}
