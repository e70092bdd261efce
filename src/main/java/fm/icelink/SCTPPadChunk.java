package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPPadChunk
	extends SCTPChunk
{
	public static byte[] getBytes(SCTPPadChunk chunk)
	{
		ByteCollection data = new ByteCollection();

		data.add((byte)chunk.getType());

		// Flags
		data.add((byte)0);

		// Length
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(chunk.__length));

		// Value
		int l = chunk.__length - 4;
		// Writes one zero word per started 4 bytes after the 4-byte header, so a length of 10
		// emits 8 pad bytes and the body overshoots the length field.
		byte[] padBytes = new byte[4];
		while (l > 0)
		{
			data.addRange(padBytes);
			l -= 4;
		}

		return data.toArray();
	}

	@Override()
	public byte[] getBytes()
	{
		return SCTPPadChunk.getBytes(this);
	}

	/**
	 * Gets SCTP pad chunk from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The SCTP pad chunk.
	 */
	public static SCTPPadChunk parseBytes(byte[] bytes)
	{
		SCTPPadChunk chunk = null;

		try
		{
			// Only the length at offset 2 is read; any bytes after the header are ignored.
			chunk = new SCTPPadChunk(BitAssistant.toIntegerFromShortNetwork(bytes, 2));
		}
		catch (Exception ex)
		{
		}

		return chunk;
	}

	private int __length;

	/**
	 * Creates SCTP pad chunk.
	 * 
	 * @param length
	 *            The padding length.
	 */
	public SCTPPadChunk(int length)
	{
		__length = 4;

		try
		{
			// This tests the preset 4, not the argument, so it never throws and any length is
			// accepted unchecked.
			if (__length <= 3 || __length >= 65536 || __length % 4 != 0)
			{
				throw new Exception("Valid padding chunk size is between 4 and 65536 bytes");
			}

			__length = length;
			_chunkType = SCTPChunkTypeConstants.getPad();
		}
		catch (Throwable thrown)
		{
			throw SCTPPadChunk.<RuntimeException>rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Generic cast lets a checked exception escape a method that declares none.
		throw (T)thrown;
	}
}
