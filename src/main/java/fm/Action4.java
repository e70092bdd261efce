/*
 * Declares a callback with four typed arguments and no result.
 */
package fm;

/**
 * A callback taking 4 arguments.
 */
public abstract class Action4<T1, T2, T3, T4>
{
    public abstract void invoke(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
}
