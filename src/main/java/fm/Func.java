/*
 * A functional interface, so a lambda can supply the factory.
 */
package fm;

/**
 * Creates a value; the factory argument of the Serializer's deserialize methods.
 */
public interface Func<R>
{
    R invoke();
}
