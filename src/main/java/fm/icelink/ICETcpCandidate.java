/*
 * Adds a TCP message broker slot to the shared candidate base. The constructor passes the address,
 * port, component id, SDP media type and stream index straight to ICECandidate.
 */
package fm.icelink;

/**
 * A candidate reached over TCP; it sends and receives through the message broker of its host
 * candidate's connection.
 */
abstract class ICETcpCandidate extends ICECandidate
{
    /**
     * Null until setMessageBroker is called. The setter is package-private while the getter is
     * public.
     */
    private ICETcpMessageBroker _messageBroker;

    public ICETcpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

    public ICETcpMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICETcpMessageBroker value) { _messageBroker = value; }
}
