/*
 * Holds a data-channel codec registration and builds codecs from it: createCodec invokes the
 * stored factory callback, casts the result to DataChannelCodec and initializes it with the
 * registration's encoding name and clock rate. The callback must be set before createCodec is
 * called and must return a DataChannelCodec, or the cast fails.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

class DataChannelRegistration extends Registration
{
    public DataChannelCodec createCodec(CodecUsage usage, Conference conference, Link link, String options, Object hint)
    {
        DataChannelCodec codec = (DataChannelCodec)getCreateCodecCallback().invoke();
        codec.initialize(usage, conference, link, options, hint, super.getEncodingName(), super.getClockRate());
        return codec;
    }

    private EmptyFunction _createCodecCallback;
    public EmptyFunction getCreateCodecCallback()
    {
        return _createCodecCallback;
    }
    public void setCreateCodecCallback(EmptyFunction value)
    {
        _createCodecCallback = value;
    }

    public DataChannelRegistration()
    {
    }

    public String getEncodingParameters()
    {
        return null;
    }

    /**
     * Same format as DataChannelCodec.getKey, so a codec built here reports the registration's
     * key.
     */
    public String getKey()
    {
        return DataChannelCodec.createKey(super.getEncodingName(), super.getClockRate());
    }

    public String toString()
    {
        return getKey();
    }

}
