/*
 * Adds the failed call's exception and a retry flag to the common callback args; retry starts
 * false and stays so unless a callback sets it.
 */
package fm.websync;

/**
 * Base of the args passed to failure callbacks; a callback sets retry to have the call made again.
 */
public class BaseFailureArgs extends BaseOutputArgs
{
	private Exception exception;
	private boolean retry;

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception value)
	{
		exception = value;
	}

	public boolean getRetry()
	{
		return retry;
	}

	public void setRetry(boolean value)
	{
		retry = value;
	}
}
