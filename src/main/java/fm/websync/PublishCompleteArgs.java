package fm.websync;

/**
 * Passed to the publish complete callbacks, after success or failure.
 */
public class PublishCompleteArgs extends BaseOutputArgs
{
}
