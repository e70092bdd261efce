/*
 * Wraps opaque heartbeat info in a single heartbeat info parameter and unwraps it again. parseInfo
 * is shared with the ACK subclass, so both kinds of chunk read the same layout.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * A HEARTBEAT chunk (RFC 4960 section 3.3.5): one heartbeat info parameter, opaque to the peer,
 * which echoes it in a HEARTBEAT ACK.
 */
class SCTPHeartbeatChunk extends SCTPControlChunk
{
    private byte[] _heartbeatInfo;

    public SCTPHeartbeatChunk(byte[] heartbeatInfo)
    {
        _chunkType = SCTPChunkTypeConstants.getHeartbeat();
        _heartbeatInfo = heartbeatInfo;
    }

    public byte[] getHeartbeatInfo() { return _heartbeatInfo; }

    @Override
    public byte[] getBytes()
    {
        return getChunkBytes(_chunkType, 0, new SCTPTLVParameter.Value(SCTPParameterTypeConstants._heartbeatInfo, _heartbeatInfo).getBytes());
    }

    /**
     * The info of the first parameter; null without one.
     */
    static byte[] parseInfo(byte[] bytes)
    {
        // It needs 8 bytes for the chunk and parameter headers, clips the input to the chunk's own
        // length, then reads one parameter at offset 4.
        SCTPTLVParameter parameter = bytes.length < 8 ? null : SCTPTLVParameter.parseBytes(BitAssistant.subArray(bytes, 0, Math.min(bytes.length, BitAssistant.toIntegerFromShortNetwork(bytes, 2))), 4);
        // A cookie preservative parses into its own class rather than Value, so it yields null
        // here.
        return parameter instanceof SCTPTLVParameter.Value ? ((SCTPTLVParameter.Value)parameter).getValue() : null;
    }

    public static SCTPHeartbeatChunk parseBytes(byte[] bytes)
    {
        byte[] info = parseInfo(bytes);
        return info == null ? null : new SCTPHeartbeatChunk(info);
    }
}
