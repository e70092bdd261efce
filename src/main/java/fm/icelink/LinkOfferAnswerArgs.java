/*
 * Holds the offer or answer to send; its setter is package-private, so only this package fills it
 * in.
 */
package fm.icelink;

/**
 * Arguments of the link offer/answer event: the offer or answer to signal to the peer.
 */
public class LinkOfferAnswerArgs extends BaseLinkArgs
{
    private OfferAnswer _offerAnswer;

    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
