/*
 * Box for an int that a method overwrites to hand back a second result.
 */
package fm;

/**
 * A mutable value, used as an out-parameter.
 */
public class IntegerHolder
{
    private int value;

    public IntegerHolder(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
