/*
 * Bundles one SCTP message from the peer with the media stream and channel index it came in on.
 * Unlike the RTP and RTCP peer arguments, it names no candidate or remote address.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of an SCTP message that came from the peer.
 */
class ICEPeerSCTPMessageArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private int _channelIndex;
    private SCTPMessage _message;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    int getChannelIndex() { return _channelIndex; }
    void setChannelIndex(int value) { _channelIndex = value; }
    SCTPMessage getMessage() { return _message; }
    void setMessage(SCTPMessage value) { _message = value; }
}
