/*
 * Declares a callback with five typed arguments and no result.
 */
package fm;

/**
 * A callback taking 5 arguments.
 */
public abstract class Action5<T1, T2, T3, T4, T5>
{
    public abstract void invoke(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
}
