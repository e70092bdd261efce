package fm.websync;

/**
 * Passed to the static request hooks of bind, before the bind request is built; setting cancel
 * stops it.
 */
public class ClientBindRequestArgs extends BaseClientRequestEventArgs
{
}
