/*
 * Reports the end of a TURN allocation attempt, whether or not it succeeded. It carries the media
 * stream, the host candidate used, the server address and the credentials and realm that were used
 * for the request.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the end of a TURN allocation attempt.
 */
class ICEServerAllocateCompleteArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;
    private String _username;
    private String _password;
    /**
     * Holds the realm string exactly as the allocating code sets it, next to the username and
     * password.
     */
    private String _realm;

    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }
    void setUsername(String value) { _username = value; }
    void setPassword(String value) { _password = value; }
    void setRealm(String value) { _realm = value; }
}
