/*
 * Describes why the agent went down: a free-text reason plus two flags telling whether a dead
 * stream or a relay failure was detected. All three stay null or false until set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the agent going down, with why.
 */
class ICEAgentDownArgs extends Dynamic
{
    private String _reason;
    private boolean _deadStreamDetected;
    private boolean _relayFailureDetected;

    String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }
    boolean getDeadStreamDetected() { return _deadStreamDetected; }
    void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }
    boolean getRelayFailureDetected() { return _relayFailureDetected; }
    void setRelayFailureDetected(boolean value) { _relayFailureDetected = value; }
}
