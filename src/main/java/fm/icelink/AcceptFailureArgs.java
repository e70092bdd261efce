/*
 * Its setters are package-visible; handlers read the link, the offer or answer, and the exception
 * that stopped the accept.
 */
package fm.icelink;

/**
 * Arguments of an offer or answer that could not be accepted.
 */
public class AcceptFailureArgs extends fm.Dynamic
{
    private Link _link;
    private OfferAnswer _offerAnswer;
    private Exception _exception;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
