package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPShutdownCompleteChunk
	extends SCTPControlChunk
{
	private boolean _verificationTagReflected;

	@Override()
	public byte[] getBytes()
	{
		return SCTPShutdownCompleteChunk.getBytes(this);
	}

	public static byte[] getBytes(SCTPShutdownCompleteChunk chunk)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.add((byte)chunk.getType());

		// Flags
		data.add(chunk.getVerificationTagReflected() ? (byte)1 : (byte)0);

		// Length
		data.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(4));

		return data.toArray();
	}

	/**
	 * Gets whether peer's verification tag is reflected in the packet header
	 * 
	 * @return Whether peer's verification tag is reflected in the packet header
	 */
	public boolean getVerificationTagReflected()
	{
		return _verificationTagReflected;
	}

	/**
	 * Gets shutdown complete chunk from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The shutdown complete chunk.
	 */
	public static SCTPShutdownCompleteChunk parseBytes(byte[] bytes)
	{
		SCTPShutdownCompleteChunk chunk = null;

		try
		{
			// Any flag value other than exactly 1, including other bits set, reads as not
			// reflected.
			chunk = new SCTPShutdownCompleteChunk(bytes[1] == 1);
		}
		catch (Exception ex)
		{
		}

		return chunk;
	}

	/**
	 * Creates SCTP shutdown complete.
	 * 
	 * @param packetTagReflected
	 *            Whether peer's verification tag is reflected in the packet header
	 */
	public SCTPShutdownCompleteChunk(boolean packetTagReflected)
	{
		super();

		// Shutdown complete is never bundled with DATA or SACK.
		super.setCanBundleWithDataAndSACKChunks(false);
		_chunkType = SCTPChunkTypeConstants.getShutdownComplete();
		this.setVerificationTagReflected(packetTagReflected);
	}

	/**
	 * Sets whether peer's verification tag is reflected in the packet header
	 * 
	 * @param value
	 *            Whether peer's verification tag is reflected in the packet header
	 */
	public void setVerificationTagReflected(boolean value)
	{
		_verificationTagReflected = value;
	}
}
