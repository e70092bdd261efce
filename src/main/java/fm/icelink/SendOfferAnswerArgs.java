/*
 * Event arguments given to a signal provider: the offer or answer to deliver, plus the id and
 * state of the target peer.
 */
package fm.icelink;

/**
 * An offer or answer a signal provider is to deliver to a peer.
 */
public class SendOfferAnswerArgs extends fm.Dynamic
{
    private OfferAnswer _offerAnswer;
    private String _peerId;
    private Object _peerState;

    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    /**
     * The setters are package-private, so values are filled only from within this package, and
     * handlers see them read-only.
     */
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
    public String getPeerId() { return _peerId; }
    void setPeerId(String value) { _peerId = value; }
    public Object getPeerState() { return _peerState; }
    void setPeerState(Object value) { _peerState = value; }
}
