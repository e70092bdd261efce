/*
 * Hands the callback and state to a new TimeoutTimer, which it starts with the delay in
 * milliseconds.
 */
package fm;

/**
 * Runs a callback later, on a background thread.
 */
public class Deferrer
{
    @SuppressWarnings("unchecked")
    public static void defer(SingleAction callback, int delayMilliseconds, Object state)
    {
        new TimeoutTimer(callback, state).start(delayMilliseconds);
    }
}
