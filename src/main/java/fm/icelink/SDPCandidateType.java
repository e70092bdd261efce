/*
 * Maps ICE candidate classes to the type tokens written in an SDP candidate line. The four getters
 * return fixed tokens, and getCandidateTypeForCandidate picks one of them by testing the
 * candidate's class with instanceof.
 */
package fm.icelink;

/**
 * Candidate type names of "a=candidate" (RFC 5245 section 15.1).
 */
public class SDPCandidateType
{
    public static String getHost()
    {
        return "host";
    }

    public static String getServerReflexive()
    {
        return "srflx";
    }

    public static String getPeerReflexive()
    {
        return "prflx";
    }

    public static String getRelayed()
    {
        return "relay";
    }

    /**
     * The type name of a candidate class; UDP and TCP candidates of a kind share it. Null for any
     * other class.
     */
    public static String getCandidateTypeForCandidate(ICECandidate candidate)
    {
        // A null candidate fails every instanceof test and falls through to null. Server- and
        // peer-reflexive are matched only on their UDP classes, so any class not listed in these
        // tests gets null.
        if (candidate instanceof ICEUdpHostCandidate || candidate instanceof ICETcpHostCandidate)
        {
            return getHost();
        }
        if (candidate instanceof ICEUdpServerReflexiveCandidate)
        {
            return getServerReflexive();
        }
        if (candidate instanceof ICEUdpPeerReflexiveCandidate)
        {
            return getPeerReflexive();
        }
        if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate)
        {
            return getRelayed();
        }
        return null;
    }
}
