/*
 * Success data for one leave: the channels plus this client's user id and nickname. All of it is
 * read-only from outside the package.
 */
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;
import fm.websync.Extensible;

/**
 * Passed to the leave success callback.
 */
public class LeaveSuccessArgs extends BaseSuccessArgs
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
