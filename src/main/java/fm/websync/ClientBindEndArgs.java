package fm.websync;

/**
 * Passed to the static end hooks of bind, after the bind has been handled and its callbacks have
 * run.
 */
public class ClientBindEndArgs extends BaseClientEndEventArgs
{
}
