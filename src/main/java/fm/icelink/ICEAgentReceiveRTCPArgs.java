/*
 * Bundles received RTCP packets with the media stream they came in on and two indexes that locate
 * it, a stream index and a media index. One instance carries a whole array of packets, while the
 * RTP variant carries a single packet.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of RTCP packets received on a media stream.
 */
class ICEAgentReceiveRTCPArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;
    private RTCPPacket[] _packets;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
    int getMediaIndex() { return _mediaIndex; }
    void setMediaIndex(int value) { _mediaIndex = value; }
    RTCPPacket[] getPackets() { return _packets; }
    void setPackets(RTCPPacket[] value) { _packets = value; }
}
