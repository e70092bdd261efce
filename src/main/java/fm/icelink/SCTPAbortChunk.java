/*
 * Builds and parses ABORT chunks. The T flag sits in bit 0 of the flags byte, and the error causes
 * follow the 4-byte chunk header.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * An ABORT chunk (RFC 4960 section 3.3.7): the T flag says the packet carries the sender's own
 * verification tag instead of the peer's; error causes may follow.
 */
class SCTPAbortChunk extends SCTPControlChunk
{
    private boolean _verificationTagReflected;
    private SCTPErrorCause[] _errorCauses;

    public SCTPAbortChunk(boolean verificationTagReflected, SCTPErrorCause[] errorCauses)
    {
        _chunkType = SCTPChunkTypeConstants.getAbort();
        _verificationTagReflected = verificationTagReflected;
        _errorCauses = errorCauses;
    }

    public boolean getVerificationTagReflected() { return _verificationTagReflected; }

    @Override
    public byte[] getBytes()
    {
        return getChunkBytes(_chunkType, _verificationTagReflected ? 1 : 0, SCTPErrorCause.getCausesBytes(_errorCauses));
    }

    public static SCTPAbortChunk parseBytes(byte[] bytes)
    {
        // Fewer than 4 bytes holds no header and gives null. Causes are read from byte 4 up to the
        // declared chunk length, clipped to the bytes given, so padding after the chunk is
        // ignored.
        return bytes.length < 4 ? null : new SCTPAbortChunk((bytes[1] & 1) != 0, SCTPErrorCause.parseCauses(bytes, 4, Math.min(bytes.length, BitAssistant.toIntegerFromShortNetwork(bytes, 2))));
    }
}
