/*
 * A functional interface, so a lambda can serve as a thread body.
 */
package fm;

/**
 * The body of a ManagedThread; it receives the thread that runs it.
 */
public interface ManagedThreadStart
{
    void run(ManagedThread thread);
}
