/*
 * Describes an audio codec by encoding name, clock rate and channel count, and builds initialized
 * codec instances from a factory callback.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

class AudioRegistration extends fm.icelink.webrtc.Registration
{
    public String getEncodingParameters()
    {
        // Only multichannel codecs get a parameter, e.g. "2" for stereo; mono yields null.
        return this.getChannels() > 1 ? fm.IntegerExtensions.toString(this.getChannels()) : null;
    }

    public String getKey()
    {
        // The key, also returned by toString, combines encoding name, clock rate and channels.
        return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
    }

    private int _channels;

    public int getChannels()
    {
        return _channels;
    }

    private fm.EmptyFunction _createCodecCallback;

    public fm.EmptyFunction getCreateCodecCallback()
    {
        return _createCodecCallback;
    }

    public AudioRegistration()
    {
    }

    public AudioCodec createCodec(CodecUsage codecUsage, Conference conference, Link renderLink, String sessionID, Object contextObj)
    {
        // The callback must be set and must return an AudioCodec, or the invoke or the cast
        // throws; the new codec is then initialized with this registration's name, rate and
        // channels.
        AudioCodec codec = (AudioCodec) this.getCreateCodecCallback().invoke();
        codec.initialize(codecUsage, conference, renderLink, sessionID, contextObj, super.getEncodingName(), super.getClockRate(), this.getChannels());

        return codec;
    }

    public void setChannels(int value)
    {
        _channels = value;
    }

    public void setCreateCodecCallback(fm.EmptyFunction value)
    {
        _createCodecCallback = value;
    }

    @Override
    public String toString()
    {
        return this.getKey();
    }
}
