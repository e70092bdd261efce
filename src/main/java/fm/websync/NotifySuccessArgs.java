/*
 * Carries the data of the notify that succeeded. With no setters, only code in this package fills
 * the fields.
 */
package fm.websync;

/**
 * Passed to the notify success callbacks.
 */
public class NotifySuccessArgs extends BaseSuccessArgs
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
