/*
 * Carries the data of the failed notify as JSON or bytes. With no setters, only code in this
 * package fills the fields.
 */
package fm.websync;

/**
 * Passed to the notify failure callbacks.
 */
public class NotifyFailureArgs extends BaseFailureArgs
{
	String dataJson;
	byte[] dataBytes;

	public String getDataJson()
	{
		return dataJson;
	}

	public byte[] getDataBytes()
	{
		return dataBytes;
	}
}
