package fm;

/**
 * A one-argument callback, usable wherever a SingleAction is taken.
 */
public abstract class Action1<T> extends SingleAction<T>
{
}
