/*
 * Carries the channel and data of the failed service call. With no setters, only code in this
 * package fills the fields.
 */
package fm.websync;

/**
 * Passed to the service failure callbacks.
 */
public class ServiceFailureArgs extends BaseFailureArgs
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
