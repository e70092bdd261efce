/*
 * Reports a failed STUN binding with the media stream, the host candidate, the server address and
 * the exception that ended the attempt.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a failed STUN binding to a server.
 */
class ICEServerBindFailureArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;
    /**
     * Stays null unless setException is called.
     */
    private Exception _exception;

    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }
    void setException(Exception value) { _exception = value; }
}
