/*
 * Reports why a link went down with an optional exception, a reason string and boolean flags. Each
 * flag stays false unless the link code sets it, so a handler may find several flags set or none.
 */
package fm.icelink;

/**
 * Arguments of the link down event: why the link went down.
 */
public class LinkDownArgs extends BaseLinkArgs
{
    /**
     * Stays null unless setException is called, so a handler should check it before use.
     */
    private Exception _exception;
    private String _reason;
    /**
     * Unlike the other flags, which name specific causes, this one reports a timeout.
     */
    private boolean _timedOut;
    private boolean _isSwitchingRoles;
    private boolean _newOfferReceived;
    private boolean _deadStreamDetected;
    private boolean _relayFailureDetected;

    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
    public String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }
    public boolean getTimedOut() { return _timedOut; }
    void setTimedOut(boolean value) { _timedOut = value; }
    public boolean getIsSwitchingRoles() { return _isSwitchingRoles; }
    void setIsSwitchingRoles(boolean value) { _isSwitchingRoles = value; }
    public boolean getNewOfferReceived() { return _newOfferReceived; }
    void setNewOfferReceived(boolean value) { _newOfferReceived = value; }
    public boolean getDeadStreamDetected() { return _deadStreamDetected; }
    void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }
    public boolean getRelayFailureDetected() { return _relayFailureDetected; }
    void setRelayFailureDetected(boolean value) { _relayFailureDetected = value; }
}
