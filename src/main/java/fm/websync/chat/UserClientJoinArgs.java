/*
 * The constructor fixes the channel and the subscribed client, which are private with no setters.
 * The joined user and this client's own id and nickname are package-private and stay null until
 * code inside the package assigns them. Neither constructor argument is checked for null.
 */
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;
import fm.websync.SubscribedClient;

/**
 * Passed to the OnUserClientJoin callback when one more client of a user subscribed to the
 * channel; userId and userNickname are this client's own.
 */
public class UserClientJoinArgs extends BaseSuccessArgs
{
	private String channel;
	private SubscribedClient subscribedClient;
	ChatUser user;
	String userId;
	String userNickname;

	public UserClientJoinArgs(String channel, SubscribedClient subscribedClient)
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
