/*
 * Success data for one join. Every field is package-private with no setter, so the values are
 * filled in from inside the package. getUsers returns the stored array itself, so a caller who
 * changes its elements changes what later callers see.
 */
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;
import fm.websync.Extensible;

/**
 * Passed to the join success callback, with the users already in the channel.
 */
public class JoinSuccessArgs extends BaseSuccessArgs
{
	String[] channels;
	String userId;
	String userNickname;
	ChatUser[] users;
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

	public ChatUser[] getUsers()
	{
		return users;
	}

	/**
	 * Set when the join was made again after a reconnect.
	 */
	public boolean getIsRejoin()
	{
		return isResubscribe;
	}
}
