package fm.icelink;

import fm.ArrayExtensions;

/**
 * Base class for <see cref="RemoteConference"/> and <see cref="LocalConference"/>.
 */
public abstract class BaseConference extends fm.Dynamic
{
    protected BaseConference()
    {
    }

    // copy values from other conference
    void copyFrom(BaseConference other)
    {
        // The copy covers candidate suppression, DTLS certificate, port ranges, candidate timing
        // and virtual adapters; id, streams, relay credentials and server addresses are not
        // copied.
        setSuppressPrivateCandidates(other.getSuppressPrivateCandidates());
        setSuppressPublicCandidates(other.getSuppressPublicCandidates());
        setSuppressRelayCandidates(other.getSuppressRelayCandidates());

        setDtlsCertificate(other.getDtlsCertificate());

        // Going through the setters re-runs their range and parity checks on the copied values.
        setRtpPortMin(other.getRtpPortMin());
        setRtpPortMax(other.getRtpPortMax());
        setSctpPortMin(other.getSctpPortMin());
        setSctpPortMax(other.getSctpPortMax());

        setCandidateMode(other.getCandidateMode());
        setEarlyCandidatesTimeout(other.getEarlyCandidatesTimeout());

        // The array reference is shared, so later changes to the array's elements show up in both
        // conferences.
        setVirtualAdapters(other.getVirtualAdapters());
    }
    /**
     * A new random GUID is drawn per instance and has no setter, so each conference keeps its own
     * id even after copyFrom.
     */
    private String id = fm.Guid.newGuid().toString();

    /**
     * Get an ID used to uniquely identify the conference.
     * @return An ID used to uniquely identify the conference.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get the candidate mode.
     * @return The candidate mode.
     */
    private CandidateMode candidateMode = CandidateMode.Late;
    public CandidateMode getCandidateMode()
    {
        return candidateMode;
    }

    private Certificate _dtlsCertificate;

    /**
     * Get the certificate provided to DTLS requests during the handshake.
     * @return The certificate provided to DTLS requests during the handshake.
     */
    public Certificate getDtlsCertificate()
    {
        return _dtlsCertificate;
    }

    /**
     * Five hundred by default.
     */
    private int earlyCandidatesTimeout = 500;

    /**
     * Get the amount of time to wait for early candidates to be gathered.
     * @return The amount of time to wait for early candidates to be gathered.
     */
    public int getEarlyCandidatesTimeout()
    {
        return earlyCandidatesTimeout;
    }

    /**
     * Get the password used to authenticate with relay servers.
     * @return The password used to authenticate with relay servers.
     */
    public String getRelayPassword()
    {
        String[] passwords = getRelayPasswords();
        // Only the first entry of the array is used; a null or empty array gives null.
        return (passwords == null || ArrayExtensions.getLength(passwords) <= 0) ? null : passwords[0];
    }

    private String[] _relayPasswords;

    /**
     * Get the passwords used to authenticate with relay servers.
     * @return The passwords used to authenticate with relay servers.
     */
    public String[] getRelayPasswords()
    {
        return _relayPasswords;
    }

    /**
     * Get the realm used to authenticate with relay servers.
     * @return The realm used to authenticate with relay servers.
     */
    public String getRelayRealm()
    {
        String[] realms = getRelayRealms();
        return (realms == null || ArrayExtensions.getLength(realms) <= 0) ? null : realms[0];
    }

    private String[] _relayRealms;

    /**
     * Get the realms used to authenticate with relay servers.
     * @return The realms used to authenticate with relay servers.
     */
    public String[] getRelayRealms()
    {
        return _relayRealms;
    }

    /**
     * Get the username used to authenticate with relay servers.
     * @return The username used to authenticate with relay servers.
     */
    public String getRelayUsername()
    {
        String[] usernames = getRelayUsernames();
        return (usernames == null || ArrayExtensions.getLength(usernames) <= 0) ? null : usernames[0];
    }

    private String[] _relayUsernames;

    /**
     * Get the usernames used to authenticate with relay servers.
     * @return The usernames used to authenticate with relay servers.
     */
    public String[] getRelayUsernames()
    {
        return _relayUsernames;
    }

    /**
     * The bounds 1024 and 65534 match the range enforced by the setters, and both are even as RTP
     * setters require.
     */
    private int rtpPortMax = 65534;

    /**
     * Get the maximum RTP port to reserve within the given range.
     * @return The maximum RTP port to reserve within the given range.
     */
    public int getRtpPortMax()
    {
        return rtpPortMax;
    }

    private int rtpPortMin = 1024;

    /**
     * Get the minimum RTP port to reserve within the given range.
     * @return The minimum RTP port to reserve within the given range.
     */
    public int getRtpPortMin()
    {
        return rtpPortMin;
    }

    private int sctpPortMax = 65534;

    /**
     * Get the maximum SCTP port to reserve within the given range.
     * @return The maximum SCTP port to reserve within the given range.
     */
    public int getSctpPortMax()
    {
        return sctpPortMax;
    }

    private int sctpPortMin = 1024;

    /**
     * Get the minimum SCTP port to reserve within the given range.
     * @return The minimum SCTP port to reserve within the given range.
     */
    public int getSctpPortMin()
    {
        return sctpPortMin;
    }

    /**
     * Get the address of the server used for candidate negotiation.
     * @return The address of the server used for candidate negotiation.
     */
    public String getServerAddress()
    {
        String[] addresses = getServerAddresses();
        return (addresses == null || ArrayExtensions.getLength(addresses) <= 0) ? null : addresses[0];
    }

    private String[] _serverAddresses;

    /**
     * Get the addresses of the servers used for candidate negotiation.
     * @return The addresses of the servers used for candidate negotiation.
     */
    public String[] getServerAddresses()
    {
        return _serverAddresses;
    }

    /**
     * Get the IP address of the server used for candidate negotiation.
     * @return The IP address of the server used for candidate negotiation.
     */
    public String getServerIPAddress()
    {
        // The whole address string, port included if present, is returned, not only the host part.
        return this.getServerAddress();
    }

    /**
     * Get the port of the server used for candidate negotiation.
     * @return The port of the server used for candidate negotiation.
     */
    public int getServerPort()
    {
        // 3478 is the fallback when no server address is set; parseAddress returns true for any
        // non-null value, so a set address always decides the result.
        int result = 3478;
        String value = getServerAddress();
        if (value != null)
        {
            fm.Holder<String> hostHolder = new fm.Holder<String>(null);
            fm.IntegerHolder portHolder = new fm.IntegerHolder(0);
            boolean parsed = parseAddress(value, hostHolder, portHolder);
            String host = hostHolder.getValue();
            int port = portHolder.getValue();

            if (parsed)
            {
                result = port;
            }
        }
        return result;
    }

    /**
     * Get the streams to include in the offer or answer.
     * @return The streams to include in the offer or answer.
     */
    private Stream[] streams;
    public Stream[] getStreams()
    {
        return streams;
    }

    private boolean _suppressPrivateCandidates;

    /**
     * Get whether private candidates should be suppressed.
     * @return Whether private candidates should be suppressed.
     */
    public boolean getSuppressPrivateCandidates()
    {
        return _suppressPrivateCandidates;
    }

    private boolean _suppressPublicCandidates;

    /**
     * Get whether public candidates should be suppressed.
     * @return Whether public candidates should be suppressed.
     */
    public boolean getSuppressPublicCandidates()
    {
        return _suppressPublicCandidates;
    }

    private boolean _suppressRelayCandidates;

    /**
     * Get whether relay candidates should be suppressed.
     * @return Whether relay candidates should be suppressed.
     */
    public boolean getSuppressRelayCandidates()
    {
        return _suppressRelayCandidates;
    }

    /**
     * Get the virtual adapters to use during candidate gathering.
     * @return The virtual adapters to use during candidate gathering.
     */
    private VirtualAdapter[] _virtualAdapters;
    public VirtualAdapter[] getVirtualAdapters()
    {
        return _virtualAdapters;
    }

    // parses "host:port" addresses, defaulting the port to 3478
    static boolean parseAddress(String value, fm.Holder<String> host, fm.IntegerHolder port)
    {
        boolean result = false;

        host.setValue(null);
        port.setValue(3478);

        if (value != null)
        {
            // Splitting on every colon means "host:port" yields two parts but an IPv6 literal
            // yields many, with only the first two looked at.
            String[] components = fm.StringExtensions.split(value, new char[] { ':' });
            if (ArrayExtensions.getLength(components) > 0)
            {
                host.setValue(components[0]);
            }
            // A failed integer parse may already have written to port, so the default is restored
            // on the next step.
            boolean tryParse = ArrayExtensions.getLength(components) > 1 && fm.ParseAssistant.tryParseIntegerValue(components[1], port);
            if (ArrayExtensions.getLength(components) > 1 && tryParse == false)
            {
                port.setValue(3478);
            }
            // Any non-null value counts as parsed, even an empty string or one with no port, which
            // keeps 3478.
            result = true;
        }

        return result;
    }

    /**
     * Set the candidate mode.
     * @param candidateMode The candidate mode.
     */
    public void setCandidateMode(CandidateMode candidateMode)
    {
        this.candidateMode = candidateMode;
    }

    /**
     * Set the certificate provided to DTLS requests during the handshake.
     * @param dtlsCertificate The certificate provided to DTLS requests during the handshake.
     */
    public void setDtlsCertificate(Certificate dtlsCertificate)
    {
        _dtlsCertificate = dtlsCertificate;
    }

    /**
     * Set the amount of time to wait for early candidates to be gathered.
     * @param earlyCandidatesTimeout The amount of time to wait for early candidates to be gathered.
     */
    public void setEarlyCandidatesTimeout(int earlyCandidatesTimeout)
    {
        this.earlyCandidatesTimeout = earlyCandidatesTimeout;
    }

    /**
     * Set the password used to authenticate with relay servers.
     * @param password The password used to authenticate with relay servers.
     */
    public void setRelayPassword(String password)
    {
        if (password == null)
        {
            setRelayPasswords(null);
        }
        else
        {
            setRelayPasswords(new String[] { password });
        }
    }

    /**
     * Set the passwords used to authenticate with relay servers.
     * @param passwords The passwords used to authenticate with relay servers.
     */
    public void setRelayPasswords(String[] passwords)
    {
        _relayPasswords = passwords;
    }

    /**
     * Set the realm used to authenticate with relay servers.
     * @param realm The realm used to authenticate with relay servers.
     */
    public void setRelayRealm(String realm)
    {
        if (realm == null)
        {
            setRelayRealms(null);
        }
        else
        {
            setRelayRealms(new String[] { realm });
        }
    }

    /**
     * Set the realms used to authenticate with relay servers.
     * @param realms The realms used to authenticate with relay servers.
     */
    public void setRelayRealms(String[] realms)
    {
        _relayRealms = realms;
    }

    /**
     * Set the username used to authenticate with relay servers.
     * @param username The username used to authenticate with relay servers.
     */
    public void setRelayUsername(String username)
    {
        if (username == null)
        {
            setRelayUsernames(null);
        }
        else
        {
            setRelayUsernames(new String[] { username });
        }
    }

    /**
     * Set the  usernames used to authenticate with relay servers.
     * @param usernames The usernames used to authenticate with relay servers.
     */
    public void setRelayUsernames(String[] usernames)
    {
        _relayUsernames = usernames;
    }

    /**
     * Set the maximum RTP port to reserve within the given range. Must be even and between 1024 and 65534.
     * @param rtpPortMax The maximum RTP port to reserve within the given range.
     */
    public void setRtpPortMax(int rtpPortMax)
    {
        // An odd negative value gives -1 here, not 1, so it passes this check and is caught by the
        // range test below.
        if (rtpPortMax % 2 == 1)
        {
            throw sneakyThrow(new Exception("RTP port numbers must be even."));
        }

        // The min and max setters check each value alone; nothing stops min from exceeding max.
        if (rtpPortMax < 1024 || rtpPortMax > 65534)
        {
            throw sneakyThrow(new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534."));
        }

        this.rtpPortMax = rtpPortMax;
    }

    /**
     * Set the minimum RTP port to reserve within the given range. Must be even and between 1024 and 65534.
     * @param rtpPortMin The minimum RTP port to reserve within the given range.
     */
    public void setRtpPortMin(int rtpPortMin)
    {
        if (rtpPortMin % 2 == 1)
        {
            throw sneakyThrow(new Exception("RTP port numbers must be even."));
        }

        if (rtpPortMin < 1024 || rtpPortMin > 65534)
        {
            throw sneakyThrow(new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534."));
        }

        this.rtpPortMin = rtpPortMin;
    }

    /**
     * Set the maximum SCTP port to reserve within the given range. Must be between 1024 and 65534.
     * @param sctpPortMax The maximum SCTP port to reserve within the given range.
     */
    public void setSctpPortMax(int sctpPortMax)
    {
        // Unlike RTP, SCTP ports may be odd.
        if (sctpPortMax < 1024 || sctpPortMax > 65534)
        {
            throw sneakyThrow(new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534."));
        }

        this.sctpPortMax = sctpPortMax;
    }

    /**
     * Set the minimum SCTP port to reserve within the given range. Must be between 1024 and 65534.
     * @param sctpPortMin The minimum SCTP port to reserve within the given range.
     */
    public void setSctpPortMin(int sctpPortMin)
    {
        if (sctpPortMin < 1024 || sctpPortMin > 65534)
        {
            throw sneakyThrow(new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534."));
        }

        this.sctpPortMin = sctpPortMin;
    }

    /**
     * Set the address of the server used for candidate negotiation.
     * @param serverAddress The address of the server used for candidate negotiation.
     */
    public void setServerAddress(String serverAddress)
    {
        if (serverAddress == null)
        {
            setServerAddresses(null);
        }
        else
        {
            setServerAddresses(new String[] { serverAddress });
        }
    }

    /**
     * Set the addresses of the servers used for candidate negotiation.
     * @param serverAddresses The addresses of the servers used for candidate negotiation.
     */
    public void setServerAddresses(String[] serverAddresses)
    {
        _serverAddresses = serverAddresses;
    }

    /**
     * Set the IP address of the server used for candidate negotiation.
     * @param serverIPAddress The IP address of the server used for candidate negotiation.
     */
    public void setServerIPAddress(String serverIPAddress)
    {
        this.setServerAddress(serverIPAddress);
    }

    /**
     * Set the port of the server used for candidate negotiation.
     * @param serverPort The port of the server used for candidate negotiation.
     */
    public void setServerPort(int serverPort)
    {
        String host = null;
        String value = getServerAddress();

        if (value != null)
        {
            fm.Holder<String> hostHolder = new fm.Holder<String>(null);
            fm.IntegerHolder portHolder = new fm.IntegerHolder(0);
            boolean parsed = parseAddress(value, hostHolder, portHolder);
            host = hostHolder.getValue();
            int port = portHolder.getValue();

            if (!parsed)
            {
                // Because parseAddress fails only on null, and this branch runs only for non-null
                // values, this error is not reached by the shown code.
                fm.Log.error("Could not parse existing server address.");
            }
        }

        // The rebuilt address replaces the whole address list with a single entry, dropping any
        // others.
        this.setServerAddress(fm.StringExtensions.format("{0}:{1}",
            host == null ? "127.0.0.1" : host,
            fm.IntegerExtensions.toString(serverPort)
        ));
    }

    /**
     * Set the streams to include in the offer or answer.
     * @param streams The streams to include in the offer or answer.
     */
    public void setStreams(Stream[] streams)
    {
        // Streams may not be null, but an empty array is accepted.
        if (streams == null)
        {
            throw sneakyThrow(new Exception("Streams cannot be null."));
        }

        this.streams = streams;
    }

    /**
     * Set whether private candidates should be suppressed.
     * @param suppressPrivateCandidates Whether private candidates should be suppressed.
     */
    public void setSuppressPrivateCandidates(boolean suppressPrivateCandidates)
    {
        _suppressPrivateCandidates = suppressPrivateCandidates;
    }

    /**
     * Set whether public candidates should be suppressed.
     * @param suppressPublicCandidates Whether public candidates should be suppressed.
     */
    public void setSuppressPublicCandidates(boolean suppressPublicCandidates)
    {
        _suppressPublicCandidates = suppressPublicCandidates;
    }

    /**
     * Set whether relay candidates should be suppressed.
     * @param suppressRelayCandidates Whether relay candidates should be suppressed.
     */
    public void setSuppressRelayCandidates(boolean suppressRelayCandidates)
    {
        _suppressRelayCandidates = suppressRelayCandidates;
    }

    /**
     * Set the virtual adapters to use during candidate gathering.
     * @param virtualAdapters The virtual adapters to use during candidate gathering.
     */
    public void setVirtualAdapters(VirtualAdapter[] virtualAdapters)
    {
        _virtualAdapters = virtualAdapters;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
