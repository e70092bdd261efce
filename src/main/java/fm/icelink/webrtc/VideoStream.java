package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtcpFeedbackAttribute;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a video stream for use with WebRTC.
 */
public class VideoStream extends BaseWebRTCStream
{
    static VideoCodec createJpegCodec()
    {
        return new JpegCodec();
    }
    static VideoCodec createRedCodec()
    {
        return new RedCodec();
    }
    static VideoCodec createUlpFecCodec()
    {
        return new UlpFecCodec();
    }
    
    private static String __jpegEncodingName = "JPEG";

    /**
     * Gets the JPEG encoding name.
     */
    public static String getJpegEncodingName()
    {
        return __jpegEncodingName;
    }

    private static String __redEncodingName = "red";

    /**
     * Gets the red encoding name.
     */
    public static String getRedEncodingName()
    {
        return __redEncodingName;
    }

    private static String __ulpFecEncodingName = "ulpfec";

    /**
     * Gets the ULPFEC encoding name.
     */
    public static String getUlpFecEncodingName()
    {
        return __ulpFecEncodingName;
    }

    /**
     * Gets the fixed JPEG payload type.
     */
    public static int getJpegPayloadType()
    {
        return __jpegPayloadType;
    }

    private static int __jpegPayloadType = 26;

    // collection area
    private static HashMap _registrationsHash = new HashMap();
    private static ArrayList _registrationsList = new ArrayList();
    private static ArrayList _preferredRegistrationsList = new ArrayList();
    private static Object _registrationsLock = new Object();

    // register the default RED and ULPFEC codecs.
    static
    {
        try
        {
            registerCodec(
                __redEncodingName,
                90000,
                new EmptyFunction<VideoCodec>()
                {
                    public VideoCodec invoke()
                    {
                        VideoCodec codec = null;

                        try
                        {
                            codec = createRedCodec();
                        }
                        catch (Exception ex)
                        {
                        }

                        return codec;
                    }
                }
            );

            registerCodec(
                __ulpFecEncodingName,
                90000,
                new EmptyFunction<VideoCodec>()
                {
                    public VideoCodec invoke()
                    {
                        VideoCodec codec = null;

                        try
                        {
                            codec = createUlpFecCodec();
                        }
                        catch (Exception ex)
                        {
                        }

                        return codec;
                    }
                }
            );
        }
        catch (Exception ex)
        {
            Log.fatal("Could not register default video stream formats.", ex);
        }
    }

    // instance area
    private LocalMediaStream _localStream;
    private boolean _bypassEncode;
    private boolean _bypassDecode;
    private boolean _disablePLI;
    private boolean _disableFEC;
    private int __dropPacketProbability = 0;

    /**
     * Gets the probability (0-100) that an incoming packet will be dropped.
     */
    public int getDropPacketProbability()
    {
        return __dropPacketProbability;
    }

    /**
     * Sets the probability (0-100) that an incoming packet will be dropped.
     */
    public void setDropPacketProbability(int value)
    {
        // The value is clamped to 0 to 100. For example, 150 becomes 100 and -5 becomes 0.
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private int __delayPacketProbability = 0;

    /**
     * Gets the probability (0-100) that an incoming packet will be delayed.
     */
    public int getDelayPacketProbability()
    {
        return __delayPacketProbability;
    }

    /**
     * Sets the probability (0-100) that an incoming packet will be delayed.
     */
    public void setDelayPacketProbability(int value)
    {
        // This is clamped the same way as the drop probability: a value of 250 is stored as 100.
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private int __delayPacketMaximum = 0;

    /**
     * Gets the maximum delay of an incoming packet.
     */
    public int getDelayPacketMaximum()
    {
        return __delayPacketMaximum;
    }

    /**
     * Sets the maximum delay of an incoming packet.
     */
    public void setDelayPacketMaximum(int value)
    {
        // Only negative values are changed. -10 becomes 0, and there is no upper bound.
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }

    private int __jitterBufferLength = 100;

    /**
     * Gets the target length of media to maintain in the jitter buffer.
     */
    public int getJitterBufferLength()
    {
        return __jitterBufferLength;
    }

    /**
     * Sets the target length of media to maintain in the jitter buffer.
     */
    public void setJitterBufferLength(int value)
    {
        // Negative lengths become 0. The value is not checked against the max length.
        __jitterBufferLength = MathAssistant.max(value, 0);
    }

    private int __jitterBufferMaxLength = 300;

    /**
     * Gets the maximum length of media that will be buffered by the jitter buffer.
     */
    public int getJitterBufferMaxLength()
    {
        return __jitterBufferMaxLength;
    }

    /**
     * Sets the maximum length of media that will be buffered by the jitter buffer.
     */
    public void setJitterBufferMaxLength(int value)
    {
        // Negative values become 0. The value can be set below the target length, because the two
        // are not cross-checked.
        __jitterBufferMaxLength = MathAssistant.max(value, 0);
    }

    private int __percentLossToTriggerFEC = 5;

    /**
     * Gets the percent of packets that must be lost before FEC packets are delivered.
     */
    public int getPercentLossToTriggerFEC()
    {
        return __percentLossToTriggerFEC;
    }

    /**
     * Sets the percent of packets that must be lost before FEC packets are delivered.
     */
    public void setPercentLossToTriggerFEC(int value)
    {
        // The value is clamped to 0 to 100. The default of 5 means FEC is triggered at 5 percent
        // loss.
        __percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Gets whether encoding or decoding is bypassed.
     */
    public boolean getBypassCodec()
    {
        // This is true when either direction is bypassed, so it can be true after only
        // setBypassEncode(true).
        return getBypassEncode() || getBypassDecode();
    }

    /**
     * Sets whether both encoding and decoding are bypassed.
     */
    public void setBypassCodec(boolean value)
    {
        setBypassEncode(value);
        setBypassDecode(value);
    }

    /**
     * Gets whether encoding is bypassed.
     */
    public boolean getBypassEncode()
    {
        return _bypassEncode;
    }

    /**
     * Sets whether encoding is bypassed.
     */
    public void setBypassEncode(boolean value)
    {
        _bypassEncode = value;
    }

    /**
     * Gets whether decoding is bypassed.
     */
    public boolean getBypassDecode()
    {
        return _bypassDecode;
    }

    /**
     * Sets whether decoding is bypassed.
     */
    public void setBypassDecode(boolean value)
    {
        _bypassDecode = value;
    }

    /**
     * Gets whether sending picture loss indicator (PLI) is disabled.
     */
    public boolean getDisablePLI()
    {
        return _disablePLI;
    }

    /**
     * Sets whether sending picture loss indicator (PLI) is disabled.
     */
    public void setDisablePLI(boolean value)
    {
        _disablePLI = value;
    }

    /**
     * Gets whether the stream will not use RTP FEC.
     */
    public boolean getDisableFEC()
    {
        return _disableFEC;
    }

    /**
     * Sets whether the stream will not use RTP FEC.
     */
    public void setDisableFEC(boolean value)
    {
        _disableFEC = value;
    }

    static VideoRegistration[] getRegistrations()
    {
        ArrayList list = new ArrayList();

        synchronized (_registrationsLock)
        {
            // first add all client preferred codecs.
            for (Object o : _preferredRegistrationsList)
            {
                VideoRegistration a = (VideoRegistration)o;

                list.add(a);
            }

            // next add remaining codecs.
            for (Object o : _registrationsList)
            {
                VideoRegistration a = (VideoRegistration)o;

                list.add(a);
            }
        }

        // The array is a snapshot taken under the lock. Later registrations do not change streams
        // already built from it.
        return (VideoRegistration[])list.toArray(new VideoRegistration[] {});
    }

    static VideoRegistration[] getRegistrations(String encodingName)
    {
        ArrayList list = new ArrayList();

        synchronized (_registrationsLock)
        {
            // first add all client preferred codecs.
            for (Object o : _preferredRegistrationsList)
            {
                VideoRegistration a = (VideoRegistration)o;

                String name = StringExtensions.toLower(a.getEncodingName());
                // Encoding names are compared case-insensitively, so "VP8" and "vp8" select the
                // same registrations. The null branch keeps a null name from throwing and matches
                // only when both sides are null.
                if (name == null ? name == StringExtensions.toLower(encodingName) : name.equals(StringExtensions.toLower(encodingName)))
                {
                    list.add(a);
                }
            }

            // next add remaining codecs.
            for (Object o : _registrationsList)
            {
                VideoRegistration a = (VideoRegistration)o;

                String name = StringExtensions.toLower(a.getEncodingName());
                // This uses the same case-insensitive, null-tolerant match as the preferred loop,
                // so both lists follow one lookup rule.
                if (name == null ? name == StringExtensions.toLower(encodingName) : name.equals(StringExtensions.toLower(encodingName)))
                {
                    list.add(a);
                }
            }
        }

        return (VideoRegistration[])list.toArray(new VideoRegistration[] {});
    }

    private static StreamFormat[] getStreamFormats()
    {
        ArrayList list = new ArrayList();

        for (VideoRegistration registration : getRegistrations())
        {
            // Default stream formats follow registration order, preferred first. They are fixed
            // when the constructor runs.
            list.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }

        return (StreamFormat[])list.toArray(new StreamFormat[] {});
    }

    /**
     * Creates a new instance of the VideoStream class.
     * @param localStream The local video stream. Cannot be null.
     */
    public VideoStream(LocalMediaStream localStream)
    {
        this(localStream, true);
    }

    /**
     * Creates a new instance of the VideoStream class.
     * @param localStream The local video stream. Cannot be null.
     * @param required Whether this stream is required.
     */
    public VideoStream(
        final LocalMediaStream localStream,
        boolean required)
    {
        this(localStream, required, getStreamFormats());
    }

    /**
     * Creates a new instance of the VideoStream class.
     * @param localStream The local video stream. Cannot be null.
     * @param required Whether this stream is required.
     * @param formats The stream formats.
     */
    public VideoStream(LocalMediaStream localStream, boolean required, StreamFormat[] formats)
    {
        // super must run first, so the base stream is built before localStream is checked for
        // null.
        super(StreamType.Video, StreamProtocol.Rtp, formats, required);

        if (localStream == null)
        {
            // This throws the checked Exception without declaring it. Callers get the exception
            // as-is, not wrapped.
            throw sneakyThrow(new Exception("localStream cannot be null."));
        }
        else
        {
            _localStream = localStream;
        }

        // This caps the base stream's packet queue at 30 packets.
        super.setMaxQueuedPackets(30);
        // Handler exceptions are swallowed so they never reach the base class event dispatch. Each
        // handler already logs its own errors.
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs args) { try { onStreamLinkInit(args); } catch (Exception e) {} } });
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs args) { try { onStreamLinkUp(args); } catch (Exception e) {} } });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs args) { try { onStreamLinkDown(args); } catch (Exception e) {} } });
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, etc.
     * @param clockRate The clock rate.
     * @param staticPayloadType The static payload type, or -1 for none.
     * @param createCodecCallback A callback that creates the codec.
     * @param preferred Whether this codec is given priority.
     */
    public static void registerCodec(String encodingString, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodecCallback, boolean preferred)
    {
        if (encodingString == null)
        {
            throw sneakyThrow(new Exception("Encoding name cannot be null."));
        }
        else if (clockRate < 0)
        {
            throw sneakyThrow(new Exception("Clock rate cannot be negative."));
        }
        else if (staticPayloadType > 127)
        {
            throw sneakyThrow(new Exception("Static payload types cannot be greater than 127."));
        }
        else if (staticPayloadType >= 72 && staticPayloadType <= 76)
        {
            throw sneakyThrow(new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance."));
        }

        VideoRegistration newRegistration = new VideoRegistration();
        newRegistration.setEncodingName(encodingString);
        newRegistration.setClockRate(clockRate);
        newRegistration.setStaticPayloadType(staticPayloadType);
        newRegistration.setCreateCodecCallback(createCodecCallback);
        newRegistration.setPreferred(preferred);

        synchronized (_registrationsLock)
        {
            Holder<VideoRegistration> holder = new Holder<VideoRegistration>(null);
            // The key comes from VideoRegistration.getKey(). Registering the same key again
            // replaces the earlier entry instead of adding a duplicate.
            boolean success = HashMapExtensions.tryGetValue(_registrationsHash, newRegistration.getKey(), holder);
            VideoRegistration oldRegistration = holder.getValue();
            if (success)
            {
                Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] { newRegistration.getKey() });
                // The old entry is removed from both lists because it sits in only one of them,
                // depending on whether it was preferred. This also lets a codec move between the
                // preferred and the normal list when it is registered again.
                _registrationsList.remove(oldRegistration);
                _preferredRegistrationsList.remove(oldRegistration);
            }

            HashMapExtensions.getItem(_registrationsHash).put(newRegistration.getKey(), newRegistration);

            // A re-registered codec goes to the end of its list, so it loses its earlier position
            // among codecs of equal preference.
            if (newRegistration.getPreferred())
            {
                _preferredRegistrationsList.add(newRegistration);
            }
            else
            {
                _registrationsList.add(newRegistration);
            }
        }
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, etc.
     * @param clockRate The clock rate.
     * @param staticPayloadType The static payload type, or -1 for none.
     * @param createCodecCallback A callback that creates the codec.
     */
    public static void registerCodec(String encodingString, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodecCallback)
    {
        VideoStream.registerCodec(encodingString, clockRate, staticPayloadType, createCodecCallback, false);
    }

    /**
     * Register a JPEG codec for use by all new <see cref="VideoStream"/> instances.
     */
    public static void registerJpegCodec()
    {
        registerCodec(
            __jpegEncodingName,
            90000,
            __jpegPayloadType,
            new EmptyFunction<VideoCodec>()
            {
                public VideoCodec invoke()
                {
                    VideoCodec codec = null;

                    try
                    {
                        codec = createJpegCodec();
                    }
                    catch (Exception ex)
                    {
                    }

                    return codec;
                }
            },
            true
        );
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, etc.
     * @param clockRate The clock rate.
     * @param createCodecCallback A callback that creates the codec.
     * @param preferred Whether this codec is given priority.
     */
    public static void registerCodec(String encodingString, int clockRate, EmptyFunction<VideoCodec> createCodecCallback, boolean preferred)
    {
        VideoStream.registerCodec(encodingString, clockRate, -1, createCodecCallback, preferred);
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, etc.
     * @param clockRate The clock rate.
     * @param createCodecCallback A callback that creates the codec.
     */
    public static void registerCodec(String encodingString, int clockRate, EmptyFunction<VideoCodec> createCodecCallback)
    {
        VideoStream.registerCodec(encodingString, clockRate, createCodecCallback, false);
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, JPEG, etc.
     * @param createCodecCallback A callback that creates the codec.
     * @param preferred Whether this codec is given priority.
     */
    public static void registerCodec(String encodingString, EmptyFunction<VideoCodec> createCodecCallback, boolean preferred)
    {
        // With no clock rate given, registerCodec uses 90000 Hz and no static payload type.
        VideoStream.registerCodec(encodingString, 90000, createCodecCallback, preferred);
    }

    /**
     * Register a video codec by name for use by all new <see cref="VideoStream"/> instances.
     * @param encodingString The encoding type. VP8, JPEG, etc.
     * @param createCodecCallback A callback that creates the codec.
     */
    public static void registerCodec(String encodingString, EmptyFunction<VideoCodec> createCodecCallback)
    {
        VideoStream.registerCodec(encodingString, createCodecCallback, false);
    }

    final void onLinkOfferAnswer(LinkOfferAnswerArgs args)
    {
        SDPMessage sdpMessage = SDPMessage.parse(args.getOfferAnswer().getSdpMessage());

        for (SDPMediaDescription mediaDescription : sdpMessage.getMediaDescriptions())
        {
            for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
            {
                if (attribute instanceof SDPRtpMapAttribute)
                {
                    SDPRtpMapAttribute rtpMap = (SDPRtpMapAttribute)attribute;

                    // Every payload whose rtpmap names vp8 in any letter case gets an "nack pli"
                    // feedback attribute. The modified SDP is then written back into the offer or
                    // answer.
                    if ("vp8".equals(StringExtensions.toLower(rtpMap.getEncodingName())))
                    {
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(rtpMap.getPayloadType(), "nack", "pli"));
                    }
                }
            }
        }

        // The SDP is re-serialized even when no VP8 rtpmap was found, so the text may be
        // normalized by SDPMessage.toString().
        args.getOfferAnswer().setSdpMessage(sdpMessage.toString());
    }

    final void onStreamLinkInit(StreamLinkInitArgs args)
    {
        try
        {
            // add on offer/answer.
            args.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { try { onLinkOfferAnswer(e); } catch (Exception ex) {} } });

            // create local video render provider.
            SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> createVideoRenderProvider = _localStream.getCreateVideoRenderProvider();
            // A null callback means the local media stream has been stopped. The link still
            // initializes, but no local render provider is stored.
            if (createVideoRenderProvider == null)
            {
                Log.error("Video stream initialized for a new peer link, but local media stream has been stopped!");
            }
            else
            {
                CreateVideoRenderProviderArgs createProviderArgs = new CreateVideoRenderProviderArgs();
                createProviderArgs.setPeerId(args.getPeerId());
                createProviderArgs.setPeerState(args.getPeerState());
                VideoRenderProvider localVideoRenderProvider = createVideoRenderProvider.invoke(createProviderArgs);
                // With no provider, incoming video for this link is discarded, because
                // onStreamLinkUp only initializes a provider that was stored here.
                if (localVideoRenderProvider == null)
                {
                    Log.warn("Video stream initialized for a new peer link, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
                }
                else
                {
                    // set for later.
                    LinkExtensions.setLocalVideoRenderProvider(args.getLink(), localVideoRenderProvider, args.getStreamIndex());
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not process video stream link init event.", ex);
        }
    }

    final void onStreamLinkDown(StreamLinkDownArgs args)
    {
        try
        {
            // cleanup remote stream.
            MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(args.getLink());
            if (remoteStream != null)
            {
                remoteStream.end();
            }

            // unset remote and local video render providers.
            if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
            {
                // Only the first local video track carries remote render providers, matching the
                // track used in onStreamLinkUp.
                MediaStreamTrack videoTrack = _localStream.getVideoTracks()[0];
                RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(args.getLink(), args.getStreamIndex());
                if (remoteVideoRenderProvider != null)
                {
                    videoTrack.removeVideoRender(remoteVideoRenderProvider);
                    LinkExtensions.unsetRemoteVideoRenderProvider(args.getLink(), args.getStreamIndex());
                }
            }
            // The local provider is unset even when there is no local video track, so no per-link
            // provider survives link-down.
            LinkExtensions.unsetLocalVideoRenderProvider(args.getLink(), args.getStreamIndex());
        }
        catch (Exception ex)
        {
            Log.error("Could not process video stream link down event.", ex);
        }
    }

    final void onStreamLinkUp(StreamLinkUpArgs args)
    {
        try
        {
            if (args.getNegotiatedStream() == null)
            {
                Log.error("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
            }
            else
            {
                // get negotiated formats.
                ArrayList negotiatedFormats = new ArrayList();
                ArrayList negotiatedRegistrations = new ArrayList();
                for (StreamFormat format : args.getNegotiatedStream().getFormats())
                {
                    for (VideoRegistration registration : getRegistrations(format.getEncodingName()))
                    {
                        String formatParameters = registration.getEncodingParameters();
                        // One negotiated format can match several registrations, for example when
                        // the same name is registered at different clock rates. Each matching pair
                        // is appended to both lists at the same index, and later steps rely on
                        // that index pairing.
                        if (registration.getClockRate() == format.getClockRate() &&
                            (formatParameters == format.getEncodingParameters() || ((formatParameters != null) && formatParameters.equals(format.getEncodingParameters()))))
                        {
                            negotiatedFormats.add(format);
                            negotiatedRegistrations.add(registration);
                        }
                    }
                }

                if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0)
                {
                    // The first pair wins. Pairs are ordered first by the remote stream's format
                    // order, then by local preference within each format.
                    StreamFormat selectedFormat = (StreamFormat)ArrayListExtensions.getItem(negotiatedFormats).get(0);
                    VideoRegistration selectedRegistration = (VideoRegistration)ArrayListExtensions.getItem(negotiatedRegistrations).get(0);
                    MediaStream videoRemoteStream = LinkExtensions.getInsertRemoteStream(args.getLink());

                    // setup remote video render.
                    RemoteVideoRenderProvider remoteVideoRenderer = null;
                    // A remote render provider is only built when the local stream has a video
                    // track. Otherwise remoteVideoRenderer stays null and is passed as null to the
                    // capture provider.
                    if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
                    {
                        remoteVideoRenderer = new RemoteVideoRenderProvider(args.getConference(), args.getLink(), this, selectedFormat, (StreamFormat[])negotiatedFormats.toArray(new StreamFormat[] {}), selectedRegistration, getDisableFEC());
                        remoteVideoRenderer.setDropPacketProbability(getDropPacketProbability());
                        remoteVideoRenderer.setDelayPacketProbability(getDelayPacketProbability());
                        remoteVideoRenderer.setDelayPacketMaximum(getDelayPacketMaximum());
                        remoteVideoRenderer.setBypassEncode(getBypassEncode());
                        remoteVideoRenderer.setPercentLossToTriggerFEC(getPercentLossToTriggerFEC());

                        // The provider is stored on the link before it is initialized, so
                        // onStreamLinkDown can find and remove it even if initialization fails.
                        LinkExtensions.setRemoteVideoRenderProvider(args.getLink(), remoteVideoRenderer, args.getStreamIndex());

                        try
                        {
                            VideoRenderInitializeArgs videoRenderInitializeArgs = new VideoRenderInitializeArgs();
                            videoRenderInitializeArgs.setLocalStream(_localStream);
                            videoRenderInitializeArgs.setRemoteStream(videoRemoteStream);
                            videoRenderInitializeArgs.setClockRate(selectedRegistration.getClockRate());
                            remoteVideoRenderer.initializeInternal(videoRenderInitializeArgs);
                        }
                        catch (Exception ex)
                        {
                            Log.error("Could not initialize remote video render provider.", ex);
                        }

                        // The renderer is attached to the first local video track even if
                        // initializeInternal threw above. Only track 0 is ever used.
                        _localStream.getVideoTracks()[0].addVideoRender(remoteVideoRenderer);
                    }

                    // create decoders.
                    ArrayList sortedCodecs = new ArrayList();
                    for (int i = 0; i < ArrayListExtensions.getCount(negotiatedRegistrations); i++)
                    {
                        Log.infoFormat("Creating video decoder: {0}", new String[] { ((VideoRegistration)ArrayListExtensions.getItem(negotiatedRegistrations).get(i)).getKey() });
                        try
                        {
                            // create the codec.
                            VideoCodec codec = ((VideoRegistration)ArrayListExtensions.getItem(negotiatedRegistrations).get(i)).createCodec(CodecUsage.Decoder, args.getConference(), args.getLink(), args.getLink().getPeerId(), args.getLink().getPeerState());
                            // The payload type comes from the negotiated format, not the
                            // registration. Dynamic types are therefore taken from what the peer
                            // agreed to.
                            codec.setPayloadType(((StreamFormat)ArrayListExtensions.getItem(negotiatedFormats).get(i)).getPayloadType());

                            // add the codec.
                            sortedCodecs.add(codec);
                        }
                        catch (Exception ex)
                        {
                            Log.error(StringExtensions.format("Could not create video decoder: {0}", ((VideoRegistration)ArrayListExtensions.getItem(negotiatedRegistrations).get(i)).getKey()), ex);
                        }
                    }

                    // setup remote video capture.
                    RemoteVideoCaptureProvider remoteVideoCapture = new RemoteVideoCaptureProvider(args.getLink(), args.getNegotiatedStream(), this, args.getStreamIndex(), (VideoCodec[])sortedCodecs.toArray(new VideoCodec[] {}), remoteVideoRenderer, getJitterBufferLength(), getJitterBufferMaxLength());
                    remoteVideoCapture.setDisablePLI(getDisablePLI());
                    remoteVideoCapture.setBypassDecode(getBypassDecode());

                    try
                    {
                        remoteVideoCapture.startInternal();
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not start remote video capture provider.", ex);
                    }

                    // initialize the local video render provider (if one was set).
                    VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(args.getLink(), args.getStreamIndex());
                    if (localVideoRenderProvider != null)
                    {
                        try
                        {
                            // init local video render provider.
                            VideoRenderInitializeArgs videoRenderInitializeArgs = new VideoRenderInitializeArgs();
                            videoRenderInitializeArgs.setLocalStream(_localStream);
                            videoRenderInitializeArgs.setRemoteStream(videoRemoteStream);
                            videoRenderInitializeArgs.setClockRate(selectedRegistration.getClockRate());
                            localVideoRenderProvider.initializeInternal(videoRenderInitializeArgs);
                        }
                        catch (Exception ex)
                        {
                            Log.error("Could not initialize local video render provider.", ex);
                        }
                    }

                    // create remote video track.
                    MediaStreamTrack videoTrack = MediaStreamTrack.fromVideoCapture(remoteVideoCapture, false);
                    if (localVideoRenderProvider != null)
                    {
                        videoTrack.addVideoRender(localVideoRenderProvider);
                    }
                    videoRemoteStream.addVideoTrack(videoTrack);
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not process video stream link up event.", ex);
        }
    }

    // throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Generic erasure turns the cast into a no-op, so the original throwable is rethrown
        // unchecked. The RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T)thrown;
    }
}
