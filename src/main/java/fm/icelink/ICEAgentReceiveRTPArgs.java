/*
 * Bundles one received RTP packet with the media stream it came in on, the stream and media
 * indexes that locate that stream, and the payload format matched to the packet. Each property is
 * a plain field with a getter and setter, null or zero until set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of an RTP packet received on a media stream.
 */
class ICEAgentReceiveRTPArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;
    private ICEMediaFormat _mediaFormat;
    private RTPPacket _packet;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
    int getMediaIndex() { return _mediaIndex; }
    void setMediaIndex(int value) { _mediaIndex = value; }
    ICEMediaFormat getMediaFormat() { return _mediaFormat; }
    void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
    RTPPacket getPacket() { return _packet; }
    void setPacket(RTPPacket value) { _packet = value; }
}
