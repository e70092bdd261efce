package fm.websync;

/**
 * Base of the args passed to success and receive callbacks.
 */
public class BaseSuccessArgs extends BaseOutputArgs
{
}
