/*
 * The channel and the departed client are stored once by the constructor and never reassigned. The
 * getter for the client is getUnsubscribedClient, and neither value is checked for null.
 */
package fm.websync.subscribers;

import fm.websync.BaseSuccessArgs;
import fm.websync.SubscribedClient;

/**
 * Passed to the OnClientUnsubscribe callback when another client unsubscribed from a channel.
 */
public class ClientUnsubscribeArgs extends BaseSuccessArgs
{
	private String channel;
	private SubscribedClient unsubscribedClient;

	public ClientUnsubscribeArgs(String channel, SubscribedClient unsubscribedClient)
	{
		this.channel = channel;
		this.unsubscribedClient = unsubscribedClient;
	}

	public String getChannel()
	{
		return channel;
	}

	public SubscribedClient getUnsubscribedClient()
	{
		return unsubscribedClient;
	}
}
