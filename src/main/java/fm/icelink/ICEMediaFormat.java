/*
 * Describes one payload format: its RTP payload type number, encoding name, clock rate and
 * encoding parameters text. All four are fixed by the constructor and are read through getters;
 * there are no setters.
 */
package fm.icelink;

/**
 * One RTP payload format of a media stream, as an SDP a=rtpmap line gives it.
 */
class ICEMediaFormat
{
    private int _rtpPayloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _rtpPayloadType = rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public int getRtpPayloadType() { return _rtpPayloadType; }
    public String getEncodingName() { return _encodingName; }
    public int getClockRate() { return _clockRate; }
    public String getEncodingParameters() { return _encodingParameters; }
}
