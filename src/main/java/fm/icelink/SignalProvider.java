package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

/// <summary>
/// Represents a signal provider.
/// </summary>
public abstract class SignalProvider extends Dynamic {

    /**
     * Handlers for received candidates, chained through Delegate.combine; stays null until one is
     * added, so raiseCandidate must check for null before invoking.
     */
    private SingleAction _receivedCandidate;
    void addReceivedCandidate(final SingleAction value) {
        _receivedCandidate = (SingleAction)Delegate.combine(_receivedCandidate, value);
    }
    void removeReceivedCandidate(final SingleAction value) {
        _receivedCandidate = (SingleAction)Delegate.remove(_receivedCandidate, value);
    }

    /**
     * Handlers for received offers and answers, chained the same way as the candidate handlers and
     * null until one is added.
     */
    private SingleAction _receivedOfferAnswer;
    void addReceivedOfferAnswer(final SingleAction value) {
        _receivedOfferAnswer = (SingleAction)Delegate.combine(_receivedOfferAnswer, value);
    }
    void removeReceivedOfferAnswer(final SingleAction value) {
        _receivedOfferAnswer = (SingleAction)Delegate.remove(_receivedOfferAnswer, value);
    }

    private String _conferenceId;

    /// <summary>
    /// Gets the associated conference identifier.
    /// </summary>
    public String getConferenceId() {
        return _conferenceId;
    }

    private void setConferenceId(final String value) {
        _conferenceId = value;
    }

    /// <summary>
    /// Occurs when a candidate is being sent. This should transmit the candidate to
    /// the associated remote signal provider via the signaling channel.
    /// </summary>
    /// <param name="e">An action event associated with the <see cref="SignalProvider"/>.</param>
    public abstract void sendCandidate(SendCandidateArgs e);

    /// <summary>
    /// Occurs when an offer/answer is being sent.
    /// This should transmit the offer/answer to the
    /// associated remote signal provider via the signaling channel.
    /// </summary>
    /// <param name="e">An action event associated with the <see cref="SignalProvider"/>.</param>
    public abstract void sendOfferAnswer(SendOfferAnswerArgs e);

    /// <summary>
    /// Starts the signal provider.
    /// </summary>
    /// <param name="e">A start event associated with the <see cref="SignalProvider"/>.</param>
    public abstract void start(StartArgs e);

    /// <summary>
    /// Stops the signal provider.
    /// </summary>
    /// <param name="e">A stop event associated with the <see cref="SignalProvider"/>.</param>
    public abstract void stop(StopArgs e);

    public void raiseCandidate(ReceiveCandidateArgs e) {
        // The field is copied to a local first so that a handler removed on another thread between
        // the null check and the invoke cannot cause a null dereference.
        SingleAction receivedCandidate = _receivedCandidate;
        if (receivedCandidate != null) { receivedCandidate.invoke(e); }
    }

    /**
     * Passes a received offer or answer to every registered handler in one call; does nothing when
     * no handler is registered.
     */
    public void raiseOfferAnswer(ReceiveOfferAnswerArgs e) {
        SingleAction receivedOfferAnswer = _receivedOfferAnswer;
        if (receivedOfferAnswer != null) { receivedOfferAnswer.invoke(e); }
    }

    /// <summary>
    /// Creates a new signal provider with the specified conference identifier.
    /// </summary>
    /// <param name="conferenceId">The conference identifier.</param>
    public SignalProvider(String conferenceId) {
        // The conference identifier is set once here and has no public setter, so it is fixed for
        // the life of the provider.
        setConferenceId(conferenceId);
    }

}
