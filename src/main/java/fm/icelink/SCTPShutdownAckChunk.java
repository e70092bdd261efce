package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPShutdownAckChunk
	extends SCTPControlChunk
{
	public static byte[] getBytes(SCTPShutdownAckChunk chunk)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.add((byte)chunk.getType());

		// Flags
		data.add((byte)0);

		// Length
		data.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(4));

		return data.toArray();
	}

	@Override()
	public byte[] getBytes()
	{
		return SCTPShutdownAckChunk.getBytes(this);
	}

	/**
	 * Gets shutdown ack chunk from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The shutdown ack chunk.
	 */
	public static SCTPShutdownAckChunk parseBytes(byte[] bytes)
	{
		// The chunk has no body, so the bytes are not read.
		return new SCTPShutdownAckChunk();
	}

	/**
	 * Creates SCTP shutdown ack.
	 */
	public SCTPShutdownAckChunk()
	{
		super();

		// Shutdown ack must travel without DATA or SACK chunks.
		super.setCanBundleWithDataAndSACKChunks(false);
		_chunkType = SCTPChunkTypeConstants.getShutdownAck();
	}
}
