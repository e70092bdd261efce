/*
 * Classifies an accepted TURN-TCP connection as not yet known, a control connection or a client
 * data connection.
 */
package fm.icelink;

/**
 * What a TURN-TCP connection became (RFC 6062): not yet known, the control connection or a
 * client data connection.
 */
enum TURNTcpConnectionType
{
    Unknown, Control, ClientData
}
