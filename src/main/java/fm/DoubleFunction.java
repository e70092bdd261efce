/*
 * Two-argument function; Delegate has no multicast form for it, so combining two throws.
 */
package fm;

/**
 * A function taking 2 arguments, returning a result.
 */
public abstract class DoubleFunction<T1, T2, R>
{
    public abstract R invoke(T1 arg1, T2 arg2);
}
