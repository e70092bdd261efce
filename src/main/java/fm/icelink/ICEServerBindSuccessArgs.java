/*
 * Carries a successful STUN binding to its handler. The host candidate and the resulting
 * server-reflexive candidate have getters, which are what the handler reads. The media stream and
 * the server address are only set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a STUN binding: the server-reflexive candidate the server saw.
 */
class ICEServerBindSuccessArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    /**
     * Returns the host candidate that sent the binding, so a handler can link the reflexive
     * candidate to its base.
     */
    ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }
    ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
}
