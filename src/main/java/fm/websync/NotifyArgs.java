/*
 * Carries the input for a notify call: target client id and tag as JSON extensions, the payload as
 * either raw bytes or a JSON value, and completion, failure and success callbacks. The payload
 * lives in two fields where each setter clears the other, and each getter lazily derives and
 * caches its form from the other through base64. A caller can therefore supply binary or JSON data
 * while readers ask for whichever form they need.
 */
package fm.websync;

import fm.Crypto;
import fm.Guid;
import fm.Holder;
import fm.NullableGuid;
import fm.Serializer;
import fm.SingleAction;

public class NotifyArgs extends BaseInputArgs
{
	public Guid getClientId()
	{
		NullableGuid guid = Serializer.deserializeGuid(super.getExtensionValueJson("fm.notify"));
		return guid.getHasValue() ? guid.getValue() : Guid.empty;
	}

	byte[] dataBytes;

	public byte[] getDataBytes()
	{
		byte[] bytes = this.dataBytes;
		String dataJson = this.dataJson;

		if (bytes == null)
		{
			if (dataJson != null)
			{
				Holder bytesHolder = new Holder(bytes);
				// Only a JSON string holding valid base64 decodes; on failure bytes stays null, so
				// each later call attempts the decode again.
				boolean didDecode = Crypto.tryBase64Decode(Serializer.deserializeString(dataJson), bytesHolder);
				bytes = (byte[]) bytesHolder.getValue();
				if (!didDecode)
				{
					bytes = null;
				}

				this.dataBytes = bytes;
			}
			else
			{
				bytes = null;
			}
		}
		return bytes;
	}

	String dataJson;

	public String getDataJson()
	{
		String json = this.dataJson;
		byte[] dataBytes = this.dataBytes;

		if (json == null)
		{
			if (dataBytes != null)
			{
				// Bytes become a JSON string of their base64 text, for example {1,2,3} gives
				// "AQID" in quotes, and the result is cached.
				json = Serializer.serializeString(Crypto.base64Encode(dataBytes));
				this.dataJson = json;
			}
			else
			{
				json = null;
			}
		}
		return json;
	}

	public boolean getIsBinary()
	{
		// Also true for JSON data that is a base64 string, since getDataBytes decodes it.
		return this.getDataBytes() != null;
	}

	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	private SingleAction onFailure;

	public SingleAction getOnFailure()
	{
		return onFailure;
	}

	private SingleAction onSuccess;

	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}

	public String getTag()
	{
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag"));
	}

	public NotifyArgs(Guid clientId, byte[] dataBytes)
	{
		this(clientId, dataBytes, null);
	}

	public NotifyArgs(Guid clientId, byte[] dataBytes, String tag)
	{
		this.setClientId(clientId);
		this.setDataBytes(dataBytes);
		this.setTag(tag);
	}

	public NotifyArgs(Guid clientId, String dataJson)
	{
		this(clientId, dataJson, null);
	}

	public NotifyArgs(Guid clientId, String dataJson, String tag)
	{
		this.setClientId(clientId);
		this.setDataJson(dataJson);
		this.setTag(tag);
	}

	public void setClientId(Guid value)
	{
		super.setExtensionValueJson("fm.notify", Serializer.serializeGuid(new NullableGuid(value)), false);
	}

	public void setDataBytes(byte[] value)
	{
		this.dataJson = null;
		this.dataBytes = value;
	}

	public void setDataJson(String value)
	{
		try
		{
			if (value != null)
			{
				// Only non-null values are validated; null clears both payload fields.
				if (!Serializer.isValidJson(value))
				{
					throw new Exception("The value is not valid JSON.");
				}
			}
			this.dataJson = value;
			this.dataBytes = null;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public void setOnComplete(SingleAction value)
	{
		this.onComplete = value;
	}

	public void setOnFailure(SingleAction value)
	{
		this.onFailure = value;
	}

	public void setOnSuccess(SingleAction value)
	{
		this.onSuccess = value;
	}

	public void setTag(String value)
	{
		super.setExtensionValueJson("fm.tag", Serializer.serializeString(value), false);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
