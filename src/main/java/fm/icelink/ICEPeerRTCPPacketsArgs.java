/*
 * Bundles RTCP packets from the peer with the media stream they belong to, the local candidate
 * they arrived on and the remote address they came from. Unlike the agent-level RTCP arguments, it
 * identifies the stream by network path rather than by indexes.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of RTCP packets that came from the peer.
 */
class ICEPeerRTCPPacketsArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICECandidate _localCandidate;
    private TransportAddress _remoteAddress;
    private RTCPPacket[] _packets;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    ICECandidate getLocalCandidate() { return _localCandidate; }
    void setLocalCandidate(ICECandidate value) { _localCandidate = value; }
    TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
    RTCPPacket[] getPackets() { return _packets; }
    void setPackets(RTCPPacket[] value) { _packets = value; }
}
