/*
 * Base for args that send data on a channel, keeping one data value in whichever form was last
 * set. Setting JSON clears the bytes and setting bytes clears the JSON; each getter fills its
 * missing form from the other and caches it. The tag lives in the extensions, not in a field, so
 * it travels with the other extensions.
 */
package fm.websync;

import fm.Crypto;
import fm.Holder;
import fm.Serializer;
import fm.SingleAction;

/**
 * Arguments that send data on a channel (publish, service): the data as JSON or as bytes (sent
 * as a base64 JSON string), with an optional tag in the "fm.tag" extension.
 */
public abstract class ChannelDataArgs extends BaseInputArgs
{
	String channel;
	String dataJson;
	byte[] dataBytes;

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String value)
	{
		channel = value;
	}

	public String getDataJson()
	{
		if (dataJson == null && dataBytes != null)
		{
			dataJson = Serializer.serializeString(Crypto.base64Encode(dataBytes));
		}
		return dataJson;
	}

	/**
	 * Non-null text must be JSON.
	 */
	public void setDataJson(String value)
	{
		// Unlike BaseMessage, this check cannot be turned off; a null value passes and clears both
		// forms.
		if (value != null && !Serializer.isValidJson(value))
		{
			throw new IllegalArgumentException("The value is not valid JSON.");
		}
		dataJson = value;
		dataBytes = null;
	}

	public byte[] getDataBytes()
	{
		if (dataBytes == null && dataJson != null)
		{
			Holder<byte[]> bytes = new Holder<byte[]>(null);
			// A JSON value that is not a base64 string literal leaves dataBytes null, so null is
			// returned.
			if (Crypto.tryBase64Decode(Serializer.deserializeString(dataJson), bytes))
			{
				dataBytes = bytes.getValue();
			}
		}
		return dataBytes;
	}

	public void setDataBytes(byte[] value)
	{
		dataBytes = value;
		dataJson = null;
	}

	public String getTag()
	{
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag"));
	}

	/**
	 * A null tag removes it.
	 */
	public void setTag(String value)
	{
		// The tag is serialized to a JSON string here, so the extension skips its own validity
		// check.
		super.setExtensionValueJson("fm.tag", value == null ? null : Serializer.serializeString(value), false);
	}

	private SingleAction onSuccess;

	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}

	public void setOnSuccess(SingleAction value)
	{
		onSuccess = value;
	}

	private SingleAction onFailure;

	public SingleAction getOnFailure()
	{
		return onFailure;
	}

	public void setOnFailure(SingleAction value)
	{
		onFailure = value;
	}

	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}
}
