/*
 * Names the four directions a stream may take; the enum carries no data or behavior beyond its
 * constants.
 */
package fm.icelink;

/**
 * The media direction of a stream (SDP sendrecv, sendonly, recvonly, inactive).
 */
public enum Direction
{
    SendReceive, SendOnly, ReceiveOnly, Inactive
}
