package fm.websync;

/**
 * Passed to the static end hooks of unbind, after the unbind has been handled and its callbacks
 * have run.
 */
public class ClientUnbindEndArgs extends BaseClientEndEventArgs
{
}
