/*
 * Builds ERROR chunks from a list of causes and reads them back, marking each one as bundleable
 * with DATA and SACK chunks.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * An ERROR chunk (RFC 4960 section 3.3.10): error causes reported to the peer.
 */
class SCTPErrorChunk extends SCTPControlChunk
{
    private SCTPErrorCause[] _errorCauses;

    public SCTPErrorChunk(SCTPErrorCause[] errorCauses)
    {
        _chunkType = SCTPChunkTypeConstants.getError();
        setCanBundleWithDataAndSACKChunks(true);
        _errorCauses = errorCauses;
    }

    public SCTPErrorCause[] getErrorCauses() { return _errorCauses; }

    @Override
    public byte[] getBytes()
    {
        return getChunkBytes(_chunkType, 0, SCTPErrorCause.getCausesBytes(_errorCauses));
    }

    public static SCTPErrorChunk parseBytes(byte[] bytes)
    {
        // Causes run from offset 4 to the length field, clipped to the array size so an overstated
        // length never reads past the end.
        return bytes.length < 4 ? null : new SCTPErrorChunk(SCTPErrorCause.parseCauses(bytes, 4, Math.min(bytes.length, BitAssistant.toIntegerFromShortNetwork(bytes, 2))));
    }
}
