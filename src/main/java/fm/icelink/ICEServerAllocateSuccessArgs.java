/*
 * Carries a successful TURN allocation to its handler with the stream, the host candidate, the
 * server and credentials, and the two candidates that resulted. Only the host candidate and the
 * two resulting candidates have getters, so they are what a success handler reads to add
 * candidates.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a TURN allocation: the relayed candidate and the server-reflexive one the server saw.
 */
class ICEServerAllocateSuccessArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;
    private ICEUdpHostCandidate _hostCandidate;
    private TransportAddress _serverAddress;
    private String _username;
    private String _password;
    private String _realm;
    /**
     * A UDP candidate on the relay side, distinct from the server-reflexive one below, so a
     * handler can use either or both.
     */
    private ICEUdpRelayedCandidate _relayedCandidate;
    private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

    void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
    /**
     * Returns the host candidate the allocation was sent from, which lets a handler tie the new
     * candidates to their base.
     */
    ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
    void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
    void setServerAddress(TransportAddress value) { _serverAddress = value; }
    void setUsername(String value) { _username = value; }
    void setPassword(String value) { _password = value; }
    void setRealm(String value) { _realm = value; }
    ICEUdpRelayedCandidate getRelayedCandidate() { return _relayedCandidate; }
    void setRelayedCandidate(ICEUdpRelayedCandidate value) { _relayedCandidate = value; }
    ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
    void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
}
