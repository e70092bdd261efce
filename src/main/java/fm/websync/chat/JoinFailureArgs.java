/*
 * Failure data for one join: the channels, this client's user id and nickname, and the rejoin
 * flag. The fields are package-private and have no setters, so only code in this package fills
 * them in.
 */
package fm.websync.chat;

import fm.websync.BaseFailureArgs;
import fm.websync.Extensible;

/**
 * Passed to the join failure callback; setting retry joins again.
 */
public class JoinFailureArgs extends BaseFailureArgs
{
	String[] channels;
	String userId;
	String userNickname;
	boolean isResubscribe;

	public String getChannel()
	{
		return Extensible.sharedGetChannel(channels);
	}

	public String[] getChannels()
	{
		return Extensible.sharedGetChannels(channels);
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserNickname()
	{
		return userNickname;
	}

	public boolean getIsRejoin()
	{
		return isResubscribe;
	}
}
