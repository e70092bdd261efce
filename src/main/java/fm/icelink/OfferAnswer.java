/*
 * Holds one signalled session description. The JSON helpers only delegate to Serializer, so the
 * wire format is defined there.
 */
package fm.icelink;

/**
 * An SDP offer or answer with the ICE tie-breaker of its sender; JSON {sdpMessage, tieBreaker,
 * isOffer} through fm.icelink.Serializer.
 */
public class OfferAnswer
{
    private String _sdpMessage;
    /**
     * The sender's ICE tie-breaker, kept as text.
     */
    private String _tieBreaker;
    /**
     * True for an offer and false for an answer; false is also the value of a new instance.
     */
    private boolean _isOffer;

    public static OfferAnswer fromJson(String json)
    {
        return Serializer.deserializeOfferAnswer(json);
    }

    public static String toJson(OfferAnswer offerAnswer)
    {
        return Serializer.serializeOfferAnswer(offerAnswer);
    }

    public String getSdpMessage() { return _sdpMessage; }
    public void setSdpMessage(String value) { _sdpMessage = value; }
    public String getTieBreaker() { return _tieBreaker; }
    public void setTieBreaker(String value) { _tieBreaker = value; }
    public boolean getIsOffer() { return _isOffer; }
    public void setIsOffer(boolean value) { _isOffer = value; }
}
