/*
 * Names the two transports so that request handling can branch on them.
 */
package fm.icelink;

/**
 * The transport a request arrived on.
 */
public enum ProtocolType
{
    Udp, Tcp
}
