/*
 * Holds the reason text the peer gave for closing, null until set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the peer closing the link.
 */
class ICEPeerCloseArgs extends Dynamic
{
    private String _reason;

    String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }
}
