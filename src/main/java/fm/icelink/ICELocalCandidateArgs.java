/*
 * Holds one local candidate found during gathering, readable and settable.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a local candidate found while gathering.
 */
class ICELocalCandidateArgs extends Dynamic
{
    private ICECandidate _candidate;

    ICECandidate getCandidate() { return _candidate; }
    void setCandidate(ICECandidate value) { _candidate = value; }
}
