/*
 * Pairs a callback with one stored argument, so it can be run later through execute.
 */
package fm;

/**
 * A callback paired with the state it is to receive.
 */
public class CallbackState
{
    private SingleAction<Object> callback;
    private Object state;

    public CallbackState(SingleAction<Object> callback, Object state)
    {
        this.callback = callback;
        this.state = state;
    }

    public void execute()
    {
        callback.invoke(state);
    }
}
