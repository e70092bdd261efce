/*
 * Pairs a received offer or answer with the sending peer's id and state; the state is an untyped
 * object passed through as given.
 */
package fm.icelink;

/**
 * An offer or answer a signal provider received from a peer.
 */
public class ReceiveOfferAnswerArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;
    private String _peerId;
    private Object _peerState;

    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
    public String getPeerId() { return _peerId; }
    public void setPeerId(String value) { _peerId = value; }
    public Object getPeerState() { return _peerState; }
    public void setPeerState(Object value) { _peerState = value; }
}
