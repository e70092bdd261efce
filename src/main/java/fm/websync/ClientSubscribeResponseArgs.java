package fm.websync;

/**
 * Passed to the static response hooks of subscribe, when the subscribe response has arrived,
 * before it is handled.
 */
public class ClientSubscribeResponseArgs extends BaseClientResponseEventArgs
{
}
