/*
 * Adds a UDP message broker slot to the shared candidate base. The constructor passes the address,
 * port, component id, SDP media type and stream index straight to ICECandidate.
 */
package fm.icelink;

/**
 * A candidate reached over UDP; it sends and receives through the message broker of its host
 * candidate's socket.
 */
abstract class ICEUdpCandidate extends ICECandidate
{
    /**
     * Null until setMessageBroker is called. The setter is package-private while the getter is
     * public.
     */
    private ICEUdpMessageBroker _messageBroker;

    public ICEUdpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

    public ICEUdpMessageBroker getMessageBroker() { return _messageBroker; }
    void setMessageBroker(ICEUdpMessageBroker value) { _messageBroker = value; }
}
