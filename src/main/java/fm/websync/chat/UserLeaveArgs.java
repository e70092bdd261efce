/*
 * The channel and the last client to unsubscribe are fixed at construction in private fields. The
 * left user and this client's own id and nickname are package-private, with no setters, and read
 * as null until assigned from inside the package.
 */
package fm.websync.chat;

import fm.websync.BaseSuccessArgs;
import fm.websync.SubscribedClient;

/**
 * Passed to the OnUserLeave callback when a user left the channel (its last client unsubscribed);
 * userId and userNickname are this client's own.
 */
public class UserLeaveArgs extends BaseSuccessArgs
{
	private String channel;
	private SubscribedClient subscribedClient;
	ChatUser user;
	String userId;
	String userNickname;

	public UserLeaveArgs(String channel, SubscribedClient subscribedClient)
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

	public ChatUser getLeftUser()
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
