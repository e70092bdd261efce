/*
 * Carries the channel and data of the publish that succeeded. With no setters, only code in this
 * package fills the fields.
 */
package fm.websync;

/**
 * Passed to the publish success callbacks.
 */
public class PublishSuccessArgs extends BaseSuccessArgs
{
	String channel;
	String dataJson;
	byte[] dataBytes;

	public String getChannel()
	{
		return channel;
	}

	public String getDataJson()
	{
		return dataJson;
	}

	public byte[] getDataBytes()
	{
		return dataBytes;
	}
}
