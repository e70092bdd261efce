/*
 * Bundles one received SCTP message with the media stream it came in on, the stream and media
 * indexes that locate that stream, and the index of the channel within it. Each property is a
 * plain field with a getter and setter, null or zero until set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of an SCTP message received on a media stream.
 */
class ICEAgentReceiveSCTPArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;
    private int _channelIndex;
    private SCTPMessage _message;

    ICEMediaStream getMediaStream() { return _mediaStream; }
    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
    int getMediaIndex() { return _mediaIndex; }
    void setMediaIndex(int value) { _mediaIndex = value; }
    int getChannelIndex() { return _channelIndex; }
    void setChannelIndex(int value) { _channelIndex = value; }
    SCTPMessage getMessage() { return _message; }
    void setMessage(SCTPMessage value) { _message = value; }
}
