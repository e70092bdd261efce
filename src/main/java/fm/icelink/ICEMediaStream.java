/*
 * Models one media section of an ICE session, either RTP with RTCP or SCTP, and owns the one or
 * two ICE components that carry it. A stream is built from local settings or parsed from an SDP
 * media description, and toSDPMediaDescription turns it back into one. discoverCandidates binds
 * host sockets, then sends STUN bind and TURN allocate requests to the server list, and adds each
 * new candidate to its component and announces it. Once the remote stream is known, initialize
 * takes the peer's ICE credentials and picks SDES keys or leaves encryption to DTLS. At runtime
 * the stream numbers and encrypts outgoing RTP, tracks loss and jitter on incoming RTP, and sends
 * periodic RTCP reports.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Methods throw checked exceptions through sneakyThrow, so callers receive them unwrapped even
 * though no signature declares them.
 */
class ICEMediaStream extends Dynamic {
    /**
     * Each setter of the scalar double-underscore fields calls updateComponentProps, so every
     * component mirrors these values; the single-underscore properties stay on the stream only.
     */
    private int __index;
    private String __dtlsLocalFingerprintAlgorithm;
    private String __dtlsLocalFingerprint;
    private String __dtlsRemoteFingerprintAlgorithm;
    private String __dtlsRemoteFingerprint;
    private String __sdpMediaType;
    private StreamProtocol __protocol;
    private String __sctpProtocol;
    private int __sctpChannelCount;
    private int __sctpPort;
    private long __sctpMaxMessageSize;
    private ICEAgentRole __role;
    private long __tieBreaker;
    private boolean __useDtls;
    private boolean __disableKeepAliveThread;
    private String __username;
    private String __password;
    private String __peerUsername;
    private String __peerPassword;
    private boolean __suppressPrivateCandidates;
    private boolean __suppressPublicCandidates;
    private boolean __suppressRelayCandidates;
    /**
     * Holds one component (id 1) when RTCP is multiplexed or the protocol is SCTP, and two (ids 1
     * and 2) otherwise. Slot 0 serves RTP and SCTP, and the last slot serves RTCP.
     */
    private ICEComponent[] _components;
    
    ICEComponent[] getComponents()
    {
        return _components;
    }
    
    private void setComponents(ICEComponent[] value)
    {
        _components = value;
    }
    
    /**
     * Set by setCompleted(). Once true, serverBind and serverAllocate start no new requests, and
     * the failure handlers drop their results.
     */
    private boolean _completed;
    
    public boolean getCompleted()
    {
        return _completed;
    }
    
    private void setCompleted(boolean value)
    {
        _completed = value;
    }
    
    /**
     * Queue limit given to each UdpSocket, and the inclusive range for host ports. All three start
     * at -1 and are package-visible, so code in the same package can assign them before gathering.
     */
    int _maxQueuedPackets = -1;
    int _portMin = -1;
    int _portMax = -1;
    /**
     * True when the parsed section has port 0, or when an SCTP section lacks an sctp-port
     * attribute. toSDPMediaDescription then writes port 0 instead of 1.
     */
    private boolean _disabled;
    
    public boolean getDisabled()
    {
        return _disabled;
    }
    
    public void setDisabled(boolean value)
    {
        _disabled = value;
    }
    
    /**
     * Whether DTLS is offered. The constructor clears it when any supported mode is not Default,
     * and an SCTP stream cannot be built without it.
     */
    private boolean _offerDtls;
    
    public boolean getOfferDtls()
    {
        return _offerDtls;
    }
    
    private void setOfferDtls(boolean value)
    {
        _offerDtls = value;
    }
    
    private boolean _multiplexRtpRtcp;
    
    boolean getMultiplexRtpRtcp()
    {
        return _multiplexRtpRtcp;
    }
    
    private void setMultiplexRtpRtcp(boolean value)
    {
        _multiplexRtpRtcp = value;
    }
    
    private Direction _direction;
    
    Direction getDirection()
    {
        return _direction;
    }
    
    private void setDirection(Direction value)
    {
        _direction = value;
    }
    
    /**
     * Default, Active or Passive. When a fingerprint exists, toSDPMediaDescription writes it as a
     * setup attribute of actpass, active or passive.
     */
    private EncryptionRole _encryptionRole;
    
    public EncryptionRole getEncryptionRole()
    {
        return _encryptionRole;
    }
    
    private void setEncryptionRole(EncryptionRole value)
    {
        _encryptionRole = value;
    }
    
    private RtpMode _rtpMode;
    
    RtpMode getRtpMode()
    {
        return _rtpMode;
    }
    
    private void setRtpMode(RtpMode value)
    {
        _rtpMode = value;
    }
    
    private String _cname;
    
    String getCname()
    {
        return _cname;
    }
    
    void setCname(String value)
    {
        _cname = value;
    }
    
    private Certificate _dtlsCertificate;
    
    Certificate getDtlsCertificate()
    {
        return _dtlsCertificate;
    }
    
    void setDtlsCertificate(Certificate value)
    {
        _dtlsCertificate = value;
    }
    
    String getDtlsLocalFingerprintAlgorithm()
    {
        return __dtlsLocalFingerprintAlgorithm;
    }
    
    private void setDtlsLocalFingerprintAlgorithm(String value)
    {
        __dtlsLocalFingerprintAlgorithm = value;
        updateComponentProps();
    }
    
    String getDtlsLocalFingerprint()
    {
        return __dtlsLocalFingerprint;
    }
    
    private void setDtlsLocalFingerprint(String value)
    {
        __dtlsLocalFingerprint = value;
        updateComponentProps();
    }
    
    String getDtlsRemoteFingerprintAlgorithm()
    {
        return __dtlsRemoteFingerprintAlgorithm;
    }
    
    private void setDtlsRemoteFingerprintAlgorithm(String value)
    {
        __dtlsRemoteFingerprintAlgorithm = value;
        updateComponentProps();
    }
    
    String getDtlsRemoteFingerprint()
    {
        return __dtlsRemoteFingerprint;
    }
    
    private void setDtlsRemoteFingerprint(String value)
    {
        __dtlsRemoteFingerprint = value;
        updateComponentProps();
    }
    
    /**
     * Raw list of EncryptionMode values. A freshly constructed stream always holds at least one,
     * because Default is added when the caller supplies none. DTLS negotiation can append more
     * through processDTLSEncryptionMode.
     */
    private ArrayList __encryptionModes;
    
    public EncryptionMode[] getEncryptionModes()
    {
        // Returns a fresh array on each call, so changing the result does not touch the list.
        return (EncryptionMode[])__encryptionModes.toArray(new EncryptionMode[] {});
    }
    
    /**
     * Removes the mode and every crypto attribute whose suite maps to it. The loop walks the array
     * copy from getCryptoAttributes, so removing from the underlying list does not disturb the
     * iteration. ArrayList.remove drops only the first equal entry of the mode.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.remove(encryptionMode);
        for (SDPCryptoAttribute attribute : getCryptoAttributes())
        {
            if ((encryptionMode == null ? encryptionMode == SDPCryptoSuite.getEncryptionMode(attribute.getCryptoSuite()) : encryptionMode.equals(SDPCryptoSuite.getEncryptionMode(attribute.getCryptoSuite()))))
            {
                __cryptoAttributes.remove(attribute);
            }
        }
    }
    
    /**
     * SDES crypto lines. For parsed streams they come from the SDP; for local streams
     * initializeEncryption(boolean) generates them.
     */
    private ArrayList __cryptoAttributes;
    
    public SDPCryptoAttribute[] getCryptoAttributes()
    {
        return (SDPCryptoAttribute[])__cryptoAttributes.toArray(new SDPCryptoAttribute[] {});
    }
    
    private void setCryptoAttributes(ArrayList value)
    {
        __cryptoAttributes = value;
    }
    
    /**
     * Searched by RTP payload type in getMediaFormatFromPayloadType. The list is empty for SCTP
     * streams.
     */
    private ArrayList __mediaFormats;
    
    public ICEMediaFormat[] getMediaFormats()
    {
        return (ICEMediaFormat[])__mediaFormats.toArray(new ICEMediaFormat[] {});
    }
    
    public void addMediaFormat(ICEMediaFormat value)
    {
        __mediaFormats.add(value);
    }
    
    public boolean removeMediaFormat(ICEMediaFormat value)
    {
        return __mediaFormats.remove(value);
    }
    
    int getSctpPort()
    {
        return __sctpPort;
    }
    
    private void setSctpPort(int value)
    {
        __sctpPort = value;
        updateComponentProps();
    }
    
    long getSctpMaxMessageSize()
    {
        return __sctpMaxMessageSize;
    }
    
    private void setSctpMaxMessageSize(long value)
    {
        __sctpMaxMessageSize = value;
        updateComponentProps();
    }
    
    int getSctpChannelCount()
    {
        return __sctpChannelCount;
    }
    
    private void setSctpChannelCount(int value)
    {
        __sctpChannelCount = value;
        updateComponentProps();
    }
    
    String getSctpProtocol()
    {
        return __sctpProtocol;
    }
    
    private void setSctpProtocol(String value)
    {
        __sctpProtocol = value;
        updateComponentProps();
    }
    
    /**
     * STUN/TURN server list. An empty array makes startHostCandidates skip server discovery
     * entirely.
     */
    private TransportAddress[] _serverAddresses;
    
    TransportAddress[] getServerAddresses()
    {
        return _serverAddresses;
    }
    
    private void setServerAddresses(TransportAddress[] value)
    {
        _serverAddresses = value;
    }
    
    /**
     * Keys under which the allocate and bind args ride on each ICESendRequestArgs as dynamic
     * values, so the success and failure handlers can get them back. Each handler unsets its key
     * once it has read it.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";
    /**
     * TURN credentials saved by discoverCandidates. They are copied into every
     * ICEServerAllocateArgs, including those for host candidates regathered after an allocation
     * mismatch.
     */
    private String[] _turnUsernames;
    private String[] _turnRealms;
    private String[] _turnPasswords;
    /**
     * The process and raise methods invoke these event callbacks without null checks, so each must
     * be assigned before its event can fire.
     */
    private SingleAction _onLocalCandidate;
    
    SingleAction getOnLocalCandidate()
    {
        return _onLocalCandidate;
    }
    
    void setOnLocalCandidate(SingleAction value)
    {
        _onLocalCandidate = value;
    }
    
    private EmptyAction _onRelayFailure;
    
    EmptyAction getOnRelayFailure()
    {
        return _onRelayFailure;
    }
    
    void setOnRelayFailure(EmptyAction value)
    {
        _onRelayFailure = value;
    }
    
    /**
     * RTCP and RTP callbacks receive this stream as their last argument. Before it come the
     * packets, the receiving candidate and the remote address, plus the media format for RTP.
     */
    private Action4 _onRTCPPackets;
    
    Action4 getOnRTCPPackets()
    {
        return _onRTCPPackets;
    }
    
    void setOnRTCPPackets(Action4 value)
    {
        _onRTCPPackets = value;
    }
    
    private Action5 _onRTPPacket;
    
    Action5 getOnRTPPacket()
    {
        return _onRTPPacket;
    }
    
    void setOnRTPPacket(Action5 value)
    {
        _onRTPPacket = value;
    }
    
    private Action3 _onSCTPMessage;
    
    Action3 getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }
    
    void setOnSCTPMessage(Action3 value)
    {
        _onSCTPMessage = value;
    }
    
    private Action3 _onSTUNMessage;
    
    Action3 getOnSTUNMessage()
    {
        return _onSTUNMessage;
    }
    
    void setOnSTUNMessage(Action3 value)
    {
        _onSTUNMessage = value;
    }
    
    private EmptyAction _onDeadStream;
    
    EmptyAction getOnDeadStream()
    {
        return _onDeadStream;
    }
    
    void setOnDeadStream(EmptyAction value)
    {
        _onDeadStream = value;
    }
    
    private SingleAction _onPeerClose;
    
    SingleAction getOnPeerClose()
    {
        return _onPeerClose;
    }
    
    void setOnPeerClose(SingleAction value)
    {
        _onPeerClose = value;
    }
    
    private EmptyAction _onDTLSFinished;
    
    EmptyAction getOnDTLSFinished()
    {
        return _onDTLSFinished;
    }
    
    void setOnDTLSFinished(EmptyAction value)
    {
        _onDTLSFinished = value;
    }
    
    private EmptyAction _onSCTPFinished;
    
    EmptyAction getOnSCTPFinished()
    {
        return _onSCTPFinished;
    }
    
    void setOnSCTPFinished(EmptyAction value)
    {
        _onSCTPFinished = value;
    }
    
    ICEAgentRole getRole()
    {
        return __role;
    }
    
    void setRole(ICEAgentRole value)
    {
        __role = value;
        updateComponentProps();
    }
    
    long getTieBreaker()
    {
        return __tieBreaker;
    }
    
    void setTieBreaker(long value)
    {
        __tieBreaker = value;
        updateComponentProps();
    }
    
    boolean getUseDtls()
    {
        return __useDtls;
    }
    
    private void setUseDtls(boolean value)
    {
        __useDtls = value;
        updateComponentProps();
    }
    
    boolean getDisableKeepAliveThread()
    {
        return __disableKeepAliveThread;
    }
    
    void setDisableKeepAliveThread(boolean value)
    {
        __disableKeepAliveThread = value;
        updateComponentProps();
    }
    
    String getUsername()
    {
        return __username;
    }
    
    void setUsername(String value)
    {
        __username = value;
        updateComponentProps();
    }
    
    String getPassword()
    {
        return __password;
    }
    
    void setPassword(String value)
    {
        __password = value;
        updateComponentProps();
    }
    
    String getPeerUsername()
    {
        return __peerUsername;
    }
    
    void setPeerUsername(String value)
    {
        __peerUsername = value;
        updateComponentProps();
    }
    
    String getPeerPassword()
    {
        return __peerPassword;
    }
    
    void setPeerPassword(String value)
    {
        __peerPassword = value;
        updateComponentProps();
    }
    
    boolean getSuppressPrivateCandidates()
    {
        return __suppressPrivateCandidates;
    }
    
    void setSuppressPrivateCandidates(boolean value)
    {
        __suppressPrivateCandidates = value;
        updateComponentProps();
    }
    
    boolean getSuppressPublicCandidates()
    {
        return __suppressPublicCandidates;
    }
    
    void setSuppressPublicCandidates(boolean value)
    {
        __suppressPublicCandidates = value;
        updateComponentProps();
    }
    
    boolean getSuppressRelayCandidates()
    {
        return __suppressRelayCandidates;
    }
    
    void setSuppressRelayCandidates(boolean value)
    {
        __suppressRelayCandidates = value;
        updateComponentProps();
    }
    
    String getSdpMediaType()
    {
        return __sdpMediaType;
    }
    
    private void setSdpMediaType(String value)
    {
        __sdpMediaType = value;
        updateComponentProps();
    }
    
    int getIndex()
    {
        return __index;
    }
    
    private void setIndex(int value)
    {
        __index = value;
        updateComponentProps();
    }
    
    StreamProtocol getProtocol()
    {
        return __protocol;
    }
    
    private void setProtocol(StreamProtocol value)
    {
        __protocol = value;
        updateComponentProps();
    }
    
    /**
     * When non-null, host sockets are VirtualUdpSocket instances bound through the adapter whose
     * IP address matches the local address, instead of real UdpSocket instances.
     */
    private VirtualAdapter[] _virtualAdapters;
    
    VirtualAdapter[] getVirtualAdapters()
    {
        return _virtualAdapters;
    }
    
    void setVirtualAdapters(VirtualAdapter[] value)
    {
        _virtualAdapters = value;
    }
    
    /**
     * Validates the required arguments, decides whether DTLS can be offered, copies the settings
     * and builds the components. Example: offerDtls true with modes {Default, Aes128Weak} ends
     * with offerDtls false, and an SCTP stream built with those modes throws.
     */
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, StreamProtocol protocol, RtpMode rtpMode, Direction direction, EncryptionMode[] supportedEncryptionModes, EncryptionRole role, boolean offerDtls, boolean multiplexRtpRtcp, String sctpProtocol, int sctpChannelCount, int sctpPort, long sctpMaxMessageSize, int index)
    {
        // The lists are created first because later steps read them. The setters below also call
        // updateComponentProps while components are still null, so that component update does
        // nothing until the final call.
        __encryptionModes = new ArrayList();
        __cryptoAttributes = new ArrayList();
        __mediaFormats = new ArrayList();
        
        try
        {
            if (serverAddresses == null) { throw new Exception("serverAddresses cannot be null."); }
            
            if (mediaFormats == null)
            {
                throw new Exception("mediaFormats cannot be null.");
            }
            
            if (sdpMediaType == null)
            {
                throw new Exception("sdpMediaType cannot be null.");
            }
                
            // DTLS stays offered only if every supported mode is Default; a single other mode,
            // such as NullWeak, turns it off. An empty array leaves it on.
            if (offerDtls)
            {
                for (EncryptionMode encryptionMode : supportedEncryptionModes)
                {
                    if ((encryptionMode == null ? encryptionMode != EncryptionMode.Default : !encryptionMode.equals(EncryptionMode.Default)))
                    {
                        offerDtls = false;
                    }
                }
            }
            
            setServerAddresses(serverAddresses);
            setSdpMediaType(sdpMediaType);
            setIndex(index);
            setRtpMode(rtpMode);
            setDirection(direction);
            setProtocol(protocol);
            // SCTP runs over DTLS here, so an SCTP stream whose DTLS offer was cleared above is
            // rejected.
            if ((protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)))
            {
                if (!offerDtls)
                {
                    throw new Exception("SCTP streams require DTLS.");
                }
            }
            ArrayListExtensions.addRange(__encryptionModes, supportedEncryptionModes);
            ArrayListExtensions.addRange(__mediaFormats, mediaFormats);
            setEncryptionRole(role);
            setOfferDtls(offerDtls);
            setMultiplexRtpRtcp(multiplexRtpRtcp);
            setSctpProtocol(sctpProtocol);
            setSctpChannelCount(sctpChannelCount);
            setSctpPort(sctpPort);
            setSctpMaxMessageSize(sctpMaxMessageSize);
            
            // When no mode was supplied, Default is assumed, so a new stream never starts with an
            // empty mode list.
            if (ArrayListExtensions.getCount(__encryptionModes) == 0) { __encryptionModes.add(EncryptionMode.Default); }
            
            StreamProtocol __protocol = getProtocol();
            // One component carries everything when RTCP is multiplexed or the stream is SCTP.
            // Otherwise component 2 carries RTCP on its own socket.
            if (getMultiplexRtpRtcp() || (__protocol == null ? __protocol == StreamProtocol.Sctp : __protocol.equals(StreamProtocol.Sctp)))
            {
                setComponents(new ICEComponent[] {new ICEComponent(1)});
            }
            else
            {
                setComponents(new ICEComponent[] {new ICEComponent(1), new ICEComponent(2)});
            }
            
            // The components exist only from this point, so this pushes every setting made above
            // to them at once.
            updateComponentProps();
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Builds a stream from one SDP media section. Session-level attributes are read first and
     * media-level ones second, so for fingerprint, ufrag, pwd, setup and direction the media level
     * wins. Crypto attributes from both levels are collected together.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message, TransportAddress[] serverAddresses, int index)
    {
        ArrayList rtpMaps = new ArrayList();
        ArrayList cryptoAttributes = new ArrayList();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;
        SDPRtcpMuxAttribute rtcpMuxAttribute = null;
        SDPSctpPortAttribute sctpPortAttribute = null;
        SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;
        // Direction defaults to send-receive when neither level carries a direction attribute.
        Direction direction = Direction.SendReceive;

        for (SDPAttribute attribute : message.getSessionAttributes())
        {
            if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute)
            {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute)
            {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute)
            {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute)
            {
                direction = Direction.Inactive;
            }
        }
        
        for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
        {
            if (attribute instanceof SDPRtpMapAttribute)
            {
                rtpMaps.add((SDPRtpMapAttribute)attribute);
            }
            else if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPRtcpMuxAttribute)
            {
                rtcpMuxAttribute = (SDPRtcpMuxAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute)
            {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute)
            {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute)
            {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute)
            {
                direction = Direction.Inactive;
            }
            else if (attribute instanceof SDPSctpPortAttribute)
            {
                sctpPortAttribute = (SDPSctpPortAttribute)attribute;
            }
            else if (attribute instanceof SDPSctpMaxMessageSizeAttribute)
            {
                sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)attribute;
            }
        }
        
        StreamProtocol protocol;
        // The value icelink is kept unless the section is SCTP, where the m-line's format field
        // replaces it.
        String sctpProtocol = "icelink";
        // Any transport protocol containing SCTP makes this an SCTP stream; everything else is
        // treated as RTP.
        if (StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0)
        {
            protocol = StreamProtocol.Sctp;
        }
        else
        {
            protocol = StreamProtocol.Rtp;
        }
        
        ICEMediaFormat[] mediaFormats;
        
        if ((protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)))
        {
            mediaFormats = new ICEMediaFormat[] {};
            sctpProtocol = mediaDescription.getMedia().getFormatDescription();
        }
        else
        {
            // One media format per rtpmap attribute, in attribute order. Payload types on the
            // m-line that have no rtpmap get no format.
            mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMaps)];
            
            for (int i = 0; i < ArrayListExtensions.getCount(rtpMaps); i++)
            {
                SDPRtpMapAttribute rtpMap = (SDPRtpMapAttribute)ArrayListExtensions.getItem(rtpMaps).get(i);
                mediaFormats[i] = new ICEMediaFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters());
            }
        }
        
        ArrayList encryptionModes = new ArrayList();
        
        // A fingerprint at either level means the sender offers DTLS.
        boolean offerDtls = (fingerprintAttribute != null);
        
        // Each suite maps to a mode: the getAESCM128HMACSHA180 suite to Default,
        // getAESCM128HMACSHA132 to Aes128Weak, getNULLHMACSHA180 to NullStrong and
        // getNULLHMACSHA132 to NullWeak. Unknown suites add nothing.
        for (SDPCryptoAttribute attribute : (ArrayList<SDPCryptoAttribute>)cryptoAttributes)
        {
            String cryptoSuite = attribute.getCryptoSuite();
            if ((cryptoSuite == null ? cryptoSuite == SDPCryptoSuite.getAESCM128HMACSHA180() : cryptoSuite.equals(SDPCryptoSuite.getAESCM128HMACSHA180())))
            {
                encryptionModes.add(EncryptionMode.Default);
            }
            else if ((attribute.getCryptoSuite() == null ? attribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA132() : attribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA132())))
            {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            }
            else if ((attribute.getCryptoSuite() == null ? attribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA180() : attribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA180())))
            {
                encryptionModes.add(EncryptionMode.NullStrong);
            }
            else if ((attribute.getCryptoSuite() == null ? attribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA132() : attribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA132())))
            {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }
        
        // With no usable crypto lines and no fingerprint, the stream is unencrypted, so Null is
        // listed. With a fingerprint the list stays empty and the constructor fills in Default.
        if (ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls)
        {
            encryptionModes.add(EncryptionMode.Null);
        }
        
        // A setup of active or passive fixes the DTLS role. An actpass value or a missing
        // attribute leaves Default.
        EncryptionRole encryptionRole = EncryptionRole.Default;
        if (setupAttribute != null)
        {
            if ((setupAttribute.getSetup() == null ? setupAttribute.getSetup() == SDPSetup.getActive() : setupAttribute.getSetup().equals(SDPSetup.getActive())))
            {
                encryptionRole = EncryptionRole.Active;
            }
            else if ((setupAttribute.getSetup() == null ? setupAttribute.getSetup() == SDPSetup.getPassive() : setupAttribute.getSetup().equals(SDPSetup.getPassive())))
            {
                encryptionRole = EncryptionRole.Passive;
            }
        }
        
        // Defaults used when the section lacks the matching attributes: extended RTP mode, no RTCP
        // mux, SCTP port 5000 and a 65536-byte maximum message.
        RtpMode rtpMode = RtpMode.Extended;
        boolean multiplexRtpRtcp = false;
        int sctpPort = 5000;
        long sctpMaxMessageSize = 65536;
        if (!(protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)))
        {
            multiplexRtpRtcp = (rtcpMuxAttribute != null);
            
            // SDPRtpAvpMedia derives the RTP mode from the transport protocol string of the
            // m-line.
            rtpMode = SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
        }
        else
        {
            if (sctpPortAttribute != null)
            {
                sctpPort = sctpPortAttribute.getPort();
            }
            
            if (sctpMaxMessageSizeAttribute != null)
            {
                sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
                
                multiplexRtpRtcp = false;
            }
        }
        
        // Parsed streams always get an SCTP channel count of 65535.
        ICEMediaStream mediaStream = new ICEMediaStream(serverAddresses, mediaFormats, mediaDescription.getMedia().getMediaType(), protocol, rtpMode, direction, (EncryptionMode[])encryptionModes.toArray(new EncryptionMode[] {}), encryptionRole, offerDtls, multiplexRtpRtcp, sctpProtocol, 65535, sctpPort, sctpMaxMessageSize, index);
        
        // The parsed crypto attributes replace the empty list, keeping the remote keys and salts
        // that initializeEncryption later pairs with the local ones.
        mediaStream.setCryptoAttributes(cryptoAttributes);
        
        // The section's fingerprint goes into this stream's local fingerprint fields, so
        // getFingerprintAttribute on it returns the same values.
        if (fingerprintAttribute != null)
        {
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }
            
        // Port 0 marks a rejected section. An SCTP section without an sctp-port attribute is also
        // disabled, even though sctpPort fell back to 5000.
        if (mediaDescription.getMedia().getTransportPort() == 0 || ((protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)) && sctpPortAttribute == null))
        {
            mediaStream.setDisabled(true);
        }
        
        // ICE credentials are copied only when present. Otherwise they stay null, and initialize
        // on the local stream then leaves its peer credentials unchanged.
        if (iceUfragAttribute != null)
        {
            mediaStream.setUsername(iceUfragAttribute.getUfrag());
        }
        if (icePasswordAttribute != null)
        {
            mediaStream.setPassword(icePasswordAttribute.getPassword());
        }
        
        return mediaStream;
    }
    
    /**
     * Each stream's index is its position in the array, starting at 0, and its components receive
     * that index as their media stream index.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage message, TransportAddress[] serverAddresses)
    {
        ArrayList results = new ArrayList();
        
        int i = 0;
        for (SDPMediaDescription mediaDescription : mediaDescriptions)
        {
            results.add(ICEMediaStream.fromSDPMediaDescription(mediaDescription, message, serverAddresses, i));
            i++;
        }
        
        return (ICEMediaStream[])results.toArray(new ICEMediaStream[] {});
    }
    
    /**
     * Binds host sockets on every local address, ranks them, then starts listening and server
     * discovery. An address whose sockets cannot be bound is logged and skipped, and gathering
     * continues with the others. Local preferences are assigned across all addresses together, so
     * no two host candidates of the stream share one.
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, String[] turnUsernames, String[] turnRealms, String[] turnPasswords)
    {
        // Saved before gathering because the allocate args built later in startHostCandidates read
        // them.
        _turnUsernames = turnUsernames;
        _turnRealms = turnRealms;
        _turnPasswords = turnPasswords;
        
        ArrayList allUdpHostCandidates = new ArrayList();
        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                ArrayListExtensions.addRange(allUdpHostCandidates, gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                Log.warn(StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }
        
        ICEUdpHostCandidate[] udpHostCandidates = (ICEUdpHostCandidate[])allUdpHostCandidates.toArray(new ICEUdpHostCandidate[] {});
        
        // Preferences are assigned before any candidate is added to a component or announced.
        assignLocalPreferencesToHostCandidates(udpHostCandidates);
        startHostCandidates(udpHostCandidates);
    }
    
    /**
     * Success hook for a TURN allocation. The reflexive and relayed candidates are each added and
     * announced only if no candidate with the same redundancy key is already on the host
     * candidate's component. The reflexive check runs first, so a relayed candidate whose key
     * equals the one just added is dropped.
     */
    final void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs successArgs)
    {
        ICEComponent component = fetchComponentById(successArgs.getHostCandidate().getComponentId());
        if (!isRedundant(successArgs.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(successArgs.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(successArgs.getServerReflexiveCandidate());
        }
        if (!isRedundant(successArgs.getRelayedCandidate(), component))
        {
            component.addCandidate(successArgs.getRelayedCandidate(), getRole());
            raiseLocalCandidate(successArgs.getRelayedCandidate());
        }
    }
    
    /**
     * Handles the reflexive candidate only, in the same way as the allocate hook. Whichever of
     * bind or allocate first reports a given redundancy key is the one that is kept.
     */
    final void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs successArgs)
    {
        ICEComponent component = fetchComponentById(successArgs.getHostCandidate().getComponentId());
        if (!isRedundant(successArgs.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(successArgs.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(successArgs.getServerReflexiveCandidate());
        }
    }
    
    /**
     * Linear scan over the component's candidates that compares redundancy keys with equals; two
     * null keys count as equal.
     */
    private boolean isRedundant(ICECandidate candidate, ICEComponent component)
    {
        boolean redundant = false;
        for (ICECandidate existingCandidate : component.getCandidates())
        {
            if ((existingCandidate.getRedundancyKey() == null ? existingCandidate.getRedundancyKey() == candidate.getRedundancyKey() : existingCandidate.getRedundancyKey().equals(candidate.getRedundancyKey())))
            {
                redundant = true;
                break;
            }
        }
        return redundant;
    }
    
    private ICEComponent getRtpComponent()
    {
        // Component 1 carries RTP in both layouts.
        return getComponents()[0];
    }
    
    private ICEComponent getRtcpComponent()
    {
        // With a single multiplexed component, RTCP shares component 1 with RTP.
        return (ArrayExtensions.getLength(getComponents()) == 1 ? getComponents()[0] : getComponents()[1]);
    }
    
    private ICEComponent getSctpComponent()
    {
        // SCTP streams always have only component 1.
        return getComponents()[0];
    }
    
    /**
     * Scales adapter speeds linearly onto 0..65535, then moves duplicates apart. Example: speeds
     * 100 and 1000 give a range of 900 and a multiplier of about 72.8, so the fast adapter gets
     * 65535 and the slow one 0. When all speeds match, the range is 0 and every candidate starts
     * at 65535; collisions push them to 65534, 65533 and so on.
     */
    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] udpHostCandidates)
    {
        int maxLocalPreference = 65535;
        long[] adapterSpeeds = new long[ArrayExtensions.getLength(udpHostCandidates)];
        // A value of -1 marks min and max as unset until the first candidate. An empty array
        // leaves both at -1, and the later loop does nothing.
        long minSpeed = -1;
        long maxSpeed = -1;
        int i = 0;
        for (; i < ArrayExtensions.getLength(udpHostCandidates); i++)
        {
            long speed = udpHostCandidates[i].getAdapterSpeed();
            adapterSpeeds[i] = speed;
            if (minSpeed == -1 || speed < minSpeed) { minSpeed = speed; }
            if (maxSpeed == -1 || speed > maxSpeed) { maxSpeed = speed; }
        }
        
        long range = maxSpeed - minSpeed;
        double multiplier = 0;
        if (range > 0)
        {
            multiplier = ((double)maxLocalPreference / (double)range);
        }
        
        HashMap assignedLocalPreferences = new HashMap();
        
        for (ICEUdpHostCandidate udpHostCandidate : udpHostCandidates)
        {
            long adjustedSpeed = udpHostCandidate.getAdapterSpeed() - minSpeed;
            if (multiplier == 0)
            {
                udpHostCandidate.setLocalPreference(maxLocalPreference);
            }
            else
            {
                // The cast truncates toward zero, so only the fastest adapter is certain to reach
                // 65535.
                udpHostCandidate.setLocalPreference((int)((double)adjustedSpeed * multiplier));
            }
            
            // Move away from preferences already taken, counting up once zero is reached.
            boolean subtract = true;
            while (assignedLocalPreferences.containsKey(IntegerExtensions.toString(udpHostCandidate.getLocalPreference())))
            {
                // Once zero is hit, the direction flips for the rest of the search. Example: a
                // candidate starting at 2 with 2, 1 and 0 taken goes 1, 0, then 1, 2 and ends at
                // 3.
                if (udpHostCandidate.getLocalPreference() == 0) { subtract = false; }
                
                int newLocalPreference = (subtract ? udpHostCandidate.getLocalPreference() - 1 : udpHostCandidate.getLocalPreference() + 1);
                
                udpHostCandidate.setLocalPreference(newLocalPreference);
            }
            
            // Preferences are stored as decimal string keys; only the map's keys are consulted.
            HashMapExtensions.getItem(assignedLocalPreferences).put(IntegerExtensions.toString(udpHostCandidate.getLocalPreference()), new Object());
        }
    }
    
    /**
     * Keeps drawing random even ports until one binds, plus its odd neighbour for non-multiplexed
     * RTP. It returns one candidate for component 1, or two for components 1 and 2. Example: with
     * portMin 10000 and portMax 10010 the halves are 5000 and 5005, so the give-up count below is
     * 5005 - 5000 + 1 = 6, the number of even ports from 10000 to 10010.
     */
    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress)
    {
        try
        {
            ArrayList candidates = new ArrayList();
            
            // Starts true so the loop runs at least once. It turns false only after every socket
            // this stream needs has bound.
            boolean socketFailed = true;
            ArrayList knownFailedPorts = new ArrayList();
            // A null address type gives false, so the UdpSocket is created for IPv6 only when the
            // local address is known to be IPv6.
            boolean isIPv6 = (LocalNetwork.getAddressType(localAddress.getIPAddress()) == null ? false : LocalNetwork.getAddressType(localAddress.getIPAddress()).equals(AddressType.IPv6));
            
            do
            {
                UdpSocket udpSocket1;
                UdpSocket udpSocket2;
                VirtualUdpSocket virtualSocket1;
                VirtualUdpSocket virtualSocket2;
                int port = (LockedRandomizer.next((_portMin / 2), (_portMax / 2) + 1) * 2);
                // A port that already failed is skipped without binding. socketFailed is still
                // true at this point, so the loop draws again.
                if (!knownFailedPorts.contains(IntegerExtensions.toString(port)))
                {
                    Holder udpHolder1 = new Holder(null);
                    Holder virtualHolder1 = new Holder(null);
                    // The holder carries the failure result out of createSocket, starting from the
                    // current value.
                    BooleanHolder failedHolder1 = new BooleanHolder(socketFailed);
                    createSocket(isIPv6, localAddress.getIPAddress(), port, udpHolder1, virtualHolder1, failedHolder1);
                    udpSocket1 = (UdpSocket)udpHolder1.getValue();
                    virtualSocket1 = (VirtualUdpSocket)virtualHolder1.getValue();
                    socketFailed = failedHolder1.getValue();
                    
                    if (socketFailed)
                    {
                        knownFailedPorts.add(IntegerExtensions.toString(port));
                    }
                    else
                    {
                        StreamProtocol __protocol = getProtocol();
                        // Multiplexed RTP and SCTP need a single socket, and the candidate takes
                        // component 1's id, media type and stream index.
                        if (getMultiplexRtpRtcp() || (__protocol == null ? __protocol == StreamProtocol.Sctp : __protocol.equals(StreamProtocol.Sctp)))
                        {
                            candidates.add(new ICEUdpHostCandidate(udpSocket1, virtualSocket1, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                        }
                        else
                        {
                            Holder udpHolder2 = new Holder(null);
                            Holder virtualHolder2 = new Holder(null);
                            BooleanHolder failedHolder2 = new BooleanHolder(socketFailed);
                            // RTCP takes the port right after the RTP port, so a pair such as
                            // 10000 and 10001 is bound together.
                            createSocket(isIPv6, localAddress.getIPAddress(), port + 1, udpHolder2, virtualHolder2, failedHolder2);
                            udpSocket2 = (UdpSocket)udpHolder2.getValue();
                            virtualSocket2 = (VirtualUdpSocket)virtualHolder2.getValue();
                            socketFailed = failedHolder2.getValue();
                            
                            if (socketFailed)
                            {
                                // When the RTCP port fails, the RTP socket is closed before the
                                // next draw, so it is not left open.
                                if (udpSocket1 != null) { udpSocket1.close(); }
                                if (virtualSocket1 != null) { virtualSocket1.close(); }
                            }
                            else
                            {
                                candidates.add(new ICEUdpHostCandidate(udpSocket1, virtualSocket1, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                                candidates.add(new ICEUdpHostCandidate(udpSocket2, virtualSocket2, getComponents()[1].getId(), getComponents()[1].getSdpMediaType(), getComponents()[1].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                            }
                        }
                    }
                }
                
                // Gives up once the number of distinct failed ports equals the number of even
                // ports that can be drawn from the range.
                // Without this the loop never ends when nothing in the range can be bound. Only
                // ports that failed on the first socket are recorded here.
                if (ArrayListExtensions.getCount(knownFailedPorts) == (_portMax / 2) - (_portMin / 2) + 1) { throw new Exception("All ports are in use."); }
            }
            while (socketFailed);
            
            return (ICEUdpHostCandidate[])candidates.toArray(new ICEUdpHostCandidate[] {});
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Creates and binds either a VirtualUdpSocket or a real UdpSocket, filling only the matching
     * holder and setting the other to null. On the real path a bind exception only marks failure,
     * so the caller can try another port. On the virtual path a missing adapter or a bind error
     * propagates out of the method.
     */
    private void createSocket(boolean isIPv6, String localAddress, int port, Holder udpHolder, Holder virtualHolder, BooleanHolder socketFailed)
    {
        try
        {
            if (getVirtualAdapters() != null)
            {
                udpHolder.setValue(null);
                
                VirtualAdapter virtualAdapter = null;
                for (VirtualAdapter va : getVirtualAdapters())
                {
                    if ((va.getIPAddress() == null ? va.getIPAddress() == localAddress : va.getIPAddress().equals(localAddress)))
                    {
                        virtualAdapter = va;
                        break;
                    }
                }
                if (virtualAdapter == null) { throw new Exception("Could not find matching virtual adapter."); }
                    
                socketFailed.setValue(false);
                virtualHolder.setValue(new VirtualUdpSocket(virtualAdapter));
                ((VirtualUdpSocket)virtualHolder.getValue()).bind(localAddress, port);
            }
            else
            {
                virtualHolder.setValue(null);
                
                // The queue limit from _maxQueuedPackets is applied before binding.
                udpHolder.setValue(new UdpSocket(isIPv6));
                ((UdpSocket)udpHolder.getValue()).setMaxQueuedPackets(_maxQueuedPackets);
                
                try
                {
                    ((UdpSocket)udpHolder.getValue()).bind(localAddress, port, socketFailed);
                }
                catch (Exception ex)
                {
                    socketFailed.setValue(true);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Works in three passes. First, all candidates are added to their components, because
     * raiseLocalCandidate announces only candidates the component kept. Second, each is announced.
     * Third, each starts listening and, when servers exist, sends a STUN bind and a TURN allocate
     * from its socket.
     */
    private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates)
    {
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            fetchComponentById(hostCandidate.getComponentId()).addCandidate(hostCandidate, getRole());
        }
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            hostCandidate.getMessageBroker().startListening();
            if (ArrayExtensions.getLength(getServerAddresses()) > 0)
            {
                // The success callbacks route back into discoverCandidatesServerBindSuccess and
                // discoverCandidatesServerAllocateSuccess, which add the new candidates to the
                // component.
                ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, getServerAddresses());
                serverBindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>() { public void invoke(ICEServerBindSuccessArgs a) { discoverCandidatesServerBindSuccess(a); } });
                serverBind(serverBindArgs);
                
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, getServerAddresses(), _turnUsernames, _turnRealms, _turnPasswords);
                serverAllocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>() { public void invoke(ICEServerAllocateSuccessArgs a) { discoverCandidatesServerAllocateSuccess(a); } });
                serverAllocate(serverAllocateArgs);
            }
        }
    }
    
    /**
     * Handles a failed STUN bind. Exhausted attempts or an unhandled error move on to the next
     * server address; failure and completion are raised only when none remains. A stale nonce
     * retries at the same attempt count with the error's nonce, a try-alternate error swaps in the
     * alternate server at the current index, and a server error retries with the attempt count
     * plus one.
     */
    final void serverBindFailure(ICESendRequestFailureArgs failureArgs)
    {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)failureArgs.getDynamicValue(_serverBindArgsKey);
        failureArgs.unsetDynamicValue(_serverBindArgsKey);
        
        // After setCompleted the failure is dropped, with no retry and no events.
        if (!getCompleted())
        {
            // Attempts count from 0, and serverBind sets the limit to 7.
            if (failureArgs.getAttempt() >= failureArgs.getMaxAttempts())
            {
                String message = StringExtensions.format("STUN bind request to {0} from {1} failed after several attempts. {2}", serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), failureArgs.getException().getMessage());
                Log.warn(message);
                
                if (!serverBindNext(serverBindArgs))
                {
                    raiseServerBindFailure(serverBindArgs, new Exception(message, failureArgs.getException()));
                    raiseServerBindComplete(serverBindArgs);
                }
            }
            else
            {
                // By default the retry reuses the nonce sent with the failed request.
                String nonce = null;
                
                STUNNonceAttribute nonceAttribute = failureArgs.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }
                
                // Only these three errors retry against the same server; any other error moves
                // straight to the next address.
                boolean staleNonce = (failureArgs.getException() instanceof STUNStaleNonceException);
                boolean tryAlternate = (failureArgs.getException() instanceof STUNTryAlternateException);
                boolean serverError = (failureArgs.getException() instanceof STUNServerErrorException);
                
                if (staleNonce || tryAlternate || serverError)
                {
                    int attempt = failureArgs.getAttempt();
                    
                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)failureArgs.getException();
                        nonce = staleNonceException.getNonce().getValue();
                    }
                    else if (tryAlternate)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)failureArgs.getException();
                        // The alternate replaces the entry in the args' address array, so later
                        // getServerAddress calls target the alternate.
                        serverBindArgs.getServerAddresses()[serverBindArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else
                    {
                        attempt += 1;
                    }
                
                    // Ensure we don't retry too fast.
                    ManagedThread.sleep(20);
                    
                    serverBind(serverBindArgs, attempt, nonce);
                }
                else
                {
                    String message = StringExtensions.format("STUN bind request to {0} from {1} failed: {2}", serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), failureArgs.getException().getMessage());
                    Log.error(message);
                    
                    if (!serverBindNext(serverBindArgs))
                    {
                        raiseServerBindFailure(serverBindArgs, new Exception(message, failureArgs.getException()));
                        raiseServerBindComplete(serverBindArgs);
                    }
                }
            }
        }
    }
    
    /**
     * Advances to the next server address and starts over at attempt 0 with no nonce. Returns
     * false without sending when the index passes the end; for example, index 1 in a two-address
     * array becomes 2 and stops.
     */
    private boolean serverBindNext(ICEServerBindArgs serverBindArgs)
    {
        int index = serverBindArgs.getIndex() + 1;
        if (index >= ArrayExtensions.getLength(serverBindArgs.getServerAddresses())) { return false; }
        serverBindArgs.setIndex(index);
        serverBind(serverBindArgs);
        return true;
    }
    
    /**
     * Entry point for a fresh bind: attempt 0, no nonce, and nothing is sent once the stream is
     * completed.
     */
    private void serverBind(ICEServerBindArgs serverBindArgs)
    {
        if (!getCompleted())
        {
            serverBind(serverBindArgs, 0, null);
        }
    }
    
    /**
     * Builds a binding request, attaches the nonce when one is known, and sends it through the
     * host candidate's message broker with a limit of 7 attempts. The bind args travel with the
     * request under _serverBindArgsKey.
     */
    private void serverBind(ICEServerBindArgs serverBindArgs, int attempt, String nonce)
    {
        STUNBindingRequest bindingRequest = new STUNBindingRequest();
        if (!StringExtensions.isNullOrEmpty(nonce))
        {
            bindingRequest.setNonce(new STUNNonceAttribute(nonce));
        }
        
        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(bindingRequest, serverBindArgs.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setOnSuccess(new ICESendRequestSuccessHandler() { public void handle(ICESendRequestSuccessArgs a) { serverBindSuccess(a); } });
        sendRequestArgs.setOnFailure(new ICESendRequestFailureHandler() { public void handle(ICESendRequestFailureArgs a) { serverBindFailure(a); } });
        sendRequestArgs.setDynamicValue(_serverBindArgsKey, serverBindArgs);
        serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }
    
    /**
     * Entry point for a fresh allocation, skipped once the stream is completed.
     */
    private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs)
    {
        if (!getCompleted())
        {
            // The realm starts from the args, so a realm known in advance goes out with the first
            // request.
            serverAllocate(serverAllocateArgs, 0, null, serverAllocateArgs.getRealm());
        }
    }
    
    /**
     * With neither a username nor a password there is no TURN account for this server, so no
     * request is sent and the next address is tried. If no address remains, nothing more happens
     * for this candidate, and neither a failure nor a complete event is raised.
     */
    private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs, int attempt, String nonce, String realm)
    {
        if (StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) && StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword()))
        {
            serverAllocateNext(serverAllocateArgs);
        }
        else
        {
            STUNAllocateRequest allocateRequest = new STUNAllocateRequest();
            allocateRequest.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
            // Asks for a UDP relay without reserving an even port.
            allocateRequest.setEvenPort(new STUNEvenPortAttribute(false));
            allocateRequest.setUsername(new STUNUsernameAttribute(serverAllocateArgs.getUsername()));
            
            boolean realmSet = false;
            boolean nonceSet = false;
            
            if (!StringExtensions.isNullOrEmpty(realm))
            {
                allocateRequest.setRealm(new STUNRealmAttribute(realm));
                realmSet = true;
            }
            if (!StringExtensions.isNullOrEmpty(nonce))
            {
                allocateRequest.setNonce(new STUNNonceAttribute(nonce));
                nonceSet = true;
            }
            
            // Message integrity uses the long-term key built from username, realm and password,
            // and is added only once both realm and nonce are known. A first request without them
            // goes unsigned; the realm and nonce from an unauthorized reply let the retry carry
            // integrity.
            if (realmSet && nonceSet)
            {
                allocateRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(serverAllocateArgs.getUsername(), realm, serverAllocateArgs.getPassword())));
            }
            
            ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(allocateRequest, serverAllocateArgs.getServerAddress());
            sendRequestArgs.setAttempt(attempt);
            sendRequestArgs.setMaxAttempts(7);
            sendRequestArgs.setOnSuccess(new ICESendRequestSuccessHandler() { public void handle(ICESendRequestSuccessArgs a) { serverAllocateSuccess(a); } });
            sendRequestArgs.setOnFailure(new ICESendRequestFailureHandler() { public void handle(ICESendRequestFailureArgs a) { serverAllocateFailure(a); } });
            sendRequestArgs.setDynamicValue(_serverAllocateArgsKey, serverAllocateArgs);
            serverAllocateArgs.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
        }
    }
    
    /**
     * Handles a failed TURN allocate in the same way as serverBindFailure, with three differences.
     * Unauthorized errors are retried too, the realm is carried over along with the nonce, and
     * every retried case adds one to the attempt count.
     */
    final void serverAllocateFailure(ICESendRequestFailureArgs failureArgs)
    {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)failureArgs.getDynamicValue(_serverAllocateArgsKey);
        failureArgs.unsetDynamicValue(_serverAllocateArgsKey);
        
        if (!getCompleted())
        {
            if (failureArgs.getAttempt() >= failureArgs.getMaxAttempts())
            {
                String message = StringExtensions.format("TURN allocate request to {0} from {1} failed after several attempts. {2}", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), failureArgs.getException().getMessage());
                Log.warn(message);
                
                if (!serverAllocateNext(serverAllocateArgs))
                {
                    raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, failureArgs.getException()));
                    raiseServerAllocateComplete(serverAllocateArgs);
                }
            }
            else
            {
                String nonce = null;
                
                STUNNonceAttribute nonceAttribute = failureArgs.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }
                String realm = null;
                
                STUNRealmAttribute realmAttribute = failureArgs.getRequest().getRealm();
                if (realmAttribute != null)
                {
                    realm = realmAttribute.getValue();
                }
                
                boolean staleNonce = (failureArgs.getException() instanceof STUNStaleNonceException);
                boolean tryAlternate = (failureArgs.getException() instanceof STUNTryAlternateException);
                boolean serverError = (failureArgs.getException() instanceof STUNServerErrorException);
                boolean unauthorized = (failureArgs.getException() instanceof STUNUnauthorizedException);
                
                if (staleNonce || tryAlternate || serverError || unauthorized)
                {
                    int attempt = failureArgs.getAttempt();
                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)failureArgs.getException();
                        if (staleNonceException.getNonce() != null) { nonce = staleNonceException.getNonce().getValue(); }
                        if (staleNonceException.getRealm() != null) { realm = staleNonceException.getRealm().getValue(); }
                    }
                    else if (tryAlternate)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)failureArgs.getException();
                        serverAllocateArgs.getServerAddresses()[serverAllocateArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else if (unauthorized)
                    {
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)failureArgs.getException();
                        if (unauthorizedException.getNonce() != null) { nonce = unauthorizedException.getNonce().getValue(); }
                        if (unauthorizedException.getRealm() != null) { realm = unauthorizedException.getRealm().getValue(); }
                    }
                    
                    // All four retryable cases count toward the 7-attempt limit, so repeated
                    // unauthorized replies end once the limit is reached.
                    attempt += 1;
                    
                    // Ensure we don't retry too fast.
                    ManagedThread.sleep(20);
                    
                    serverAllocate(serverAllocateArgs, attempt, nonce, realm);
                }
                else if (failureArgs.getException() instanceof STUNAllocationMismatchException && (getMultiplexRtpRtcp() || (getProtocol() == null ? getProtocol() == StreamProtocol.Sctp : getProtocol().equals(StreamProtocol.Sctp))))
                {
                    // Gather a new host candidate to replace the one that hit the allocation mismatch.
                    ICEUdpHostCandidate oldHostCandidate = serverAllocateArgs.getHostCandidate();
                    ICEUdpHostCandidate[] newHostCandidates = gatherHostCandidates(new ICELocalAddress(oldHostCandidate.getIPAddress(), oldHostCandidate.getMask(), oldHostCandidate.getAdapterSpeed()));
                    
                    String message = StringExtensions.format("TURN allocate request to {0} from {1} failed: Allocation mismatch detected.", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress());
                    // A single-component stream should yield exactly one new candidate; otherwise
                    // only the error is logged.
                    if (ArrayExtensions.getLength(newHostCandidates) != 1)
                    {
                        Log.error(message);
                    }
                    else
                    {
                        Log.infoFormat("{0} Trying again with a new host candidate...", new String[] {message});
                        
                        // The replacement keeps the old local preference. startHostCandidates then
                        // adds it, announces it and starts server discovery for it.
                        newHostCandidates[0].setLocalPreference(oldHostCandidate.getLocalPreference());
                        startHostCandidates(newHostCandidates);
                    }
                    
                    // The old candidate's args still move to the next server, and failure is
                    // raised only when no server is left.
                    if (!serverAllocateNext(serverAllocateArgs))
                    {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }
                else
                {
                    // Mismatches on two-component RTP streams are not regathered. They get an
                    // extra warning and are then handled like any other failure.
                    if (failureArgs.getException() instanceof STUNAllocationMismatchException && Log.getIsWarnEnabled())
                    {
                        Log.warnFormat("Allocation mismatch originating from {0} for {1} stream. {2}", new String[] {serverAllocateArgs.getHostCandidate().toString(), getSdpMediaType(), failureArgs.getException().getMessage()});
                    }
                    
                    String message = StringExtensions.format("TURN allocate request to {0} from {1} failed: {2}", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), failureArgs.getException().getMessage());
                    Log.error(message);
                    
                    if (!serverAllocateNext(serverAllocateArgs))
                    {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, failureArgs.getException()));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }
            }
        }
    }
    
    /**
     * Works like serverBindNext: advances the index, restarts at attempt 0, and returns false once
     * past the last address.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs)
    {
        int index = serverAllocateArgs.getIndex() + 1;
        if (index >= ArrayExtensions.getLength(serverAllocateArgs.getServerAddresses())) { return false; }
        serverAllocateArgs.setIndex(index);
        serverAllocate(serverAllocateArgs);
        return true;
    }
    
    /**
     * A response from an address other than the targeted server is rejected, and the next server
     * is tried. Otherwise it builds a reflexive candidate from the XOR-mapped address and a
     * relayed candidate from the XOR-relayed address. The relayed candidate carries the lifetime,
     * the credentials, the realm from the request (or the args' realm) and the request's nonce (or
     * an empty string).
     */
    final void serverAllocateSuccess(ICESendRequestSuccessArgs successArgs)
    {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)successArgs.getDynamicValue(_serverAllocateArgsKey);
        successArgs.unsetDynamicValue(_serverAllocateArgsKey);
        
        // Discarded packets are only logged, and the allocation still proceeds.
        if (successArgs.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while allocating for {1} stream.", new String[] {IntegerExtensions.toString(successArgs.getDiscardedPacketCount()), getSdpMediaType()});
            }
        }
        
        if (!successArgs.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()))
        {
            String message = StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1}.", successArgs.getRemoteAddress().toString(), serverAllocateArgs.getServerAddress().toString());
            Log.error(message);
            
            if (!serverAllocateNext(serverAllocateArgs))
            {
                raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));
                raiseServerAllocateComplete(serverAllocateArgs);
            }
        }
        else
        {
            STUNNonceAttribute nonce = successArgs.getRequest().getNonce();
            STUNRealmAttribute realm = successArgs.getRequest().getRealm();
            STUNLifetimeAttribute lifetime = successArgs.getResponse().getLifetime();
            ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
            
            STUNXorMappedAddressAttribute xorMappedAddress = successArgs.getResponse().getXorMappedAddress();
            STUNXorRelayedAddressAttribute xorRelayedAddress = successArgs.getResponse().getXorRelayedAddress();
            
            // Fall back to the server's IP address when the relayed address is unspecified.
            if (TransportAddress.isAny(xorRelayedAddress.getIPAddress()))
            {
                xorRelayedAddress.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
            }
                
            // The relayed candidate is given the mapped address as a TransportAddress along with
            // the TURN server address.
            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAllocateArgs.getServerAddress());
            ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(xorRelayedAddress.getIPAddress(), xorRelayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, new TransportAddress(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (realm == null ? serverAllocateArgs.getRealm() : realm.getValue()), serverAllocateArgs.getPassword(), (nonce == null ? "" : nonce.getValue()));
            
            raiseServerAllocateSuccess(serverAllocateArgs, serverReflexiveCandidate, relayedCandidate);
            
            raiseServerAllocateComplete(serverAllocateArgs);
        }
    }
    
    /**
     * Reads the XOR-mapped address and falls back to the plain mapped address. If neither is
     * present, the reflexive candidate gets a null IP and port 0.
     */
    final void serverBindSuccess(ICESendRequestSuccessArgs successArgs)
    {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)successArgs.getDynamicValue(_serverBindArgsKey);
        successArgs.unsetDynamicValue(_serverBindArgsKey);
        
        if (successArgs.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while binding for {1} stream.", new String[] {IntegerExtensions.toString(successArgs.getDiscardedPacketCount()), getSdpMediaType()});
            }
        }
        
        if (!successArgs.getRemoteAddress().equals(serverBindArgs.getServerAddress()))
        {
            String message = StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1}.", successArgs.getRemoteAddress().toString(), serverBindArgs.getServerAddress().toString());
            Log.error(message);
            
            if (!serverBindNext(serverBindArgs))
            {
                raiseServerBindFailure(serverBindArgs, new Exception(message));
                raiseServerBindComplete(serverBindArgs);
            }
        }
        else
        {
            String reflexiveIpAddress = null;
            int reflexivePort = 0;
            ICEUdpHostCandidate hostCandidate = serverBindArgs.getHostCandidate();
            
            STUNXorMappedAddressAttribute xorMappedAddress = successArgs.getResponse().getXorMappedAddress();
            if (xorMappedAddress != null)
            {
                reflexiveIpAddress = xorMappedAddress.getIPAddress();
                reflexivePort = xorMappedAddress.getPort();
            }
            else
            {
                STUNMappedAddressAttribute mappedAddress = successArgs.getResponse().getMappedAddress();
                if (mappedAddress != null)
                {
                    reflexiveIpAddress = mappedAddress.getIPAddress();
                    reflexivePort = mappedAddress.getPort();
                }
            }
            
            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(reflexiveIpAddress, reflexivePort, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverBindArgs.getServerAddress());
            
            raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);
            
            raiseServerBindComplete(serverBindArgs);
        }
    }
    
    /**
     * Each raise helper copies the request args, their dynamic properties and this stream into a
     * new event object, and does nothing when no callback is set.
     */
    private void raiseServerAllocateSuccess(ICEServerAllocateArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs successArgs = new ICEServerAllocateSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setUsername(args.getUsername());
            successArgs.setRealm(args.getRealm());
            successArgs.setPassword(args.getPassword());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            successArgs.setRelayedCandidate(relayedCandidate);
            
            args.getOnSuccess().invoke(successArgs);
        }
    }
    
    private void raiseServerAllocateFailure(ICEServerAllocateArgs args, Exception ex)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs failureArgs = new ICEServerAllocateFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setUsername(args.getUsername());
            failureArgs.setRealm(args.getRealm());
            failureArgs.setPassword(args.getPassword());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(ex);
            
            args.getOnFailure().invoke(failureArgs);
        }
    }
    
    /**
     * Completion is raised after success and after a final failure, but not for a failure that
     * moved on to another server.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs completeArgs = new ICEServerAllocateCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setUsername(args.getUsername());
            completeArgs.setRealm(args.getRealm());
            completeArgs.setPassword(args.getPassword());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            
            args.getOnComplete().invoke(completeArgs);
        }
    }
    
    private void raiseServerBindSuccess(ICEServerBindArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs successArgs = new ICEServerBindSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            
            args.getOnSuccess().invoke(successArgs);
        }
    }
    
    private void raiseServerBindFailure(ICEServerBindArgs args, Exception ex)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerBindFailureArgs failureArgs = new ICEServerBindFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(ex);
            
            args.getOnFailure().invoke(failureArgs);
        }
    }
    
    private void raiseServerBindComplete(ICEServerBindArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs completeArgs = new ICEServerBindCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            
            args.getOnComplete().invoke(completeArgs);
        }
    }
    
    /**
     * Membership is checked with equals against a list view of the component's candidate array.
     */
    private void raiseLocalCandidate(ICECandidate localCandidate)
    {
        // Suppressed candidates are not kept by their component and not offered to the peer.
        if (Arrays.asList(fetchComponentById(localCandidate.getComponentId()).getCandidates()).contains(localCandidate))
        {
            getOnLocalCandidate().invoke(localCandidate);
        }
    }
    
    /**
     * Routes every component event into this stream's process methods, which then call the
     * stream's own callbacks, and has the component wire its candidates. Components must exist
     * first; the array overload skips null.
     */
    private void setComponentCallbacks(ICEComponent component)
    {
        component.setOnRelayFailure(new EmptyAction() { public void invoke() { processRelayFailure(); } });
        component.setOnDeadComponent(new EmptyAction() { public void invoke() { processDeadComponent(); } });
        component.setOnSTUNMessage(new ICEMediaStreamSTUNForwarder(this, this));
        component.setOnRTCPPackets(new Action3<RTCPPacket[], ICECandidate, TransportAddress>() { public void invoke(RTCPPacket[] a, ICECandidate b, TransportAddress c) { processRTCPPackets(a, b, c); } });
        component.setOnRTPPacket(new Action3<RTPPacket, ICECandidate, TransportAddress>() { public void invoke(RTPPacket a, ICECandidate b, TransportAddress c) { processRTPPacket(a, b, c); } });
        component.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>() { public void invoke(SCTPMessage a, Integer b) { processSCTPMessage(a, b); } });
        component.setOnDTLSEncryptionMode(new SingleAction<EncryptionMode>() { public void invoke(EncryptionMode a) { processDTLSEncryptionMode(a); } });
        component.setOnDTLSFinished(new EmptyAction() { public void invoke() { processDTLSFinished(); } });
        component.setOnSCTPFinished(new EmptyAction() { public void invoke() { processSCTPFinished(); } });
        component.setCandidateCallbacks();
    }
    
    public void setComponentCallbacks(ICEComponent[] components)
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                setComponentCallbacks(component);
            }
        }
    }
    
    public void setComponentCallbacks()
    {
        setComponentCallbacks(getComponents());
    }
    
    void processRelayFailure()
    {
        getOnRelayFailure().invoke();
    }
    
    /**
     * Any single dead component is reported as a dead stream.
     */
    void processDeadComponent()
    {
        getOnDeadStream().invoke();
    }
    
    /**
     * Marks each component completed first and then the stream, after which server binds and
     * allocations stop.
     */
    public void setCompleted()
    {
        for (ICEComponent component : getComponents())
        {
            component.setCompleted();
        }
        
        setCompleted(true);
    }
    
    /**
     * Answers a connectivity check only if it passes two checks. The USERNAME must equal the local
     * username, a colon and the peer username (local abc with peer xyz gives abc:xyz), and the
     * integrity must verify with the short-term key from the local password. Failing requests are
     * ignored and logged at debug. A passing request gets a binding response with the sender's
     * address, integrity and fingerprint, sent back through the same candidate, and the message is
     * then passed on.
     */
    public void processSTUNMessage(STUNMessage message, ICECandidate candidate, TransportAddress remoteAddress)
    {
        STUNUsernameAttribute usernameAttribute = message.getUsername();
        if (usernameAttribute == null)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Username required.", new String[] {remoteAddress.toString(), getPeerUsername()});
            }
        }
        else if (!(usernameAttribute.getValue() == null ? usernameAttribute.getValue() == StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername()) : usernameAttribute.getValue().equals(StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername()))))
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[] {remoteAddress.toString(), getPeerUsername()});
            }
        }
        else if (!message.getMessageIntegrity().isValid(STUN.createShortTermKey(getPassword())))
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[] {remoteAddress.toString()});
            }
        }
        else
        {
            STUNBindingResponse bindingResponse = new STUNBindingResponse(message.getTransactionId(), true);
            bindingResponse.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), message.getTransactionId()));
            bindingResponse.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(getPassword())));
            bindingResponse.setFingerprint(new STUNFingerprintAttribute());
            
            TransportAddress relayAddress = null;
            // A response to a check that arrived on a relayed candidate goes back through that
            // candidate's TURN server.
            if (candidate instanceof ICEUdpRelayedCandidate)
            {
                relayAddress = ((ICEUdpRelayedCandidate)candidate).getServerAddress();
            }
            ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(bindingResponse, remoteAddress);
            sendResponseArgs.setTurnRelay(relayAddress);
            
            ((ICEUdpCandidate)candidate).getMessageBroker().sendResponse(sendResponseArgs);
            getOnSTUNMessage().invoke(message, candidate, remoteAddress);
        }
    }
    
    /**
     * Logs each packet type, raises peer close for BYE and records sender report timing, then
     * forwards the whole array.
     */
    public void processRTCPPackets(RTCPPacket[] rtcpPackets, ICECandidate candidate, TransportAddress remoteAddress)
    {
        for (RTCPPacket rtcpPacket : rtcpPackets)
        {
            if (rtcpPacket instanceof RTCPByePacket)
            {
                RTCPByePacket rtcpByePacket = (RTCPByePacket)rtcpPacket;
                Log.debug("Received RTCP goodbye.");
                // A BYE without a reason is reported with the fixed text Received RTCP goodbye.
                raisePeerClose(rtcpByePacket.getReasonForLeaving() != null ? rtcpByePacket.getReasonForLeaving() : "Received RTCP goodbye.");
            }
            else if (rtcpPacket instanceof RTCPSrPacket)
            {
                RTCPSrPacket rtcpSrPacket = (RTCPSrPacket)rtcpPacket;
                Log.debug("Received RTCP sender report.");
                // The compact NTP time of the sender report and the local arrival time fill the
                // LSR and DLSR fields of the next report block.
                synchronized (_receiveRTCPLock)
                {
                    _lastSenderReportTimestamp = NetworkTimeProtocol.dateTimeToCompactNTP(rtcpSrPacket.getTimestamp());
                    _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }
            }
            else if (rtcpPacket instanceof RTCPRrPacket)
            {
                Log.debug("Received RTCP receiver report.");
            }
            else if (rtcpPacket instanceof RTCPAppPacket)
            {
                Log.debug("Received RTCP application-specific message.");
            }
            else if (rtcpPacket instanceof RTCPSdesPacket)
            {
                Log.debug("Received RTCP source description.");
            }
            else if (rtcpPacket instanceof RTCPAfbPacket)
            {
                Log.debug("Received RTCP application feedback.");
            }
            else if (rtcpPacket instanceof RTCPPliPacket)
            {
                Log.debug("Received RTCP picture loss indication.");
            }
            else if (rtcpPacket instanceof RTCPSliPacket)
            {
                Log.debug("Received RTCP slice loss indication.");
            }
            else if (rtcpPacket instanceof RTCPRpsiPacket)
            {
                Log.debug("Received RTCP reference picture selection indication.");
            }
            else if (rtcpPacket instanceof RTCPGenericNackPacket)
            {
                Log.debug("Received RTCP generic NACK.");
            }
        }
        
        // Every packet, including the BYE and sender reports handled above, is forwarded together
        // with this stream.
        getOnRTCPPackets().invoke(rtcpPackets, candidate, remoteAddress, this);
    }
    
    /**
     * The channel id is boxed for the Action3 callback and followed by this stream.
     */
    void processSCTPMessage(SCTPMessage sctpMessage, int channelId)
    {
        getOnSCTPMessage().invoke(sctpMessage, channelId, this);
    }
    
    /**
     * Packets whose payload type matches no media format are dropped here, with no stats update
     * and no callback. getReceivedPacketIndex has already counted them in its sequence tracking.
     */
    public void processRTPPacket(RTPPacket rtpPacket, ICECandidate candidate, TransportAddress remoteAddress)
    {
        long receivedPacketIndex = getReceivedPacketIndex(rtpPacket.getSequenceNumber());
        ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(rtpPacket.getPayloadType());
        if (mediaFormat != null)
        {
            synchronized (_receiveRTPLock)
            {
                long receiveTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                // The first accepted packet fixes the remote SSRC and seeds the minimum timestamp,
                // tick and index. Dividing the clock rate by 10E6 converts ticks to RTP clock
                // units; for example, 90000 Hz gives 0.009 per tick.
                if (_remoteSynchronizationSource == -1)
                {
                    _remoteSynchronizationSource = rtpPacket.getSynchronizationSource();
                    _minReceivedRTPTimestamp = rtpPacket.getTimestamp();
                    _minReceivedTicks = receiveTicks;
                    _minReceivedPacketIndex = receivedPacketIndex;
                    _maxReceivedPacketIndex = receivedPacketIndex;
                    _receiveRTPCyclesPerTick = (mediaFormat.getClockRate()/10E6);
                }
                
                _minReceivedRTPTimestamp = MathAssistant.min(rtpPacket.getTimestamp(), _minReceivedRTPTimestamp);
                _minReceivedTicks = MathAssistant.min(receiveTicks, _minReceivedTicks);
                _minReceivedPacketIndex = MathAssistant.min(receivedPacketIndex, _minReceivedPacketIndex);
                _maxReceivedPacketIndex = MathAssistant.max(receivedPacketIndex, _maxReceivedPacketIndex);
                _receivedPacketCount += 1;
                long receiveTransit = (long)((double)(receiveTicks - _minReceivedTicks) * _receiveRTPCyclesPerTick) - _minReceivedRTPTimestamp - rtpPacket.getTimestamp();
                long transitDiff = receiveTransit - _lastReceiveTransit;
                _lastReceiveTransit = receiveTransit;
                if (transitDiff < 0) { transitDiff = -transitDiff; }
                // Jitter is a running average that moves 1/16 of the way toward each new transit
                // difference; starting from 0, a difference of 160 gives 10.
                _receiveJitter += (1.0/16.0) * ((double)transitDiff - _receiveJitter);
            }
            
            getOnRTPPacket().invoke(rtpPacket, candidate, remoteAddress, mediaFormat, this);

            // Reports ride on RTP traffic in both directions; there is no separate timer.
            sendReportIfNeeded();
        }
    }
    
    /**
     * Modes reported by DTLS are appended without a duplicate check.
     */
    final void processDTLSEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.add(encryptionMode);
    }
    
    final void processDTLSFinished()
    {
        getOnDTLSFinished().invoke();
    }
    
    final void processSCTPFinished()
    {
        getOnSCTPFinished().invoke();
    }
    
    /**
     * The first outgoing sequence number is random, with the draw shifted up by 512.
     */
    private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
    private long _sentPacketCount = 0;
    private long _sentOctetCount = 0;
    private long _firstSendRTPTimestamp = -1;
    private long _firstSendTicks = -1;
    private double _sendRTPCyclesPerTick = -1;
    private long _lastReportSent = -1;
    private Object _lastReportLock = new Object();
    /**
     * 50,000,000 ticks is 5 seconds at the 10E6 ticks per second that the conversions in this
     * class use.
     */
    private int _reportIntervalInTicks = 50000000;
    
    /**
     * Receive statistics stay at -1 or 0 until the first matching RTP packet. _receiveRTPLock
     * guards them against concurrent report building, and _receiveRTCPLock guards the sender
     * report timing.
     */
    private long _remoteSynchronizationSource = -1;
    private long _minReceivedPacketIndex = -1;
    private long _maxReceivedPacketIndex = -1;
    private long _receivedPacketCount = 0;
    private long _lastReceivedPacketCount = 0;
    private long _lastExpectedPacketCount = 0;
    private long _lastReceiveTransit = 0;
    private double _receiveJitter = 0;
    private long _lastSenderReportTimestamp = 0;
    private long _lastSenderReportTicks = 0;
    private long _minReceivedRTPTimestamp = -1;
    private long _minReceivedTicks = -1;
    private double _receiveRTPCyclesPerTick = -1;
    private Object _receiveRTPLock = new Object();
    private Object _receiveRTCPLock = new Object();
    
    /**
     * Rollover state for getReceivedPacketIndex; -1 means no packet has been seen yet.
     */
    private long _receivedHighestSequenceNumber = -1;
    private long _receivedROC = 0;

    /**
     * Sends only when the RTP component has an encryptor; otherwise nothing goes out and -1 is
     * returned. It fills in the sequence number when it is negative and the SSRC when it is zero,
     * records the first send time and timestamp for sender reports, and throws when the socket
     * returns -1.
     */
    public int sendRTP(RTPPacket rtpPacket)
    {
        try
        {
            int sent = -1;
            
            if (getRtpComponent().getEncryptor() != null)
            {
                if (rtpPacket.getSequenceNumber() < 0)
                {
                    rtpPacket.setSequenceNumber(_sendSequenceNumber);
                    _sendSequenceNumber++;
                    // Wraps 65535 around to 0, the 16-bit range of RTP sequence numbers.
                    if (_sendSequenceNumber == 65536) { _sendSequenceNumber = 0; }
                }
                
                if (rtpPacket.getSynchronizationSource() == 0)
                {
                    rtpPacket.setSynchronizationSource(getRtpComponent().getSynchronizationSource());
                }
                
                if (_firstSendRTPTimestamp == -1)
                {
                    // The clock rate of the first packet's payload type sets the send timestamp
                    // rate, so that format must exist.
                    ICEMediaFormat sendMediaFormat = getMediaFormatFromPayloadType(rtpPacket.getPayloadType());
                    _firstSendRTPTimestamp = rtpPacket.getTimestamp();
                    _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                    _sendRTPCyclesPerTick = (sendMediaFormat.getClockRate()/10E6);
                }
                
                int payloadSize = ArrayExtensions.getLength(rtpPacket.getPayload());
                byte[] encryptedPacketBytes = getRtpComponent().getEncryptor().encryptRTP(rtpPacket);
                sent = getRtpComponent().sendRaw(encryptedPacketBytes);
                if (sent == -1)
                {
                    throw new Exception("Socket closed.");
                }
                
                // The return value has overhead removed: 12 bytes of RTP header, plus 10 for
                // Default or NullStrong or 4 for Aes128Weak or NullWeak. For example, 182 bytes
                // sent with Default returns 160.
                if (sent > 0)
                {
                    sent -= 12;
                    
                    EncryptionMode encryptionMode = getRtpComponent().getEncryptor().getEncryptionMode();
                    if ((encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong))
                    {
                        sent -= 10;
                    }
                    else if ((encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak))
                    {
                        sent -= 4;
                    }
                }
                
                long packetCount = _sentPacketCount + 1;
                long octetCount = _sentOctetCount + payloadSize;
                if (packetCount >= (1L << 32)) { packetCount = packetCount - (1L << 32); }
                if (octetCount >= (1L << 32)) { octetCount = octetCount - (1L << 32); }
                
                _sentPacketCount += 1;
                // The counters grow by the payload size before encryption, and they feed the
                // packet and octet counts of sender reports.
                _sentOctetCount += payloadSize;
                
                sendReportIfNeeded();
            }
            
            return sent;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    public void sendSCTP(SendSCTPArgs sendSCTPArgs)
    {
        getSctpComponent().sendSCTP(sendSCTPArgs);
    }
    
    /**
     * Empty input sends nothing and returns -1, and so does a missing encryptor on the RTCP
     * component.
     */
    public int sendRTCP(RTCPPacket[] rtcpPackets)
    {
        try
        {
            int sent = -1;
            if (ArrayExtensions.getLength(rtcpPackets) > 0)
            {
                // Add in a sender or receiver report if missing.
                if (!(rtcpPackets[0] instanceof RTCPSrPacket || rtcpPackets[0] instanceof RTCPRrPacket))
                {
                    ArrayList allRtcpPackets = new ArrayList();   
                    allRtcpPackets.add(getReport());
                    for (RTCPPacket rtcpPacket : rtcpPackets)
                    {
                        allRtcpPackets.add(rtcpPacket);
                    }
                            
                    rtcpPackets = (RTCPPacket[])allRtcpPackets.toArray(new RTCPPacket[] {});
                }
                
                for (RTCPPacket rtcpPacket : rtcpPackets)
                {
                    // PLI packets get this side's RTCP SSRC as the sender.
                    if (rtcpPacket instanceof RTCPPliPacket)
                    {
                        RTCPPliPacket rtcpPliPacket = (RTCPPliPacket)rtcpPacket;
                        rtcpPliPacket.setPacketSenderSynchronizationSource(getRtcpComponent().getSynchronizationSource());
                    }
                }
                
                if (getRtcpComponent().getEncryptor() != null)
                {
                    byte[] encryptedPacketBytes = getRtcpComponent().getEncryptor().encryptRTCP(rtcpPackets);
                    sent = getRtcpComponent().sendRaw(encryptedPacketBytes);
                    if (sent == -1)
                    {
                        throw new Exception("Socket closed.");
                    }
                    
                    if (sent > 0)
                    {
                        // For each packet in the array, 8 bytes come off the count, plus 14 when
                        // the mode is not Null. Two packets with Default sent as 100 bytes return
                        // 56.
                        for (int i = 0; i < ArrayExtensions.getLength(rtcpPackets); i++)
                        {
                            sent -= 8;
                            
                            EncryptionMode encryptionMode = getRtcpComponent().getEncryptor().getEncryptionMode();
                            if (!(encryptionMode == null ? encryptionMode == EncryptionMode.Null : encryptionMode.equals(EncryptionMode.Null)))
                            {
                                sent -= 4;
                                sent -= 10;
                            }
                        }
                    }
                }
            }
                
            return sent;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * The first call only starts the clock. Later calls test the interval without the lock, then
     * test it again inside it, so when send and receive threads cross the mark together only one
     * claims the slot and sends.
     */
    private void sendReportIfNeeded()
    {
        if (_lastReportSent == -1)
        {
            _lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        else
        {
            long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            if (ticks - _lastReportSent > _reportIntervalInTicks)
            {
                boolean send = false;
                synchronized (_lastReportLock)
                {
                    if (ticks - _lastReportSent > _reportIntervalInTicks)
                    {
                        send = true;
                        _lastReportSent = ticks;
                    }
                }
                
                if (send)
                {
                    sendReport();
                }
            }
        }
    }
    
    private void sendReport()
    {
        try
        {
            // Report failures are logged at debug and do not propagate into the RTP send or
            // receive that triggered them.
            sendRTCP(new RTCPPacket[] {getReport()});
        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP report.", ex);
        }
    }
    
    /**
     * The BYE follows a fresh report in one compound packet. Errors are logged at debug and
     * swallowed, so close continues.
     */
    private void sendBye(String reasonForLeaving)
    {
        try
        {
            RTCPPacket[] rtcpPackets = new RTCPPacket[2];
            rtcpPackets[0] = getReport();
            RTCPByePacket rtcpByePacket = new RTCPByePacket(new long[] {getRtcpComponent().getSynchronizationSource()});
            rtcpByePacket.setReasonForLeaving(reasonForLeaving);
            rtcpPackets[1] = rtcpByePacket;
            
            sendRTCP(rtcpPackets);
        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP goodbye.", ex);
        }
    }
    
    /**
     * Builds a sender report once anything has been sent, and a receiver report otherwise. The RTP
     * timestamp is extrapolated from the first send: a first timestamp of 1000 at 90000 Hz, two
     * seconds (20,000,000 ticks) later, gives 1000 + 180000 = 181000.
     */
    private RTCPReportPacket getReport()
    {
        RTCPReportPacket report;
        
        if (_sentPacketCount > 0)
        {
            Log.debug("Generating RTCP sender report.");
            
            long sendRTPTimestamp = (long)((double)(DateExtensions.getTicks(DateExtensions.getUtcNow()) - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp;
            
            report = new RTCPSrPacket(getRtcpComponent().getSynchronizationSource(), DateExtensions.getUtcNow(), sendRTPTimestamp, _sentPacketCount, _sentOctetCount);
        }
        else
        {
            Log.debug("Generating RTCP receiver report.");
            
            report = new RTCPRrPacket(getRtcpComponent().getSynchronizationSource());
        }
        
        RTCPReportBlock receptionReportBlock = getReportBlock();
        if (receptionReportBlock != null)
        {
            report.setReportBlocks(new RTCPReportBlock[] {receptionReportBlock});
        }
        
        return report;
    }
    
    /**
     * Returns null until an RTP packet has been accepted. Cumulative loss is expected minus
     * received, where expected spans the lowest to the highest extended index: indices 100 to 199
     * with 95 received gives 5 lost. The interval values are deltas since the previous call, and
     * this call resets them.
     */
    private RTCPReportBlock getReportBlock()
    {
        if (_maxReceivedPacketIndex == -1)
        {
            return null;
        }
        
        long lastExpectedPacketIndex;
        long currentExpectedPacketCount;
        long currentReceivedPacketCount;
        long diffExpectedPacketCount;
        long diffReceivedPacketCount;
        long receiveJitter;
        synchronized (_receiveRTPLock)
        {
            lastExpectedPacketIndex = _maxReceivedPacketIndex;
            currentExpectedPacketCount = (_maxReceivedPacketIndex - _minReceivedPacketIndex) + 1;
            currentReceivedPacketCount = _receivedPacketCount;
            diffExpectedPacketCount = currentExpectedPacketCount - _lastExpectedPacketCount;
            _lastExpectedPacketCount = currentExpectedPacketCount;
            diffReceivedPacketCount = currentReceivedPacketCount - _lastReceivedPacketCount;
            _lastReceivedPacketCount = currentReceivedPacketCount;
            receiveJitter = (long)_receiveJitter;
        }
        
        int totalPacketsLost = (int)(currentExpectedPacketCount - currentReceivedPacketCount);
        int fractionPacketsLost = (int)(diffExpectedPacketCount - diffReceivedPacketCount);
        int fractionLost = 0;
        // Fraction lost is in 1/256 units: 10 lost of 100 expected since the last report gives (10
        // << 8) / 100 = 25. Zero or negative interval loss reports 0.
        if (diffExpectedPacketCount != 0 && fractionPacketsLost > 0)
        {
            fractionLost = (short)((fractionPacketsLost << 8) / diffExpectedPacketCount);
        }
        
        long lastSenderReportTimestamp;
        long lastSenderReportTicks;
        synchronized (_receiveRTCPLock)
        {
            lastSenderReportTimestamp = _lastSenderReportTimestamp;
            lastSenderReportTicks = _lastSenderReportTicks;
        }
        long delaySinceLastSenderReport = 0;
        if (lastSenderReportTicks > 0)
        {
            // Delay since the last sender report, in units of 1/65536 second; half a second,
            // 5,000,000 ticks, gives 32768.
            delaySinceLastSenderReport = (long)((double)(DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * (65536 / 10E6));
        }
        
        return new RTCPReportBlock(_remoteSynchronizationSource, (short)fractionLost, totalPacketsLost, lastExpectedPacketIndex, receiveJitter, lastSenderReportTimestamp, delaySinceLastSenderReport);
    }
    
    /**
     * Turns a 16-bit sequence number into an extended index, roc * 65536 + sequence, tracking the
     * rollover counter against the highest number seen. Example: with a highest of 65530, an
     * arriving 3 satisfies 65530 - 32768 > 3, so the counter goes up by one and 3 becomes the new
     * highest.
     */
    private long getReceivedPacketIndex(int sequenceNumber)
    {
        if (_receivedHighestSequenceNumber == -1)
        {
            _receivedHighestSequenceNumber = sequenceNumber;
            return sequenceNumber;
        }
        else
        {
            // Estimate the rollover counter from the highest sequence number seen so far.
            long V = _receivedHighestSequenceNumber;
            long S = sequenceNumber;
            long roc;
            
            // When the highest is low, a number more than 32768 above it is treated as a late
            // packet from the previous cycle and leaves the stored state unchanged.
            if (V < 32768)
            {
                if (S - V > 32768)
                {
                    roc = ((_receivedROC - 1) % (1L << 32));
                }
                else
                {
                    roc = _receivedROC;
                    _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
                }
            }
            else
            {
                if (V - 32768 > S)
                {
                    roc = ((_receivedROC + 1) % (1L << 32));
                    _receivedHighestSequenceNumber = sequenceNumber;
                    _receivedROC = roc;
                }
                else
                {
                    roc = _receivedROC;
                    _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
                }
            }
            
            return roc * 65536 + sequenceNumber;
        }
    }
    
    /**
     * Linear search by payload type; the first match wins, and null means the type is unknown.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
    {
        for (ICEMediaFormat mediaFormat : getMediaFormats())
        {
            if (mediaFormat.getRtpPayloadType() == payloadType)
            {
                return mediaFormat;
            }
        }
        
        return null;
    }
    
    private int _closeRemaining = 0;
    private Object _closeLock = new Object();
    
    /**
     * Sends an RTCP BYE, then closes each component. The counter is set before any close starts,
     * so completions that arrive early are counted against the full total.
     */
    public void close(String reason, CallbackState callbackState)
    {
        sendBye(reason);
        
        _closeRemaining = ArrayExtensions.getLength(getComponents());
        for (ICEComponent component : getComponents())
        {
            component.close(reason, new CallbackState(new SingleAction<Object>() { public void invoke(Object a) { closeComplete(a); } }, callbackState));
        }
    }
    
    /**
     * Each component's completion decrements the count under the lock. Only the last one runs the
     * caller's CallbackState, and a null state is skipped.
     */
    final void closeComplete(Object state)
    {
        synchronized (_closeLock)
        {
            _closeRemaining -= 1;
            if (_closeRemaining > 0) { return; }
        }
        
        if (state == null) { return; }
        
        ((CallbackState)state).execute();
    }
    
    /**
     * Component ids are 1-based, so id 1 is slot 0 and id 2 is slot 1; an id above the component
     * count throws.
     */
    ICEComponent fetchComponentById(int id)
    {
        return getComponents()[(int)(id - 1)];
    }
    
    private void raisePeerClose(String reason)
    {
        getOnPeerClose().invoke(reason);
    }
    
    /**
     * Takes the remote stream: copies its ICE credentials as peer credentials when present, then
     * negotiates encryption against it.
     */
    public void initialize(ICEMediaStream mediaStream)
    {
        if (mediaStream.getUsername() != null)
        {
            setPeerUsername(mediaStream.getUsername());
        }
        if (mediaStream.getPassword() != null)
        {
            setPeerPassword(mediaStream.getPassword());
        }
        
        initializeEncryption(mediaStream);
    }
    
    /**
     * When active is true, DTLS is set up on each component and the local SHA-256 fingerprint is
     * published. For each SDES-capable mode, a new random 16-byte key and 14-byte salt are drawn
     * and offered with tag 1; Null gets no attribute.
     */
    public void initializeEncryption(boolean active)
    {
        setUseDtls(active);
        
        if (getUseDtls())
        {
            for (ICEComponent component : getComponents())
            {
                // Each component gets its own clone of the certificate, so the certificate must be
                // set before calling with true.
                component.initializeDtls(getEncryptionRole(), getRole(), getEncryptionModes(), getDtlsCertificate().clone());
            }
            setDtlsLocalFingerprintAlgorithm("sha-256");
            setDtlsLocalFingerprint(getDtlsCertificate().toX509().getSha256FingerprintString());
        }
        
        ArrayList cryptoAttributes = new ArrayList();
        SecureRandom random = new SecureRandom();
        
        for (EncryptionMode encryptionMode : getEncryptionModes())
        {
            if ((encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullStrong || encryptionMode == EncryptionMode.NullWeak))
            {
                byte[] key = new byte[16];
                random.nextBytes(key);
                byte[] salt = new byte[14];
                random.nextBytes(salt);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(encryptionMode);
                
                cryptoAttributes.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
            }
        }
        
        // The new attributes are appended after any already present.
        ArrayListExtensions.addRange(__cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[] {}));
    }
    
    /**
     * Covers four cases, by whether each side offers crypto through SDES lines or DTLS. If neither
     * does, all components get a Null encryptor. If only one side does, this throws. If both offer
     * DTLS, nothing is set here and DTLS is left to the components. Otherwise the first suite, in
     * local order, that the remote also lists and that is recognized builds one encryptor from the
     * local key and salt, then the remote ones.
     */
    private void initializeEncryption(ICEMediaStream remoteMediaStream)
    {
        try
        {
            boolean offerCrypto = (ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls());
            boolean answerCrypto = (ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls());
            
            if (!offerCrypto && !answerCrypto)
            {
                // One Null encryptor is shared by every component.
                Encryptor encryptor = new Encryptor(getProtocol(), EncryptionMode.Null, null, null, null, null);
                for (ICEComponent component : getComponents())
                {
                    component.setEncryptor(encryptor);
                }
            }
            else if ((offerCrypto && answerCrypto))
            {
                // SDES is used whenever either side lacks DTLS.
                if (!getOfferDtls() || !remoteMediaStream.getOfferDtls())
                {
                    for (SDPCryptoAttribute offerAttribute : getCryptoAttributes())
                    {
                        for (SDPCryptoAttribute answerAttribute : remoteMediaStream.getCryptoAttributes())
                        {
                            if ((offerAttribute.getCryptoSuite() == null ? offerAttribute.getCryptoSuite() == answerAttribute.getCryptoSuite() : offerAttribute.getCryptoSuite().equals(answerAttribute.getCryptoSuite())))
                            {
                                if ((offerAttribute.getCryptoSuite() == null ? offerAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA180() : offerAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA180())) || (offerAttribute.getCryptoSuite() == null ? offerAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA132() : offerAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA132())) || (offerAttribute.getCryptoSuite() == null ? offerAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA180() : offerAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA180())) || (offerAttribute.getCryptoSuite() == null ? offerAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA132() : offerAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA132())))
                                {
                                    // Both components share this single encryptor instance.
                                    Encryptor encryptor = new Encryptor(getProtocol(), SDPCryptoSuite.getEncryptionMode(offerAttribute.getCryptoSuite()), offerAttribute.getKey(), offerAttribute.getSalt(), answerAttribute.getKey(), answerAttribute.getSalt());
                                    for (ICEComponent component : getComponents())
                                    {
                                        component.setEncryptor(encryptor);
                                    }
                                    return;
                                }
                                else
                                {
                                    Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] {offerAttribute.getCryptoSuite()});
                                }
                            }
                        }
                    }
                    // Reached when no shared, recognized suite was found.
                    throw new Exception("A common encryption standard could not be negotiated.");
                }
            }
            else if (offerCrypto && !answerCrypto)
            {
                throw new Exception("Remote stream is not secure.");
            }
            else if (!offerCrypto && answerCrypto)
            {
                if (remoteMediaStream.getOfferDtls())
                {
                    throw new Exception("Remote stream requires a secure connection using DTLS.");
                }
                
                // The error lists the remote suites, showing what the peer requires.
                ArrayList cryptoSuites = new ArrayList();
                for (SDPCryptoAttribute answerAttribute : remoteMediaStream.getCryptoAttributes())
                {
                    cryptoSuites.add(answerAttribute.getCryptoSuite());
                }
                
                throw new Exception(StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", StringExtensions.join(", ", (String[])cryptoSuites.toArray(new String[] {}))));
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * A null fingerprint turns DTLS use off. Otherwise the remote fingerprint and hash function
     * are stored and, through their setters, pushed to every component.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
    {
        if (fingerprintAttribute == null)
        {
            setUseDtls(false);
        }
        else
        {
            setDtlsRemoteFingerprint(fingerprintAttribute.getFingerprint());
            setDtlsRemoteFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
        }
    }
    
    /**
     * Counterpart for parsed streams: fills the local fingerprint fields, or clears the DTLS offer
     * when the fingerprint is null.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
    {
        if (fingerprintAttribute == null)
        {
            setOfferDtls(false);
        }
        else
        {
            setDtlsLocalFingerprint(fingerprintAttribute.getFingerprint());
            setDtlsLocalFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
        }
    }
    
    /**
     * Applies only to DTLS streams. Passing true makes this side Passive and false makes it
     * Active, and each component is told the new role.
     */
    public void updateEncryption(boolean callSetup)
    {
        if (getUseDtls())
        {
            if (callSetup)
                setEncryptionRole(EncryptionRole.Passive);
            else
                setEncryptionRole(EncryptionRole.Active);
            
            for (ICEComponent component : getComponents())
            {
                component.updateDtls(getEncryptionRole());
            }
        }
    }
    
    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        return (getDtlsLocalFingerprintAlgorithm() != null && getDtlsLocalFingerprint() != null ? new SDPFingerprintAttribute(getDtlsLocalFingerprintAlgorithm(), getDtlsLocalFingerprint()) : null);
    }
    
    public SDPMediaDescription toSDPMediaDescription()
    {
        return ICEMediaStream.toSDPMediaDescription(this);
    }
    
    /**
     * Builds an m-section. SCTP gets the DTLS/SCTP transport and the sctp attributes; RTP gets
     * payload types, an rtcp attribute, a direction, rtcp-mux and rtpmaps. The port is 0 when
     * disabled and 1 otherwise, and connection data and rtcp use 0.0.0.0. Crypto lines are written
     * only when there is no fingerprint, and an SCTP stream without a fingerprint throws.
     */
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream stream)
    {
        try
        {
            SDPMedia sdpMedia = null;
            if ((stream.getProtocol() == null ? stream.getProtocol() == StreamProtocol.Sctp : stream.getProtocol().equals(StreamProtocol.Sctp)))
            {
                String transportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
                sdpMedia = new SDPSctpMedia(stream.getSdpMediaType(), (stream.getDisabled() ? 0 : 1), transportProtocol, stream.getSctpProtocol());
            }
            else
            {
                int[] formats = new int[ArrayExtensions.getLength(stream.getMediaFormats())];
                for (int i = 0; i < ArrayExtensions.getLength(stream.getMediaFormats()); i++)
                {
                    formats[i] = stream.getMediaFormats()[i].getRtpPayloadType();
                }
                // The transport profile is marked secure when either a fingerprint or crypto lines
                // exist.
                boolean crypto = (stream.getFingerprintAttribute() != null || ArrayExtensions.getLength(stream.getCryptoAttributes()) > 0);
                String transportProtocol = SDPRtpAvpMedia.fromRtpMode(stream.getRtpMode(), crypto);
                sdpMedia = new SDPRtpAvpMedia(stream.getSdpMediaType(), (stream.getDisabled() ? 0 : 1), transportProtocol, formats);
            }
            
            SDPMediaDescription mediaDescription = new SDPMediaDescription(sdpMedia);
            
            if ((stream.getProtocol() == null ? stream.getProtocol() == StreamProtocol.Rtp : stream.getProtocol().equals(StreamProtocol.Rtp)))
            {
                SDPRtcpAttribute rtcpAttribute = new SDPRtcpAttribute(1, "0.0.0.0");
                mediaDescription.addMediaAttribute(rtcpAttribute);
            }
            
            mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));
            mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(stream.getUsername()));
            mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(stream.getPassword()));
            
            if ((stream.getProtocol() == null ? stream.getProtocol() == StreamProtocol.Rtp : stream.getProtocol().equals(StreamProtocol.Rtp)))
            {
                if ((stream.getDirection() == null ? stream.getDirection() == Direction.SendReceive : stream.getDirection().equals(Direction.SendReceive)))
                {
                    mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
                }
                else if ((stream.getDirection() == null ? stream.getDirection() == Direction.SendOnly : stream.getDirection().equals(Direction.SendOnly)))
                {
                    mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
                }
                else if ((stream.getDirection() == null ? stream.getDirection() == Direction.ReceiveOnly : stream.getDirection().equals(Direction.ReceiveOnly)))
                {
                    mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
                }
                else if ((stream.getDirection() == null ? stream.getDirection() == Direction.Inactive : stream.getDirection().equals(Direction.Inactive)))
                {
                    mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
                }
                
                if (stream.getMultiplexRtpRtcp())
                {
                    mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
                }
            }
            
            SDPFingerprintAttribute fingerprintAttribute = stream.getFingerprintAttribute();
            if (fingerprintAttribute != null)
            {
                mediaDescription.addMediaAttribute(fingerprintAttribute);
                // The setup attribute mirrors the encryption role, and Default is written as
                // actpass.
                if ((stream.getEncryptionRole() == null ? stream.getEncryptionRole() == EncryptionRole.Default : stream.getEncryptionRole().equals(EncryptionRole.Default)))
                {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
                }
                else if ((stream.getEncryptionRole() == null ? stream.getEncryptionRole() == EncryptionRole.Active : stream.getEncryptionRole().equals(EncryptionRole.Active)))
                {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
                }
                else if ((stream.getEncryptionRole() == null ? stream.getEncryptionRole() == EncryptionRole.Passive : stream.getEncryptionRole().equals(EncryptionRole.Passive)))
                {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
                }
            }
            else if ((stream.getProtocol() == null ? stream.getProtocol() == StreamProtocol.Sctp : stream.getProtocol().equals(StreamProtocol.Sctp)))
            {
                throw new Exception("SCTP streams must have a fingerprint attribute.");
            }
            
            if (fingerprintAttribute == null)
            {
                for (SDPCryptoAttribute cryptoAttribute : stream.getCryptoAttributes())
                {
                    mediaDescription.addMediaAttribute(cryptoAttribute);
                }
            }
            
            if ((stream.getProtocol() == null ? stream.getProtocol() == StreamProtocol.Sctp : stream.getProtocol().equals(StreamProtocol.Sctp)))
            {
                mediaDescription.addMediaAttribute(new SDPSctpPortAttribute(stream.getSctpPort()));
                mediaDescription.addMediaAttribute(new SDPSctpMaxMessageSizeAttribute(stream.getSctpMaxMessageSize()));
            }
            else
            {
                for (ICEMediaFormat mediaFormat : stream.getMediaFormats())
                {
                    mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
                }
            }
            
            return mediaDescription;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Order is preserved, so index i of the output describes mediaStreams[i].
     */
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams)
    {
        ArrayList descriptions = new ArrayList();
        
        for (ICEMediaStream mediaStream : mediaStreams)
        {
            descriptions.add(ICEMediaStream.toSDPMediaDescription(mediaStream));
        }
        
        return (SDPMediaDescription[])descriptions.toArray(new SDPMediaDescription[] {});
    }
    
    /**
     * Copies every mirrored stream setting to the component, then has it refresh its candidates.
     */
    private void updateComponentProps(ICEComponent component)
    {
        component.setRole(getRole());
        component.setUseDtls(getUseDtls());
        component.setMediaStreamIndex(getIndex());
        component.setUsername(getUsername());
        component.setPassword(getPassword());
        component.setPeerUsername(getPeerUsername());
        component.setPeerPassword(getPeerPassword());
        component.setTieBreaker(getTieBreaker());
        component.setDisableKeepAliveThread(getDisableKeepAliveThread());
        component.setSdpMediaType(getSdpMediaType());
        component.setDtlsLocalFingerprintAlgorithm(getDtlsLocalFingerprintAlgorithm());
        component.setDtlsLocalFingerprint(getDtlsLocalFingerprint());
        component.setDtlsRemoteFingerprintAlgorithm(getDtlsRemoteFingerprintAlgorithm());
        component.setDtlsRemoteFingerprint(getDtlsRemoteFingerprint());
        component.setProtocol(getProtocol());
        component.setSctpProtocol(getSctpProtocol());
        component.setSctpChannelCount(getSctpChannelCount());
        component.setSctpPort(getSctpPort());
        component.setSctpMaxMessageSize(getSctpMaxMessageSize());
        component.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        component.setSuppressPublicCandidates(getSuppressPublicCandidates());
        component.setSuppressRelayCandidates(getSuppressRelayCandidates());
        component.updateCandidateProps();
    }
    
    /**
     * Null is skipped, which is the case for setters that run in the constructor before components
     * exist.
     */
    public void updateComponentProps(ICEComponent[] components)
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                updateComponentProps(component);
            }
        }
    }
    
    public void updateComponentProps()
    {
        updateComponentProps(getComponents());
    }
    
    @Override
    public String toString()
    {
        // Prints the stream as its SDP media type.
        return getSdpMediaType();
    }
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
