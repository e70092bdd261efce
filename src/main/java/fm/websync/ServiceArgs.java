/*
 * Built like PublishArgs: each constructor sets the channel field as given, then either JSON or
 * byte data, then the tag. The two-argument forms delegate with a null tag. Nothing here adds a
 * service prefix to the channel.
 */
package fm.websync;

/**
 * Arguments for service: a request to the server on a channel, answered by the server
 * instead of being delivered to the channel's subscribers.
 */
public class ServiceArgs extends ChannelDataArgs
{
	public ServiceArgs(String channel, String dataJson)
	{
		this(channel, dataJson, null);
	}

	public ServiceArgs(String channel, String dataJson, String tag)
	{
		this.channel = channel;
		setDataJson(dataJson);
		setTag(tag);
	}

	public ServiceArgs(String channel, byte[] dataBytes)
	{
		this(channel, dataBytes, null);
	}

	public ServiceArgs(String channel, byte[] dataBytes, String tag)
	{
		this.channel = channel;
		setDataBytes(dataBytes);
		setTag(tag);
	}
}
