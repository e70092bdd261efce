package fm.websync;

/**
 * Passed to the static end hooks of notify, after the notify has been handled and its callbacks
 * have run.
 */
public class ClientNotifyEndArgs extends BaseClientEndEventArgs
{
}
