/*
 * A plain mutable pair of a client and whether it subscribed or unsubscribed. Both fields start
 * null until setClient and setType run, and nothing validates them.
 */
package fm.websync.subscribers;

import fm.websync.SubscribedClient;

/**
 * A client that joined or left a channel, as the server reports it on the channel's
 * "/fm/subscribers" shadow channel.
 */
class SubscriberChange
{
	private SubscribedClient client;
	private SubscriberChangeType type;

	public SubscribedClient getClient()
	{
		return client;
	}

	public void setClient(SubscribedClient value)
	{
		client = value;
	}

	public SubscriberChangeType getType()
	{
		return type;
	}

	public void setType(SubscriberChangeType value)
	{
		type = value;
	}
}
