/*
 * Each constructor sets the channel field directly, then either JSON or byte data, then the tag.
 * The two-argument forms delegate with a null tag.
 */
package fm.websync;

/**
 * Arguments for publish: data for the channel's subscribers.
 */
public class PublishArgs extends ChannelDataArgs
{
	public PublishArgs(String channel, String dataJson)
	{
		this(channel, dataJson, null);
	}

	public PublishArgs(String channel, String dataJson, String tag)
	{
		this.channel = channel;
		setDataJson(dataJson);
		setTag(tag);
	}

	public PublishArgs(String channel, byte[] dataBytes)
	{
		this(channel, dataBytes, null);
	}

	public PublishArgs(String channel, byte[] dataBytes, String tag)
	{
		this.channel = channel;
		setDataBytes(dataBytes);
		setTag(tag);
	}
}
