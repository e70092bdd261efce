/*
 * Failure data for one leave: the channels plus this client's user id and nickname. The fields are
 * package-private with no setters and are filled in from inside the package.
 */
package fm.websync.chat;

import fm.websync.BaseFailureArgs;
import fm.websync.Extensible;

/**
 * Passed to the leave failure callback; setting retry leaves again.
 */
public class LeaveFailureArgs extends BaseFailureArgs
{
	String[] channels;
	String userId;
	String userNickname;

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
}
