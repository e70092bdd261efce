/*
 * Two-argument callbacks, one of the kinds Delegate can combine into multicasts.
 */
package fm;

/**
 * A callback taking 2 arguments.
 */
public abstract class DoubleAction<T1, T2>
{
    public abstract void invoke(T1 arg1, T2 arg2);
}
