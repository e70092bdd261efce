package fm;

/**
 * A function taking 1 argument, returning a result.
 */
public abstract class SingleFunction<T, R>
{
    public abstract R invoke(T arg);
}
