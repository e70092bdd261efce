package fm.websync;

/**
 * Passed to the static request hooks of subscribe, before the subscribe request is built; setting
 * cancel stops it.
 */
public class ClientSubscribeRequestArgs extends BaseClientRequestEventArgs
{
}
