package fm.websync;

/**
 * Passed to the static request hooks of unbind, before the unbind request is built; setting cancel
 * stops it.
 */
public class ClientUnbindRequestArgs extends BaseClientRequestEventArgs
{
}
