/*
 * Records the accepted offer or answer and the media streams agreed on; both have setters only,
 * with no getters in this class.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a successful accept: the media streams the offer and answer agreed on.
 */
class ICEAcceptSuccessArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;
    private ICEMediaStream[] _mediaStreams;

    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
    void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
