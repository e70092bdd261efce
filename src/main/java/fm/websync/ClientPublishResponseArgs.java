package fm.websync;

/**
 * Passed to the static response hooks of publish, when the publish response has arrived, before it
 * is handled.
 */
public class ClientPublishResponseArgs extends BaseClientResponseEventArgs
{
}
