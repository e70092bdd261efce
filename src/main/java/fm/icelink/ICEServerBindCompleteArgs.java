/*
 * Reports the end of a STUN binding to a server with the media stream, the host candidate that
 * sent the binding and the server address.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the end of a STUN binding to a server.
 */
class ICEServerBindCompleteArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;

    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }
}
