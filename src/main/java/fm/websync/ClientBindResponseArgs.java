package fm.websync;

/**
 * Passed to the static response hooks of bind, when the bind response has arrived, before it is
 * handled.
 */
public class ClientBindResponseArgs extends BaseClientResponseEventArgs
{
}
