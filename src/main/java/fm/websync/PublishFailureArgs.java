/*
 * Carries the channel and data of the failed publish. With no setters, only code in this package
 * fills the fields.
 */
package fm.websync;

/**
 * Passed to the publish failure callbacks.
 */
public class PublishFailureArgs extends BaseFailureArgs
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
