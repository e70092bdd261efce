package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.IntegerExtensions;
import fm.Log;

/**
 * Defines algorithm attributes for encoding and decoding data.
 */
public class StreamFormat extends Dynamic
{
    /**
     * Deserializes a stream format object.
     * @param json The JSON used to deserialize the stream format.
     * @return The stream format.
     */
    public static StreamFormat fromJson(String json)
    {
        return Serializer.deserializeStreamFormat(json);
    }
    /**
     * Deserializes an array of stream format objects.
     * @param json The JSON used to deserialize the stream formats.
     * @return The stream formats.
     */
    public static StreamFormat[] fromJsonMultiple(String json)
    {
        return Serializer.deserializeStreamFormatArray(json);
    }
    
    private int _clockRate;
    /**
     * The clock rate of the format.
     */
    public int getClockRate()
    {
        return _clockRate;
    }
    
    private String _encodingName;
    /**
     * The encoding name of the format.
     */
    public String getEncodingName()
    {
        return _encodingName;
    }
    
    private String _encodingParameters;
    /**
     * The encoding parameters of the format.
     */
    public String getEncodingParameters()
    {
        return _encodingParameters;
    }
    
    /**
     * Gets the negotiated format of the stream.
     */
    StreamFormat getMatchingNegotiatedFormat(StreamFormat[] formats)
    {
        // Returns the first equivalent entry in array order, not this instance, so the caller gets
        // that entry's payload type. Returns null and logs a warning when the array is null or
        // nothing matches; an empty array logs a count of 0.
        if (formats != null)
        {
            for (StreamFormat format : formats)
            {
                if (format.isEquivalent(this))
                    return format;
            }
            
            Log.warnFormat("Could not find a matching negotiated stream format ({0} stream formats compared).", new String[] { IntegerExtensions.toString(Integer.valueOf(ArrayExtensions.getLength(formats))) });
        }
        else
            Log.warn("Could not find any negotiated stream formats for comparison.");
        return null;
    }
    
    private int _payloadType;
    /**
     * May be -1 when a constructor without a payload type was used.
     */
    public int getPayloadType()
    {
        return _payloadType;
    }
    
    /**
     * Determines if this stream format is equivalent to another
     * format.
     */
    public boolean isEquivalent(StreamFormat format)
    {
        // A null argument is never equivalent.
        boolean isEquivalent = false;
        if (format != null)
        {
            String encodingName = format.getEncodingName();
            String encodingParameters = format.getEncodingParameters();

            // Encoding name, clock rate and encoding parameters must all match. Names are compared
            // case-sensitively, and null matches only null. Payload type is ignored, so formats
            // with different payload types can be equivalent.
            if ((encodingName == null ? encodingName == getEncodingName() : encodingName.equals(getEncodingName())) && format.getClockRate() == getClockRate() && (encodingParameters == null ? encodingParameters == getEncodingParameters() : encodingParameters.equals(getEncodingParameters())))
            {
                isEquivalent = true;
            }
        }
        return isEquivalent;
    }
    
    /**
     * Package-private setters skip the constructor checks, so callers must keep the same ranges
     * themselves.
     */
    void setClockRate(int clockRate)
    {
        _clockRate = clockRate;
    }
    void setEncodingName(String encodingName)
    {
        _encodingName = encodingName;
    }
    void setEncodingParameters(String encodingParameters)
    {
        _encodingParameters = encodingParameters;
    }
    void setPayloadType(int payloadType)
    {
        _payloadType = payloadType;
    }
    
    /**
     * Initializes a new instance of the stream format class.
     * @param payloadType The payload type of the stream format.
     * @param encodingName The encoding name of the stream format.
     * @param clockRate The clock rate of the stream format.
     * @param encodingParameters The encoding params of the stream format.
     */
    public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        super();
        // Validation runs before any field is set, so a rejected argument leaves no partly built
        // format. Negative payload types pass; the overloads without one pass -1.
        if (payloadType > 127)
            throw sneakyThrow(new Exception("Payload types greater than 127 are not allowed."));
        else if (payloadType >= 72 && payloadType <= 76)
            throw sneakyThrow(new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance."));
        else if (encodingName == null)
            throw sneakyThrow(new Exception("Encoding name cannot be null."));
        else if (clockRate < 0)
            throw sneakyThrow(new Exception("Clock rate cannot be negative."));

        setPayloadType(payloadType);
        setEncodingName(encodingName);
        setClockRate(clockRate);
        setEncodingParameters(encodingParameters);
    }

    /**
     * Initializes a new instance of the stream format class.
     * @param encodingName The encoding name of the stream format.
     * @param clockRate The clock rate of the stream format.
     */
    public StreamFormat(String encodingName, int clockRate)
    {
        // -1 marks the payload type as not given; it passes validation because only values above
        // 127 or 72-76 are rejected.
        this(-1, encodingName, clockRate, null);
    }

    /**
     * No validation here: the encoding name stays null and the numbers stay 0 until the
     * package-private setters are called.
     */
    StreamFormat()
    {
        super();
    }

    /**
     * Initializes a new instance of the stream format class.
     * @param encodingName The encoding name of the stream format.
     */
    public StreamFormat(String encodingName)
    {
        this(-1, encodingName, 0, null);
    }

    /**
     * Initializes a new instance of the stream format class.
     * @param encodingName The encoding name of the stream format.
     * @param clockRate The clock rate of the stream format.
     * @param encodingParameters The encoding params of the stream format.
     */
    public StreamFormat(String encodingName, int clockRate, String encodingParameters)
    {
        this(-1, encodingName, clockRate, encodingParameters);
    }

    /**
     * Initializes a new instance of the stream format class.
     * @param payloadType The payload type of the stream format.
     * @param encodingName The encoding name of the stream format.
     * @param clockRate The clock rate of the stream format.
     */
    public StreamFormat(int payloadType, String encodingName, int clockRate)
    {
        this(payloadType, encodingName, clockRate, null);
    }

    /**
     * Initializes a new instance of the stream format class.
     * @param payloadType The payload type of the stream format.
     * @param encodingName The encoding name of the stream format.
     */
    public StreamFormat(int payloadType, String encodingName)
    {
        this(payloadType, encodingName, 0, null);
    }

    /**
     * Serializes the stream format as a JSON string.
     * @return The JSON string.
     */
    public String toJson()
    {
        return toJson(this);
    }
    /**
     * Serializes a stream format as a JSON string.
     * @param format The stream format to serialize.
     * @return The JSON string.
     */
    public static String toJson(StreamFormat format)
    {
        return Serializer.serializeStreamFormat(format);
    }
    /**
     * Serializes an array of stream formats as a JSON string.
     * @param formats An array of stream formats to serialize.
     * @return The JSON string.
     */
    public static String toJsonMultiple(StreamFormat[] formats)
    {
        return Serializer.serializeStreamFormatArray(formats);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
