/*
 * Turns raw SCTP packet bytes into chunk objects and defines the contract each chunk uses to write
 * itself back out. The static parseBytes copies everything from the given offset to the end of the
 * datagram and dispatches on the first byte to the matching subclass parser. Each subclass sets
 * _chunkType in its constructor and implements getBytes to produce its own wire form.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Log;

abstract class SCTPChunk
{
    /**
     * Chunk type code returned by getType; subclasses assign it in their constructors and write it
     * as the first byte of their encoding.
     */
    int _chunkType;
    public int getType()
    {
        return _chunkType;
    }

    /**
     * Returns null when the offset lies past the end of the datagram, or when the leading byte
     * matches none of the listed chunk types.
     */
    public static SCTPChunk parseBytes(byte[] datagramBytes, int offset)
    {
        SCTPChunk returnVal = null;
        byte[] bytes;

        try
        {
            // The copy runs to the end of the datagram rather than the end of this chunk, so each
            // subclass parser must rely on its own length field. An offset greater than the
            // datagram length gives a negative array size, which the catch turns into null.
            bytes = new byte[ArrayExtensions.getLength(datagramBytes) - offset];

            for (int i = 0; i < ArrayExtensions.getLength(bytes); i++)
            {
                bytes[i] = datagramBytes[offset + i];
            }
        }
        catch (Exception ex)
        {
            Log.error("SCTP: could not read SCTP packet");
            return returnVal;
        }

        if (bytes[0] == SCTPChunkTypeConstants.getAbort())
        {
            returnVal = SCTPAbortChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getCookieAck())
        {
            returnVal = SCTPCookieAckChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getCookieEcho())
        {
            returnVal = SCTPCookieEchoChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getData())
        {
            returnVal = SCTPDataChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getError())
        {
            returnVal = SCTPErrorChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getHeartbeat())
        {
            returnVal = SCTPHeartbeatChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getHeartbeatAck())
        {
            returnVal = SCTPHeartbeatAckChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getInit())
        {
            returnVal = SCTPInitChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getInitAck())
        {
            returnVal = SCTPInitAckChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getSack())
        {
            returnVal = SCTPSackChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getShutdown())
        {
            returnVal = SCTPShutdownChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getShutdownAck())
        {
            returnVal = SCTPShutdownAckChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getShutdownComplete())
        {
            returnVal = SCTPShutdownCompleteChunk.parseBytes(bytes);
        }
        else if (bytes[0] == SCTPChunkTypeConstants.getPad())
        {
            returnVal = SCTPPadChunk.parseBytes(bytes);
        }

        return returnVal;
    }

    public abstract byte[] getBytes();

    protected SCTPChunk()
    {
    }
}
