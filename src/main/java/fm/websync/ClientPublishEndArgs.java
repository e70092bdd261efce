package fm.websync;

/**
 * Passed to the static end hooks of publish, after the publish has been handled and its callbacks
 * have run.
 */
public class ClientPublishEndArgs extends BaseClientEndEventArgs
{
}
