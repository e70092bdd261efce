package fm.websync;

/**
 * Passed to the static response hooks of notify, when the notify response has arrived, before it
 * is handled.
 */
public class ClientNotifyResponseArgs extends BaseClientResponseEventArgs
{
}
