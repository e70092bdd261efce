/*
 * Adds a cancel flag that is false until a hook sets it to true.
 */
package fm.websync;

/**
 * Args of the request hooks; a hook sets cancel to stop the call.
 */
public class BaseClientRequestEventArgs extends BaseClientEventArgs
{
	private boolean cancel;

	public boolean getCancel()
	{
		return cancel;
	}

	public void setCancel(boolean value)
	{
		cancel = value;
	}
}
