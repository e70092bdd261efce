/*
 * Carries the channel and the answer data of the service call. With no setters, only code in this
 * package fills the fields.
 */
package fm.websync;

/**
 * Passed to the service success callbacks, with the data the server answered.
 */
public class ServiceSuccessArgs extends BaseSuccessArgs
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
