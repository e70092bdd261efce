package fm.websync;

/**
 * Args of the end hooks, which run after the reply was handled.
 */
public class BaseClientEndEventArgs extends BaseClientResponseEventArgs
{
}
