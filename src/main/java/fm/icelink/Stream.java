package fm.icelink;

import fm.ArrayExtensions;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * Represents a media stream component.
 */
public class Stream
    extends BaseStream
{
    private EncryptionMode __encryptionModes[];
    private EncryptionRole __encryptionRole = EncryptionRole.Default;
    private StreamFormat __formats[];

    private int _maxQueuedPackets;
    private boolean _disableKeepAliveThread;
    private RtpMode _rtpMode;

    private String _sctpProtocol;
    private int _sctpChannelCount;
    private int _sctpPort;
    private long _sctpMaxMessageSize;
    /// <summary>
    /// Returns a new RTP stream with the specified type and formats.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="format">The stream format.</param>
    /// <param name="encryptionModes">The stream encryption modes.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat format, EncryptionMode encryptionModes[]) {
        return new Stream(type, StreamProtocol.Rtp, format, encryptionModes);
    }
    /// <summary>
    /// Returns a new RTP stream with the specified type and formats.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="format">The stream format.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat format) {
        return new Stream(type, StreamProtocol.Rtp, format);
    }
    /// <summary>
    /// Returns a new RTP stream with the specified type and formats.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="formats">The stream formats.</param>
    /// <param name="encryptionModes">The stream encryption modes.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat formats[], EncryptionMode encryptionModes[]) {
        return new Stream(type, StreamProtocol.Rtp, formats, encryptionModes);
    }
    /// <summary>
    /// Returns a new RTP stream with the specified type and formats.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="formats">The stream formats.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat formats[]) {
        return new Stream(type, StreamProtocol.Rtp, formats);
    }
    /// <summary>
    /// Returns a new RTP stream with the specified type and format.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="format">The stream format.</param>
    /// <param name="encryptionMode">The stream encryption mode.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat format, EncryptionMode encryptionMode) {
        return new Stream(type, StreamProtocol.Rtp, format, encryptionMode);
    }
    /// <summary>
    /// Returns a new RTP stream with the specified type and formats.
    /// </summary>
    /// <param name="type">The stream type.</param>
    /// <param name="formats">The stream format.</param>
    /// <param name="encryptionMode">The stream encryption mode.</param>
    public static Stream createRtpStream(StreamType type, StreamFormat formats[], EncryptionMode encryptionMode) {
        return new Stream(type, StreamProtocol.Rtp, formats, encryptionMode);
    }
    /// <summary>
    /// Returns a new SCTP stream with the specified SCTP protocol.
    /// </summary>
    /// <param name="sctpProtocol">The SCTP protocol to negotiate.</param>
    public static Stream createSctpStream(String sctpProtocol) {
        StreamFormat[] formats = new StreamFormat[0];
        Stream rv = new Stream(StreamType.Application, StreamProtocol.Sctp, formats);
        rv.setSctpProtocol(sctpProtocol);
        return rv;
    }
    /// <summary>
    /// Returns a new SCTP stream.
    /// </summary>
    public static Stream createSctpStream() {
        return new Stream(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[0]);
    }

    /**
     * negStreamIndex may fall outside the link's negotiated streams, or the link may have none
     * yet; in either case the event carries a null negotiated stream rather than failing.
     */
    void doRaiseReceiveRTCP(final Link link, final RTCPPacket[] packets, int streamIndex, int negStreamIndex) {

        Stream[] negotiatedStreams = link.getNegotiatedStreams();
        StreamLinkReceiveRTCPArgs rtcpArgs = new StreamLinkReceiveRTCPArgs();
        rtcpArgs.setStream(this);
        rtcpArgs.setStreamIndex(streamIndex);
        rtcpArgs.setConference(link.getConference());
        rtcpArgs.setLink(link);
        rtcpArgs.setDynamicProperties(getDynamicProperties());
        rtcpArgs.setPackets(packets);
        rtcpArgs.setNegotiatedStream(negotiatedStreams == null || negStreamIndex >= fm.ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[negStreamIndex]);
        this.raiseReceiveRTCP(rtcpArgs);
    }

    /**
     * Same null rule for the negotiated stream as the RTCP path; the format is passed through so
     * handlers know how to decode the packet.
     */
    void doRaiseReceiveRTP(final Link link, final RTPPacket packet, int streamIndex, int negStreamIndex, final StreamFormat format) {
        
        Stream[] negotiatedStreams = link.getNegotiatedStreams();
        StreamLinkReceiveRTPArgs rtpArgs = new StreamLinkReceiveRTPArgs();
        rtpArgs.setStream(this);
        rtpArgs.setStreamIndex(streamIndex);
        rtpArgs.setConference(link.getConference());
        rtpArgs.setLink(link);
        rtpArgs.setDynamicProperties(getDynamicProperties());
        rtpArgs.setStreamFormat(format);
        rtpArgs.setPacket(packet);
        rtpArgs.setNegotiatedStream(negotiatedStreams == null || negStreamIndex >= fm.ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[negStreamIndex]);
        this.raiseReceiveRTP(rtpArgs);
    }

    /**
     * channelIndex identifies the SCTP channel within this stream, while streamIndex and
     * negStreamIndex refer to the link's streams.
     */
    void doRaiseReceiveSCTP(final Link link, final SCTPMessage message, int channelIndex, int streamIndex, int negStreamIndex) {

        Stream[] negotiatedStreams = link.getNegotiatedStreams();
        StreamLinkReceiveSCTPArgs SCTPArgs = new StreamLinkReceiveSCTPArgs();
        SCTPArgs.setStream(this);
        SCTPArgs.setStreamIndex(streamIndex);
        SCTPArgs.setConference(link.getConference());
        SCTPArgs.setLink(link);
        SCTPArgs.setDynamicProperties(getDynamicProperties());
        SCTPArgs.setMessage(message);
        SCTPArgs.setChannelIndex(channelIndex);
        SCTPArgs.setNegotiatedStream(negotiatedStreams == null || negStreamIndex >= fm.ArrayExtensions.getLength(negotiatedStreams) ? null : negotiatedStreams[negStreamIndex]);
        this.raiseReceiveSCTP(SCTPArgs);
    }

    /// <summary>
    /// Returns the first format matching the specified encoding name.
    /// </summary>
    /// <param name="encodingName">The encoding name to match.</param>
    public StreamFormat findFormat(String encodingName) {
        // Encoding names are compared without regard to case by upper-casing both sides. A null
        // encodingName matches only a format whose name is also null.
        for (StreamFormat format : getFormats()) {
            String formatEncodingName = format.getEncodingName();
            if (formatEncodingName != null) { formatEncodingName = fm.StringExtensions.toUpper(formatEncodingName); }
            // Evaluates the same on every pass; it is computed inside the loop but does not depend
            // on the format.
            String upperEncodingName = encodingName != null ? fm.StringExtensions.toUpper(encodingName) : encodingName;
            if (formatEncodingName == null ? formatEncodingName == upperEncodingName : formatEncodingName.equals(upperEncodingName)) {
                return format;
            }
        }
        return null;
    }

    /// <summary>
    /// Returns the first format matching the specified encoding name, clock rate and encoding parameters.
    /// </summary>
    /// <param name="encodingName">The encoding name to match.</param>
    /// <param name="clockRate">The clock rate to match.</param>
    /// <param name="encodingParameters">The encoding parameters to match.</param>
    public StreamFormat findFormat(String encodingName, int clockRate, String encodingParameters) {
        // Matches name and parameters without regard to case and the clock rate exactly; a null
        // parameter string matches only a format with null parameters.
        for (StreamFormat format : getFormats()) {
            String formatEncodingName = format.getEncodingName();
            if (formatEncodingName != null) { formatEncodingName = fm.StringExtensions.toUpper(formatEncodingName); }
            String upperEncodingName = encodingName != null ? fm.StringExtensions.toUpper(encodingName) : encodingName;
            String formatEncodingParameters = format.getEncodingParameters();
            if (formatEncodingParameters != null) { formatEncodingParameters = fm.StringExtensions.toUpper(formatEncodingParameters); }
            String upperEncodingParameters = encodingParameters != null ? fm.StringExtensions.toUpper(encodingParameters) : encodingParameters;
            if ((formatEncodingName == null ? formatEncodingName == upperEncodingName : formatEncodingName.equals(upperEncodingName)) && format.getClockRate() == clockRate && (formatEncodingParameters == null ? formatEncodingParameters == upperEncodingParameters : formatEncodingParameters.equals(upperEncodingParameters))) {
                return format;
            }
        }
        return null;
    }

    /// <summary>
    /// Returns the first format matching the specified encoding name and clock rate.
    /// </summary>
    /// <param name="encodingName">The encoding name to match.</param>
    /// <param name="clockRate">The clock rate to match.</param>
    public StreamFormat findFormat(String encodingName, int clockRate) {
        for (StreamFormat format : getFormats()) {
            String formatEncodingName = format.getEncodingName();
            if (formatEncodingName != null) { formatEncodingName = fm.StringExtensions.toUpper(formatEncodingName); }
            String upperEncodingName = encodingName != null ? fm.StringExtensions.toUpper(encodingName) : encodingName;
            if ((formatEncodingName == null ? formatEncodingName == upperEncodingName : formatEncodingName.equals(upperEncodingName)) && format.getClockRate() == clockRate) {
                return format;
            }
        }
        return null;
    }

    /**
     * Rebuilds a Stream from negotiated ICE data. An unknown SDP media type throws, and checked
     * exceptions pass out unwrapped through rethrow.
     */
    static Stream fromICEMediaStream(final ICEMediaStream iceMediaStream) {
        try {
            ArrayList formats = new ArrayList();
            for (ICEMediaFormat iceMediaFormat : iceMediaStream.getMediaFormats() ) {
                formats.add(new StreamFormat(
                    iceMediaFormat.getRtpPayloadType(),
                    iceMediaFormat.getEncodingName(),
                    (int)iceMediaFormat.getClockRate(),
                    iceMediaFormat.getEncodingParameters()
                ));
            }

            String sdpMediaType = iceMediaStream.getSdpMediaType();
            StreamType streamType;
            if(sdpMediaType == null ? sdpMediaType == SDPMediaType.getAudio() : sdpMediaType.equals(SDPMediaType.getAudio())) { streamType = StreamType.Audio; }
            else if(sdpMediaType == null ? sdpMediaType == SDPMediaType.getVideo() : sdpMediaType.equals(SDPMediaType.getVideo())) { streamType = StreamType.Video; }
            else if(sdpMediaType == null ? sdpMediaType == SDPMediaType.getText() : sdpMediaType.equals(SDPMediaType.getText())) { streamType = StreamType.Text; }
            else if(sdpMediaType == null ? sdpMediaType == SDPMediaType.getApplication() : sdpMediaType.equals(SDPMediaType.getApplication())) { streamType = StreamType.Application; }
            else if(sdpMediaType == null ? sdpMediaType == SDPMediaType.getMessage() : sdpMediaType.equals(SDPMediaType.getMessage())) { streamType = StreamType.Message; }
            else { throw new Exception("Stream type not recognized."); }

            // The constructor applies its own defaults first; every field copied below overrides
            // one of them, so these assignments must stay after construction.
            Stream stream = new Stream(streamType, iceMediaStream.getProtocol(), (StreamFormat[])formats.toArray(new StreamFormat[0]), iceMediaStream.getEncryptionModes());
            stream.setEncryptionRole(iceMediaStream.getEncryptionRole());
            stream.setRtpMode(iceMediaStream.getRtpMode());
            stream.setDirection(iceMediaStream.getDirection());
            stream.setMultiplexRtpRtcp(iceMediaStream.getMultiplexRtpRtcp());

            stream.setSctpProtocol(iceMediaStream.getSctpProtocol());
            stream.setSctpChannelCount(iceMediaStream.getSctpChannelCount());
            stream.setSctpPort(iceMediaStream.getSctpPort());
            stream.setSctpMaxMessageSize(iceMediaStream.getSctpMaxMessageSize());

            // Read straight from the ICE stream's field, mirroring the write in toICEMediaStream.
            stream.setMaxQueuedPackets(iceMediaStream._maxQueuedPackets);
            stream.setDisableKeepAliveThread(iceMediaStream.getDisableKeepAliveThread());

            return stream;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a Stream object from a serialized JSON value.
     * @param json The serialized JSON value.
     */
    public static Stream fromJson(String json) {
        return Serializer.deserializeStream(json);
    }

    /**
     * Creates an array of Stream objects from a serialized JSON value.
     * @param json The serialized JSON value.
     */
    public static Stream[] fromJsonMultiple(String json) {
        return Serializer.deserializeStreamArray(json);
    }

    static Stream fromSDPMediaDescription(final SDPMediaDescription sdpMediaDescription, final SDPMessage sdpMessage) {

        // No media addresses and local stream index 0 are passed, since only format and transport
        // settings are carried back into the Stream.
        ICEMediaStream iceMediaStream = ICEMediaStream.fromSDPMediaDescription(sdpMediaDescription, sdpMessage, null, 0);
        return fromICEMediaStream(iceMediaStream);
    }

    /// <summary>
    /// Whether to disable the internal stream keep-alive thread.
    /// </summary>
    public boolean getDisableKeepAliveThread() {
        return _disableKeepAliveThread;
    }
    /**
     * The first encryption mode.
     */
    public EncryptionMode getEncryptionMode() {
        EncryptionMode[] encryptionModes = getEncryptionModes();
        // Returns EncryptionMode.Null when no modes are set; otherwise the first mode, which ranks
        // highest.
        return encryptionModes == null || fm.ArrayExtensions.getLength(encryptionModes) == 0 ? EncryptionMode.Null : encryptionModes[0];
    }
    /**
     * The encryption modes.
     */
    public EncryptionMode[] getEncryptionModes() {
        return __encryptionModes;
    }
    /**
     * The DTLS role.
     */
    public EncryptionRole getEncryptionRole() {
        return __encryptionRole;
    }
    /**
     * The format.
     */
    public StreamFormat getFormat() {
        StreamFormat[] formats = getFormats();
        // Returns null for the SCTP case, where the stream holds an empty formats array.
        return formats == null || fm.ArrayExtensions.getLength(formats) == 0 ? null : formats[0];
    }
    /**
     * The formats.
     */
    public StreamFormat[] getFormats() {
        return __formats;
    }
    /// <summary>
    /// The maximum queued packets.
    /// </summary>
    public int getMaxQueuedPackets() {
        return _maxQueuedPackets;
    }
    /// <summary>
    /// The RTP mode.
    /// </summary>
    public RtpMode getRtpMode() {
        return _rtpMode;
    }

    /// <summary>
    /// Gets the SCTP channel count.
    /// Default is 65535
    /// </summary>
    public int getSctpChannelCount() {
        return _sctpChannelCount;
    }

    /// <summary>
    /// Gets the SCTP MaxMessageSize.
    /// </summary>
    public long getSctpMaxMessageSize() {
        return _sctpMaxMessageSize;
    }

    /// <summary>
    /// Gets the SCTP port.
    /// </summary>
    public int getSctpPort() {
        return _sctpPort;
    }

    /// <summary>
    /// Gets the SCTP protocol.
    /// Default is icelink.
    /// </summary>
    public String getSctpProtocol() {
        return _sctpProtocol;
    }

    /// <summary>
    /// Whether to disable the internal stream keep-alive thread.
    /// </summary>
    /// <param name="disableKeepAliveThread">The disable streaming keep-alive thread value.</param>
    public void setDisableKeepAliveThread(boolean disableKeepAliveThread) {
        _disableKeepAliveThread = disableKeepAliveThread;
    }
    /**
     * The encryption mode.
     * @param mode The encryption mode.
     */
    public void setEncryptionMode(EncryptionMode mode) {
        setEncryptionModes(new EncryptionMode[] { mode });
    }
    /**
     * The encryption modes.
     * @param modes The encryption modes.
     */
    public void setEncryptionModes(EncryptionMode[] modes) {
        try {
            // Null is rejected, but an empty array is accepted here; only the constructor enforces
            // at least one mode for RTP.
            if (modes == null) { throw new Exception("Encryption modes cannot be null."); }
            __encryptionModes = modes;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * The DTLS role.
     * @param role The DTLS role.
     */
    public void setEncryptionRole(EncryptionRole role) {
        __encryptionRole = role;
    }
    /**
     * The format.
     * @param format The format.
     */
    public void setFormat(StreamFormat format) {
        try {
            // A null format is rejected here so the single-element array passed on never holds
            // null.
            if(format == null) { throw new Exception("Format cannot be null."); }
            setFormats(new StreamFormat[] { format });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * The formats.
     * @param formats The formats.
     */
    public void setFormats(StreamFormat[] formats) {
        try {
            // The array is kept by reference, so later changes by the caller to the array are seen
            // by this stream.
            if (formats == null) { throw new Exception("Formats cannot be null."); }
            __formats = formats;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * The maximum queued packets.
     * @param maxQueuedPackets The maximum queued packets.
     */
    public void setMaxQueuedPackets(int maxQueuedPackets) {
        _maxQueuedPackets = maxQueuedPackets;
    }
    /**
     * The RTP mode.
     * @param rtpMode The RTP mode.
     */
    public void setRtpMode(RtpMode rtpMode) {
        _rtpMode = rtpMode;
    }

    /// <summary>
    /// Sets the SCTP channel count.
    /// Default is 65535
    /// </summary>
    /// <param name="value">The SCTP channel count.</param>
    public void setSctpChannelCount(int value) {
        _sctpChannelCount = value;
    }

    /// <summary>
    /// Sets the SCTP MaxMessageSize.
    /// </summary>
    public void setSctpMaxMessageSize(long value) {
        _sctpMaxMessageSize = value;
    }

    /// <summary>
    /// Sets the SCTP port.
    /// </summary>
    /// <param name="value">The SCTP port.</param>
    public void setSctpPort(int value) {
        _sctpPort = value;
    }

    /// <summary>
    /// Sets the SCTP protocol.
    /// Default is icelink.
    /// </summary>
    /// <param name="value">The SCTP protocol.</param>
    public void setSctpProtocol(String value) {
        _sctpProtocol = value;
    }

    /**
     * Initializes a new instance of the Stream class using the specified type and formats.
     * @param type The stream type.
     * @param formats The stream formats.
     */
    public Stream(StreamType type, StreamFormat[] formats) {
        this(type, StreamProtocol.Rtp, formats);
    }


    /**
     * Initializes a new instance of the Stream class using the specified type and format.
     * @param type The stream type.
     * @param format The stream format.
     * @param encryptionMode The stream encryption mode.
     */
    public Stream(StreamType type, StreamFormat format, EncryptionMode encryptionMode) {
        this(type, StreamProtocol.Rtp, format, encryptionMode);
    }

    /**
     * Instantiates a new Stream object.
     */
    Stream() {

        // Leaves formats and encryption modes null and none of the defaults applied; findFormat
        // would fail on this instance until setFormats is called.
        super(StreamType.Application, StreamProtocol.Rtp);

    }


    /**
     * Initializes a new instance of the Stream class using the specified type and format.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param format The stream format.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat format) {
        this(type, protocol, new StreamFormat[] { format }, new EncryptionMode[] { EncryptionMode.Default });
    }

    /**
     * Initializes a new instance of the Stream class using the specified type, formats and encryption mode.
     * @param type The stream type.
     * @param formats The stream formats.
     * @param encryptionMode The stream encryption mode.
     */
    public Stream(StreamType type, StreamFormat[] formats, EncryptionMode encryptionMode) {
        this(type, StreamProtocol.Rtp, formats, encryptionMode);
    }


    /**
     * Initializes a new instance of the Stream class using the specified type and formats.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param formats The stream formats.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats) {
        this(type, protocol, formats, new EncryptionMode[] { EncryptionMode.Default });
    }

    /**
     * Initializes a new instance of the Stream class using the specified type, format and encryption modes.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param format The stream format.
     * @param encryptionModes The stream encryption modes.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat format, EncryptionMode encryptionModes[]) {
        this(type, protocol, new StreamFormat[] { format }, encryptionModes);
    }


    /**
     * Initializes a new instance of the Stream class using the specified type, format and encryption mode.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param format The stream format.
     * @param encryptionMode The stream encryption mode.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat format, EncryptionMode encryptionMode) {
        this(type, protocol, new StreamFormat[] { format }, new EncryptionMode[] { encryptionMode });
    }


    /**
     * Initializes a new instance of the Stream class using the specified type, formats and encryption mode.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param formats The stream formats.
     * @param encryptionMode The stream encryption mode.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, EncryptionMode encryptionMode) {
        this(type, protocol, formats, new EncryptionMode[] { encryptionMode });
    }

    /**
     * Initializes a new instance of the Stream class using the specified type, formats and encryption modes.
     * @param type The stream type.
     * @param protocol The stream protocol.
     * @param formats The stream formats.
     * @param encryptionModes The stream encryption modes.
     */
    public Stream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, EncryptionMode[] encryptionModes) {
        super(type, protocol);
        try {
            // Null arrays become empty so that the length checks below apply the same rules to
            // null and to empty input.
            if (formats == null) { formats = new StreamFormat[0]; }
            if (encryptionModes == null) { encryptionModes = new EncryptionMode[0]; }

            // Any protocol other than SCTP, including null, is treated as RTP and must carry at
            // least one format and one encryption mode.
            if (protocol == null || !protocol.equals(StreamProtocol.Sctp)) {
                if (fm.ArrayExtensions.getLength(formats) < 1) { throw new Exception("RTP streams require at least one format."); }
                if (fm.ArrayExtensions.getLength(encryptionModes) < 1) { throw new Exception("RTP streams require at least one encryption mode."); }
            }
            else {
                // SCTP ignores the caller's modes, always using the default mode and always
                // offering DTLS.
                encryptionModes = new EncryptionMode[] { EncryptionMode.Default };
                super.setOfferDtls(true);
            }


            setEncryptionModes(encryptionModes);
            setFormats(formats);
            setRtpMode(RtpMode.Extended);
            super.setDirection(Direction.SendReceive);
            super.setMultiplexRtpRtcp(true);

            // Defaults for the SCTP settings, applied for every protocol: channel count 65535,
            // port 5000, maximum message size 65536.
            setSctpProtocol("icelink");
            setSctpChannelCount(65535);
            setSctpPort(5000);
            setSctpMaxMessageSize(65536);

            // -1 is the value meaning no explicit queue limit has been set.
            setMaxQueuedPackets(-1);
            setDisableKeepAliveThread(false);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Initializes a new instance of the Stream class using the specified type, format and encryption modes.
     * @param type The stream type.
     * @param format The stream format.
     * @param encryptionModes The stream encryption modes.
     */
    public Stream(StreamType type, StreamFormat format, EncryptionMode[] encryptionModes) {
        this(type, StreamProtocol.Rtp, format, encryptionModes);
    }

    /**
     * Initializes a new instance of the Stream class using the specified type, formats and encryption modes.
     * @param type The stream type.
     * @param formats The stream formats.
     * @param encryptionModes The stream encryption modes.
     */
    public Stream(StreamType type, StreamFormat[] formats, EncryptionMode[] encryptionModes) {
        this(type, StreamProtocol.Rtp, formats, encryptionModes);
    }

    ICEMediaStream toICEMediaStream(final TransportAddress mediaAddresses[], int localStreamIndex) {
        IntegerHolder pt = new IntegerHolder(0);
        // Payload types start at 0 here, so any format that asks for an automatic payload type
        // throws; the next value is not used.
        ICEMediaStream rv = toICEMediaStream(this, 0, pt, mediaAddresses, localStreamIndex);
        pt.getValue();
        return rv;
    }

    /**
     * Formats with a negative payload type receive nextPT, which then increases. For example,
     * nextPT 96 with two such formats gives 96 and 97 and leaves 98 in nextPTOut. A nextPT of 0
     * means no automatic assignment is allowed.
     */
    static ICEMediaStream toICEMediaStream(final Stream stream, int nextPT, IntegerHolder nextPTOut, final TransportAddress mediaAddresses[], int localStreamIndex) {
        try {
            ArrayList dynFmts = new ArrayList();
            int pt = 0;
            StreamProtocol protocol = stream.getProtocol();
            // Only RTP streams emit formats; SCTP and other protocols produce an ICE stream with
            // an empty format list.
            if(protocol != null && protocol.equals(StreamProtocol.Rtp)) {

                for (StreamFormat format : stream.getFormats() ) {

                    pt = format.getPayloadType();

                    // if auto-assign then use next dynamic pt
                    if(pt < 0) {
                        if(nextPT == 0) { throw new Exception("Stream payload type was expected but not found."); }
                        // Stops when the counter reaches 127, before that value would be handed
                        // out.
                        if(nextPT == 127) { throw new Exception("Stream payload type could not be dynamically assigned. No more payload types available."); }
                        pt = nextPT++;
                    }
                    dynFmts.add(new ICEMediaFormat(
                        pt,
                        format.getEncodingName(),
                        format.getClockRate(),
                        format.getEncodingParameters()
                    ));

                }
            }

            // set the next pt
            nextPTOut.setValue(nextPT);

            String mediaType;
            StreamType streamType = stream.getType();
            if(streamType == StreamType.Audio) { mediaType = SDPMediaType.getAudio(); }
            else if(streamType == StreamType.Video) { mediaType = SDPMediaType.getVideo(); }
            else if(streamType == StreamType.Text) { mediaType = SDPMediaType.getText(); }
            else if(streamType == StreamType.Application) { mediaType = SDPMediaType.getApplication(); }
            else if(streamType == StreamType.Message) { mediaType = SDPMediaType.getMessage(); }
            else { throw new Exception("Stream type not recognized."); }

            ICEMediaStream rv = new ICEMediaStream(
                mediaAddresses,
                (ICEMediaFormat[])dynFmts.toArray(new ICEMediaFormat[0]),
                mediaType,
                stream.getProtocol(),
                stream.getRtpMode(),
                stream.getDirection(),
                stream.getEncryptionModes(),
                stream.getEncryptionRole(),
                stream.getOfferDtls(),
                stream.getMultiplexRtpRtcp(),
                stream.getSctpProtocol(),
                stream.getSctpChannelCount(),
                stream.getSctpPort(),
                stream.getSctpMaxMessageSize(),
                localStreamIndex
            );

            // Set after construction because the ICE stream constructor does not take these two
            // settings.
            rv._maxQueuedPackets = stream.getMaxQueuedPackets();
            rv.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());

            return rv;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns a serialized JSON value for the current instance.
     * @param stream The Stream instance to serialize.
     */
    public static String toJson(Stream stream) {
        return Serializer.serializeStream(stream);
    }

    /**
     * Returns a serialized JSON value for the current instance.
     */
    public String toJson() {
        return toJson(this);
    }

    /**
     * Returns a serialized JSON value representing an array of Stream objects.
     * @param streams An array of Stream objects to serialize.
     */
    public static String toJsonMultiple(Stream[] streams) {
        return Serializer.serializeStreamArray(streams);
    }

    static SDPMediaDescription toSDPMediaDescription(final Stream stream) {
        IntegerHolder nextPT = new IntegerHolder(0);
        // Media addresses are null, because an SDP media description built this way carries no
        // transport addresses.
        ICEMediaStream iceMediaStream = toICEMediaStream(stream, 0, nextPT, null, 0);
        nextPT.getValue();
        return iceMediaStream.toSDPMediaDescription();
    }

    SDPMediaDescription toSDPMediaDescription() {
        return toSDPMediaDescription(this);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without being declared; the return
        // type only allows callers to write "throw rethrow(t)".
        throw (T) thrown;
    }

}
