/*
 * Recognises and splits DTLS records using the 13-byte record header, whose type is at byte 0,
 * version at bytes 1–2 and big-endian length at bytes 11–12. isDTLS accepts a buffer only if valid
 * records fill it exactly, back to back; splitBytesIntoDTLSMessages cuts out whole records without
 * checking type or version.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/// <summary>
/// Class that parses DTLS messages.
/// </summary>
class DTLSMessageParser
{
	private static int headerLength = 13;

	public DTLSMessageParser()
	{
	}

	public static byte[] getChangeCipherSpecData(byte[] data)
	{
		// 20 = change_cipher_spec content type
		return data[0] != 20 ? null : data;
	}

	public static byte[] getFinishedData(byte[] data)
	{
		// 22 = handshake content type
		return data[0] != 22 ? null : data;
	}

	public static boolean isDTLS(byte[] data, int offset)
	{
		boolean result = false;
		if (ArrayExtensions.getLength(data) >= headerLength + offset)
		{
			if (DTLSMessageContentType.isDTLSMessageContentType(data[offset]) && isValidDTLSVersion(data[offset + 1], data[offset + 2]))
			{
				// record length is stored big-endian at byte 11 of the header
				int messageLength = headerLength + BitAssistant.toIntegerFromShortNetwork(data, offset + 11);
				// For example, a record whose length field is 5 spans 18 bytes, so the buffer must
				// end at offset+18 or hold another valid record there.
				if (ArrayExtensions.getLength(data) == offset + messageLength || (ArrayExtensions.getLength(data) > offset + messageLength && isDTLS(data, offset + messageLength)))
				{
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean isDTLS(byte[] data)
	{
		return DTLSMessageParser.isDTLS(data, 0);
	}

	private static boolean isValidDTLSVersion(byte major, byte minor)
	{
		boolean result = false;
		try
		{
			// Major 254 with minor 255 or 253 are the DTLS 1.0 and 1.2 wire versions.
			if (254 == BitAssistant.castInteger(major))
			{
				if (255 == BitAssistant.castInteger(minor) || 253 == BitAssistant.castInteger(minor))
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	public static ArrayList splitBytesIntoDTLSMessages(byte[] data)
	{
		ByteCollection collection = new ByteCollection(data);
		ArrayList list = new ArrayList();

		while (collection.getCount() >= headerLength)
		{
			int messageLength = headerLength + BitAssistant.toIntegerFromShortNetwork(collection.getRange(11, 2), 0);
			// A truncated final record ends the loop and is left out of the list.
			if (messageLength > collection.getCount())
			{
				break;
			}
			list.add(collection.getRange(0, messageLength));
			collection = new ByteCollection(collection.getRange(messageLength, collection.getCount() - messageLength));
		}

		return list;
	}
}
