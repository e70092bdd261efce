/*
 * Records, with a setter only, the remote address a TURN permission request was made for.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the completion of a TURN permission request.
 */
class ICECreatePermissionCompleteArgs extends Dynamic
{
    private TransportAddress _remoteAddress;

    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
}
