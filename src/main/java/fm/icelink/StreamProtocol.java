/*
 * Names the two protocols a stream can carry: RTP or SCTP.
 */
package fm.icelink;

/**
 * The protocol a stream carries.
 */
public enum StreamProtocol
{
    Rtp, Sctp
}
