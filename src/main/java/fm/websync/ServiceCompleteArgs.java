package fm.websync;

/**
 * Passed to the service complete callbacks, after success or failure.
 */
public class ServiceCompleteArgs extends BaseOutputArgs
{
}
