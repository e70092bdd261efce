/*
 * Records the remote address a TURN permission was granted for; it has a setter only.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a granted TURN permission.
 */
class ICECreatePermissionSuccessArgs extends Dynamic
{
    private TransportAddress _remoteAddress;

    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
}
