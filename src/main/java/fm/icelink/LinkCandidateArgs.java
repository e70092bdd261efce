/*
 * Carries one local candidate to the link candidate event. The setter is package-private, so
 * handlers can read the candidate but not replace it.
 */
package fm.icelink;

/**
 * Arguments of the link candidate event: a local candidate to signal to the peer.
 */
public class LinkCandidateArgs extends BaseLinkArgs
{
    private Candidate _candidate;

    public Candidate getCandidate() { return _candidate; }
    void setCandidate(Candidate value) { _candidate = value; }
}
