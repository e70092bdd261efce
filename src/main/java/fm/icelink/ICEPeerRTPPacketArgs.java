/*
 * Bundles one RTP packet from the peer with its media stream, the local candidate it arrived on,
 * the remote address it came from and the payload format matched to it. It carries the same packet
 * and format as ICEAgentReceiveRTPArgs, but names the network path instead of the stream and media
 * indexes.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of an RTP packet that came from the peer.
 */
class ICEPeerRTPPacketArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICECandidate _localCandidate;
    private TransportAddress _remoteAddress;
    private ICEMediaFormat _mediaFormat;
    private RTPPacket _packet;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    ICECandidate getLocalCandidate() { return _localCandidate; }
    void setLocalCandidate(ICECandidate value) { _localCandidate = value; }
    TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
    ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
    RTPPacket getPacket() { return _packet; }
    void setPacket(RTPPacket value) { _packet = value; }
}
