/*
 * Declares a callback with three typed arguments and no result.
 */
package fm;

/**
 * A callback taking 3 arguments.
 */
public abstract class Action3<T1, T2, T3>
{
    public abstract void invoke(T1 arg1, T2 arg2, T3 arg3);
}
