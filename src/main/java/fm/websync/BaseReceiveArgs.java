/*
 * Takes both data forms and the reconnect delay at construction and has no setter for the data.
 * After construction the data changes only when a getter fills in a missing form from the other.
 * If both forms were passed as null, both getters return null.
 */
package fm.websync;

import fm.Crypto;
import fm.Holder;
import fm.Serializer;

/**
 * Base of the args for data the server pushed: the data (as JSON or bytes, the other form
 * derived on demand) and the delay before the next connect, which a callback may raise.
 */
public class BaseReceiveArgs extends BaseSuccessArgs
{
	private String dataJson;
	private byte[] dataBytes;
	private ConnectionType connectionType;
	private int reconnectAfter;

	public BaseReceiveArgs(String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter)
	{
		this.dataJson = dataJson;
		this.dataBytes = dataBytes;
		this.connectionType = connectionType;
		this.reconnectAfter = reconnectAfter;
	}

	public String getDataJson()
	{
		if (dataJson == null && dataBytes != null)
		{
			dataJson = Serializer.serializeString(Crypto.base64Encode(dataBytes));
		}
		return dataJson;
	}

	public byte[] getDataBytes()
	{
		if (dataBytes == null && dataJson != null)
		{
			Holder<byte[]> bytes = new Holder<byte[]>(null);
			// A decode failure leaves dataBytes null, so the getter returns null and tries again
			// on each call.
			if (Crypto.tryBase64Decode(Serializer.deserializeString(dataJson), bytes))
			{
				dataBytes = bytes.getValue();
			}
		}
		return dataBytes;
	}

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public int getReconnectAfter()
	{
		return reconnectAfter;
	}

	public void setReconnectAfter(int value)
	{
		reconnectAfter = value;
	}
}
