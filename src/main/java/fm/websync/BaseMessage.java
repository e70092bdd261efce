/*
 * Keeps one data value in whichever form was last set and builds the other on demand. Setting JSON
 * clears the bytes and setting bytes clears the JSON. A getter that finds its form missing derives
 * it from the other and caches it. JSON validation is on by default and can be turned off for each
 * message.
 */
package fm.websync;

import fm.Crypto;
import fm.Holder;
import fm.NullableDate;
import fm.Serializer;

/**
 * What messages, notifications and publications share: the data (as JSON or as bytes, the other
 * form derived on demand; bytes travel as a base64 JSON string), the outcome and the time.
 */
public class BaseMessage extends Extensible
{
	/**
	 * The data as JSON.
	 */
	String payload;

	/**
	 * The data as bytes.
	 */
	byte[] metadata;

	private boolean successful;
	private String error;
	private NullableDate timestamp = new NullableDate(null);
	private boolean validate = true;

	public String getDataJson()
	{
		if (payload == null && metadata != null)
		{
			// Bytes become a base64 string, then a JSON string literal, and the result is cached
			// in payload so later calls skip the encoding.
			payload = Serializer.serializeString(Crypto.base64Encode(metadata));
		}
		return payload;
	}

	/**
	 * Checks the JSON unless validation was turned off.
	 */
	public void setDataJson(String value)
	{
		if (validate && value != null && !Serializer.isValidJson(value))
		{
			throw new IllegalArgumentException("The value is not valid JSON.");
		}
		payload = value;
		metadata = null;
	}

	public byte[] getDataBytes()
	{
		if (metadata == null && payload != null)
		{
			Holder<byte[]> bytes = new Holder<byte[]>(null);
			// If the JSON is not a base64 string literal, decoding fails, metadata stays null and
			// null is returned; the decode is tried again on the next call.
			if (Crypto.tryBase64Decode(Serializer.deserializeString(payload), bytes))
			{
				metadata = bytes.getValue();
			}
		}
		return metadata;
	}

	public void setDataBytes(byte[] value)
	{
		metadata = value;
		payload = null;
	}

	public boolean getSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean value)
	{
		successful = value;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String value)
	{
		error = value;
	}

	public NullableDate getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(NullableDate value)
	{
		timestamp = value;
	}

	public void setValidate(boolean value)
	{
		validate = value;
	}
}
