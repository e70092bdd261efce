/*
 * Its setters are package-visible, so handlers can only read the link and the accepted offer or
 * answer.
 */
package fm.icelink;

/**
 * Arguments of an accepted offer or answer.
 */
public class AcceptSuccessArgs extends fm.Dynamic
{
    private Link _link;
    private OfferAnswer _offerAnswer;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
