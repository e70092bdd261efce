package fm.websync;

/**
 * Passed to the static request hooks of notify, before the notify request is built; setting cancel
 * stops it.
 */
public class ClientNotifyRequestArgs extends BaseClientRequestEventArgs
{
}
