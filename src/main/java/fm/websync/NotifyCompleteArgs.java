package fm.websync;

/**
 * Passed to the notify complete callbacks, after success or failure.
 */
public class NotifyCompleteArgs extends BaseOutputArgs
{
}
