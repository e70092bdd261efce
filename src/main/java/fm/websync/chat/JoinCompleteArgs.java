/*
 * Result of a join, success or failure, adding only a rejoin flag read through getIsRejoin.
 */
package fm.websync.chat;

import fm.websync.BaseOutputArgs;

/**
 * Passed to the join complete callback, after success or failure.
 */
public class JoinCompleteArgs extends BaseOutputArgs
{
	boolean isResubscribe;

	public boolean getIsRejoin()
	{
		return isResubscribe;
	}
}
