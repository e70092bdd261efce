package fm.icelink;

/**
 * Represents the arguments supplied to the accept method.
 */
public class AcceptArgs extends fm.Dynamic
{
    /**
     * Create the arguments supplied to the accept method.
     * @param offerAnswer The offer or answer to accept.
     */
    public AcceptArgs(OfferAnswer offerAnswer)
    {
        // A null offer or answer is rejected up front, so getOfferAnswer never returns null right
        // after construction, though setOfferAnswer can still store null later.
        if (offerAnswer == null)
        {
            // The checked Exception is thrown through sneakyThrow, so callers see it without a
            // throws clause and cannot rely on catching a RuntimeException.
            throw sneakyThrow(new Exception("offerAnswer cannot be null."));
        }

        setOfferAnswer(offerAnswer);
    }

    /**
     * Create the arguments from a JSON string.
     * @param json The JSON string.
     * @return The arguments.
     */
    public static AcceptArgs fromJson(String json)
    {
        return Serializer.deserializeAcceptArgs(json);
    }


    private OfferAnswer _offerAnswer;

    /**
     * Get the offer or answer.
     * @return The offer or answer.
     */
    public OfferAnswer getOfferAnswer()
    {
        return _offerAnswer;
    }

    /**
     * An action called at the end of an operation.
     */
    private fm.SingleAction _onComplete;

    /**
     * An action called at the end of an operation.
     * @return An action called at the end of an operation.
     */
    public fm.SingleAction getOnComplete()
    {
        return _onComplete;
    }

    /**
     * An action called at the end of an operation.
     * @param onComplete An action called at the end of an operation.
     */
    public void setOnComplete(fm.SingleAction onComplete)
    {
        _onComplete = onComplete;
    }

    /**
     * An action called when an operation fails.
     */
    private fm.SingleAction _onFailure;

    /**
     * An action called when an operation fails.
     * @return An action called when an operation fails.
     */
    public fm.SingleAction getOnFailure()
    {
        return _onFailure;
    }

    /**
     * An action called when an operation fails.
     * @param onFailure An action called when an operation fails.
     */
    public void setOnFailure(fm.SingleAction onFailure)
    {
        _onFailure = onFailure;
    }

    /**
     * An action called when an operation succeeds.
     */
    private fm.SingleAction _onSuccess;

    /**
     * An action called when an operation succeeds.
     * @return An action called when an operation succeeds.
     */
    public fm.SingleAction getOnSuccess()
    {
        return _onSuccess;
    }

    /**
     * An action called when an operation succeeds.
     * @param onSuccess An action called when an operation succeeds.
     */
    public void setOnSuccess(fm.SingleAction onSuccess)
    {
        _onSuccess = onSuccess;
    }

    /**
     * Set the offer or answer.
     * @param offerAnswer The offer or answer.
     */
    public void setOfferAnswer(OfferAnswer offerAnswer)
    {
        _offerAnswer = offerAnswer;
    }

    /**
     * Convert the arguments to JSON.
     * @return The JSON string.
     */
    public String toJson()
    {
        // The instance form delegates to the static overload, so both produce the same serializer
        // output.
        return AcceptArgs.toJson(this);
    }

    /**
     * Convert the arguments to JSON.
     * @param self The arguments.
     * @return The JSON string.
     */
    public static String toJson(AcceptArgs self)
    {
        return Serializer.serializeAcceptArgs(self);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets a checked exception escape a method that declares none; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
