package fm;

/**
 * Base of the asynchronous socket operation arguments: the caller's state and the callbacks. A
 * callback left null is skipped.
 */
public class SocketArgs extends Dynamic
{
    private Object state;
    private SingleAction onSuccess;
    private SingleAction onFailure;
    private SingleAction onComplete;

    public SocketArgs(Object state)
    {
        this.state = state;
    }

    public Object getState()
    {
        return state;
    }

    public SingleAction getOnSuccess()
    {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction onSuccess)
    {
        this.onSuccess = onSuccess;
    }

    public SingleAction getOnFailure()
    {
        return onFailure;
    }

    public void setOnFailure(SingleAction onFailure)
    {
        this.onFailure = onFailure;
    }

    /**
     * Runs after success or failure, once per operation.
     */
    public SingleAction getOnComplete()
    {
        return onComplete;
    }

    public void setOnComplete(SingleAction onComplete)
    {
        this.onComplete = onComplete;
    }
}
