package fm.websync;

/**
 * Passed to the static request hooks of publish, before the publish request is built; setting
 * cancel stops it.
 */
public class ClientPublishRequestArgs extends BaseClientRequestEventArgs
{
}
