/*
 * Abstract base, so implementations must be subclasses rather than lambdas.
 */
package fm;

/**
 * A function taking no arguments, returning a result.
 */
public abstract class EmptyFunction<R>
{
    public abstract R invoke();
}
