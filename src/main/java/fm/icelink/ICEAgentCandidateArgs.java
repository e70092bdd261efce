/*
 * Holds one local candidate, readable and settable, for handing to the peer.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a local candidate the agent offers to the peer.
 */
class ICEAgentCandidateArgs extends Dynamic
{
    private Candidate _candidate;

    Candidate getCandidate() { return _candidate; }
    void setCandidate(Candidate value) { _candidate = value; }
}
