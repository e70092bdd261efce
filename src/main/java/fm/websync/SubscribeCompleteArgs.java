/*
 * Adds only the isResubscribe flag to BaseOutputArgs. The flag is false until set.
 */
package fm.websync;

/**
 * Passed to the subscribe complete callbacks, after success or failure.
 */
public class SubscribeCompleteArgs extends BaseOutputArgs
{
	private boolean isResubscribe;

	public boolean getIsResubscribe()
	{
		return isResubscribe;
	}

	public void setIsResubscribe(boolean value)
	{
		isResubscribe = value;
	}
}
