/*
 * Holds the link and the created offer or answer; the setters are package-private, so code outside
 * fm.icelink can only read these values.
 */
package fm.icelink;

/**
 * Arguments of a created offer or answer.
 */
public class CreateSuccessArgs extends fm.Dynamic
{
    private Link _link;
    private OfferAnswer _offerAnswer;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
