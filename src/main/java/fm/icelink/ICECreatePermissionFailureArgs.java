/*
 * Pairs the remote address of a failed TURN permission request with its exception; only the
 * exception can be read back.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a failed TURN permission request.
 */
class ICECreatePermissionFailureArgs extends Dynamic
{
    private TransportAddress _remoteAddress;
    private Exception _exception;

    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
    Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
