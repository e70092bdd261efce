/*
 * Reuses the HEARTBEAT serialization and parsing and changes only the chunk type code.
 */
package fm.icelink;

/**
 * A HEARTBEAT ACK chunk (RFC 4960 section 3.3.6): the heartbeat info of the HEARTBEAT it answers.
 */
class SCTPHeartbeatAckChunk extends SCTPHeartbeatChunk
{
    public SCTPHeartbeatAckChunk(byte[] heartbeatInfo)
    {
        super(heartbeatInfo);
        // This is set after super, because the super constructor first stores the HEARTBEAT type.
        _chunkType = SCTPChunkTypeConstants.getHeartbeatAck();
    }

    public static SCTPHeartbeatAckChunk parseBytes(byte[] bytes)
    {
        byte[] info = parseInfo(bytes);
        return info == null ? null : new SCTPHeartbeatAckChunk(info);
    }
}
