/*
 * The channel and the client are private, set once in the constructor, and only read back by
 * getters. Nothing checks either for null.
 */
package fm.websync.subscribers;

import fm.websync.BaseSuccessArgs;
import fm.websync.SubscribedClient;

/**
 * Passed to the OnClientSubscribe callback when another client subscribed to a channel.
 */
public class ClientSubscribeArgs extends BaseSuccessArgs
{
	private String channel;
	private SubscribedClient subscribedClient;

	public ClientSubscribeArgs(String channel, SubscribedClient subscribedClient)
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
}
