package fm;

/**
 * A callback taking one argument. Subclasses override invoke, or (when built with a target)
 * invokeDynamic, which receives the argument untyped.
 */
public abstract class SingleAction<T>
{
    public SingleAction()
    {
    }

    /**
     * The target is the object the callback belongs to; nothing reads it, so it is not kept.
     */
    public SingleAction(Object target)
    {
    }

    public void invoke(T arg)
    {
        invokeDynamic(arg);
    }

    protected void invokeDynamic(Object arg)
    {
        throw new UnsupportedOperationException("SingleAction subclasses must override invoke or invokeDynamic.");
    }
}
