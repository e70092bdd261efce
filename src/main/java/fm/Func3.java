/*
 * Functional interface taking two arguments despite its name, and returning nothing.
 */
package fm;

/**
 * A two-argument callback returning nothing; the Serializer's serialize methods call it with the
 * item and the map of property names to raw JSON values to fill.
 */
public interface Func3<T1, T2>
{
    void invoke(T1 arg1, T2 arg2);
}
