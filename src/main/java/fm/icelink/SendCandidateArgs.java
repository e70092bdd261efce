/*
 * Event arguments given to a signal provider: the candidate to send, plus the id and state of the
 * peer it goes to.
 */
package fm.icelink;

/**
 * A candidate a signal provider is to deliver to a peer.
 */
public class SendCandidateArgs extends fm.Dynamic
{
    private Candidate _candidate;
    private String _peerId;
    private Object _peerState;

    public Candidate getCandidate() { return _candidate; }
    /**
     * The setters are package-private, so only this package fills the args; handlers outside can
     * only read them.
     */
    void setCandidate(Candidate value) { _candidate = value; }
    public String getPeerId() { return _peerId; }
    void setPeerId(String value) { _peerId = value; }
    public Object getPeerState() { return _peerState; }
    void setPeerState(Object value) { _peerState = value; }
}
