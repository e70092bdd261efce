/*
 * Its setters are package-visible, so handlers can only read the link and the offer or answer.
 */
package fm.icelink;

/**
 * Arguments of the end of accepting an offer or answer.
 */
public class AcceptCompleteArgs extends fm.Dynamic
{
    private Link _link;
    private OfferAnswer _offerAnswer;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
