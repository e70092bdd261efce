package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPShutdownChunk
	extends SCTPControlChunk
{
	private long _cumulativeTSNAck;

	@Override()
	public byte[] getBytes()
	{
		return SCTPShutdownChunk.getBytes(this);
	}

	public static byte[] getBytes(SCTPShutdownChunk chunk)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.add((byte)chunk.getType());

		// Flags
		data.add((byte)0);

		// Length
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(8));

		// Value
		data.addRange(BitAssistant.getIntegerBytesFromLongNetwork(chunk.getCumulativeTSNAck()));

		return data.toArray();
	}

	/**
	 * Gets the cumulative TSN that was just received by the remote endpoint.
	 * 
	 * @return The cumulative TSN that was just received by the remote endpoint.
	 */
	public long getCumulativeTSNAck()
	{
		return _cumulativeTSNAck;
	}

	/**
	 * Gets shutdown chunk from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The shutdown chunk.
	 */
	public static SCTPShutdownChunk parseBytes(byte[] bytes)
	{
		SCTPShutdownChunk chunk = null;

		try
		{
			// The TSN sits right after the 4-byte header; a short array leaves the result null.
			chunk = new SCTPShutdownChunk(BitAssistant.toLongFromIntegerNetwork(bytes, 4));
		}
		catch (Exception ex)
		{
		}

		return chunk;
	}

	/**
	 * Creates SCTP shutdown.
	 * 
	 * @param cumulTSNAck
	 *            The cumulative TSN.
	 */
	public SCTPShutdownChunk(long cumulTSNAck)
	{
		super();

		_chunkType = SCTPChunkTypeConstants.getShutdown();
		this.setCumulativeTSNAck(cumulTSNAck);
		// Shutdown chunks are kept out of DATA and SACK bundles.
		super.setCanBundleWithDataAndSACKChunks(false);
	}

	/**
	 * Sets the cumulative TSN that was just received by the remote endpoint.
	 * 
	 * @param value
	 *            The cumulative TSN that was just received by the remote endpoint.
	 */
	public void setCumulativeTSNAck(long value)
	{
		_cumulativeTSNAck = value;
	}
}
