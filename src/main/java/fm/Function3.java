/*
 * Abstract three-argument function; Delegate cannot combine it.
 */
package fm;

/**
 * A function taking 3 arguments, returning a result.
 */
public abstract class Function3<T1, T2, T3, R>
{
    public abstract R invoke(T1 arg1, T2 arg2, T3 arg3);
}
