/*
 * Base for data-channel codecs: subclasses supply encode, decode, packetize and depacketize, while
 * the package-level encodeInternal and decodeInternal wrap those calls with busy flags, a
 * destroying check and error logging. Codecs are identified by a key built from the upper-cased
 * encoding name and the clock rate.
 */
package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

public abstract class DataChannelCodec extends Codec
{
    /**
     * For example, encoding name "abc" with clock rate 90000 gives "ABC:90000"; upper-casing makes
     * keys match whatever the name's case.
     */
    public static String createKey(String encodingName, int clockRate) 
    {
        return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
    }


    protected DataChannelCodec()
    {
    }
    public abstract DataChannelBuffer decode(byte[] data, RTPPacket packet);
    /**
     * __decoding stays true for the whole call and is cleared in finally on every path; returns
     * null without decoding while the base codec is destroying, and logs and swallows any
     * exception, also returning null.
     */
    DataChannelBuffer decodeInternal(byte[] data, RTPPacket packet)
    {
        this.__decoding = true;
        try
        {
            if (super.__destroying)
            {
                return null;
            }
            return decode(data, packet);
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not decode data-channel frame ({0}).", getKey()), ex);
            return null;
        }
        finally
        {
            this.__decoding = false;
        }
    }
    public abstract byte[] depacketize(RTPPacket packet);
    public abstract byte[] encode(DataChannelBuffer dataBuffer);
    /**
     * Mirrors decodeInternal, using the __encoding flag.
     */
    byte[] encodeInternal(DataChannelBuffer dataBuffer)
    {
        this.__encoding = true;
        try
        {
            if (super.__destroying)
            {
                return null;
            }
            return encode(dataBuffer);
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not encode data-channel frame ({0}).", getKey()), ex);
            return null;
        }
        finally
        {
            this.__encoding = false;
        }
    }
    public abstract int getExtraByteCount();
    public String getKey()
    {
        return DataChannelCodec.createKey(super.getEncodingName(), super.getClockRate());
    }
    public abstract RTPPacket[] packetize(byte[] data, DataChannelBuffer dataBuffer);
    /**
     * Defaults the clock rate to 90000.
     */
    public boolean initialize(CodecUsage usage, Conference conference, Link link, String options, Object hint, String encodingName)
    {
        return initialize(usage, conference, link, options, hint, encodingName, 90000);
    }
    public boolean initialize(CodecUsage usage, Conference conference, Link link, String options, Object hint, String encodingName, int clockRate)
    {
        return super.initializeBase(usage, conference, link, options, hint, encodingName, clockRate);
    }
    /**
     * Unlike getKey, keeps the encoding name's original case, e.g. "abc, 90000Hz".
     */
    public String toString()
    {
        return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
    }

}
