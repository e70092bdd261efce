/*
 * Completion args with an exception field, which stays null unless it is set.
 */
package fm.websync;

/**
 * Passed to the disconnect complete callbacks.
 */
public class DisconnectCompleteArgs extends BaseOutputArgs
{
	private Exception exception;

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception value)
	{
		exception = value;
	}
}
