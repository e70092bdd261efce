package fm.websync;

/**
 * Passed to the static response hooks of unbind, when the unbind response has arrived, before it
 * is handled.
 */
public class ClientUnbindResponseArgs extends BaseClientResponseEventArgs
{
}
