/*
 * Pairs a received candidate with the id of the peer that sent it; both are plain fields with
 * public setters.
 */
package fm.icelink;

/**
 * A candidate a signal provider received from a peer.
 */
public class ReceiveCandidateArgs extends fm.Dynamic
{
    private Candidate _candidate;
    private String _peerId;

    public Candidate getCandidate() { return _candidate; }
    public void setCandidate(Candidate value) { _candidate = value; }
    public String getPeerId() { return _peerId; }
    public void setPeerId(String value) { _peerId = value; }
}
