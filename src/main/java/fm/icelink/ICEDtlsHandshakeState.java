/*
 * Lists the four states a component's DTLS handshake can be in.
 */
package fm.icelink;

/**
 * The progress of a component's DTLS handshake.
 */
enum ICEDtlsHandshakeState
{
    Inactive, Running, Finished, Failed
}
