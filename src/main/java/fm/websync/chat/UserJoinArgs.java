/*
 * The channel and the first subscribed client are given to the constructor and kept in private
 * fields without setters. The joined user and this client's id and nickname are package-private
 * and remain null until filled in from within the package.
 */
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;
import fm.websync.SubscribedClient;

/**
 * Passed to the OnUserJoin callback when a user joined the channel (its first client subscribed);
 * userId and userNickname are this client's own.
 */
public class UserJoinArgs extends BaseSuccessArgs
{
	private String channel;
	private SubscribedClient subscribedClient;
	ChatUser user;
	String userId;
	String userNickname;

	public UserJoinArgs(String channel, SubscribedClient subscribedClient)
	{
		this.channel = channel;
		this.subscribedClient = subscribedClient;
	}

	public String getChannel()
	{
		return channel;
	}

	public SubscribedClient getSubscribedClient()
	{
		return subscribedClient;
	}

	public ChatUser getJoinedUser()
	{
		return user;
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
