/*
 * Carries only whether the bind that just ended was a rebind, on top of the client and timestamp.
 */
package fm.websync;

/**
 * Passed to the bind complete callbacks, after success or failure.
 */
public class BindCompleteArgs extends BaseOutputArgs
{
	private boolean isRebind;

	public boolean getIsRebind()
	{
		return isRebind;
	}

	public void setIsRebind(boolean value)
	{
		isRebind = value;
	}
}
