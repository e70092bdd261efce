package fm.websync;

/**
 * Passed to the unsubscribe complete callbacks, after success or failure.
 */
public class UnsubscribeCompleteArgs extends BaseOutputArgs
{
	boolean forced;

	public boolean getForced()
	{
		return forced;
	}
}
