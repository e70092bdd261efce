/*
 * Wraps one boolean that a callee can set and the caller can read back afterwards.
 */
package fm;

/**
 * A mutable value, used as an out-parameter.
 */
public class BooleanHolder
{
    private boolean value;

    public BooleanHolder(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
