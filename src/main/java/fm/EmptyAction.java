/*
 * An interface, so a lambda can implement it, unlike the abstract action classes.
 */
package fm;

/**
 * A callback taking no arguments.
 */
public interface EmptyAction
{
    void invoke();
}
