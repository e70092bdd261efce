/*
 * Reads INIT ACK chunks through SCTPInitChunk.parseBytes, because both share one layout, and
 * copies the fields into an instance that carries the INIT ACK type code. getStateCookie then
 * picks the cookie out of the parsed parameters.
 */
package fm.icelink;

/**
 * An INIT ACK chunk (RFC 4960 section 3.3.3): the fields of INIT, and the state cookie among its
 * parameters.
 */
class SCTPInitAckChunk extends SCTPInitChunk
{
    public SCTPInitAckChunk(long initiateTag, long advertisedReceiverWindowCredit, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPTLVParameter[] parameters)
    {
        super(initiateTag, advertisedReceiverWindowCredit, numberOfOutboundStreams, numberOfInboundStreams, initialTSN, parameters);
        // This overwrites the INIT type that the super constructor set.
        _chunkType = SCTPChunkTypeConstants.getInitAck();
    }

    /**
     * The value of the state cookie parameter, or null.
     */
    public byte[] getStateCookie()
    {
        for (SCTPTLVParameter parameter : getParameters())
        {
            // Only the first state cookie parameter is returned. The cast below relies on
            // parseBytes building every parameter except a cookie preservative as a Value.
            if (parameter.getType() == SCTPParameterTypeConstants._stateCookie)
            {
                return ((SCTPTLVParameter.Value)parameter).getValue();
            }
        }
        return null;
    }

    public static SCTPInitAckChunk parseBytes(byte[] bytes)
    {
        SCTPInitChunk init = SCTPInitChunk.parseBytes(bytes);
        return init == null ? null : new SCTPInitAckChunk(init.getInitiateTag(), init.getAdvertisedReceiverWindowCredit(),
            init.getNumberOfOutboundStreams(), init.getNumberOfInboundStreams(), init.getInitialTSN(), init.getParameters());
    }
}
