/*
 * Holds an Integer reference in which null means absent, checked as in NullableBoolean.
 */
package fm;

/**
 * An integer that may be absent. Reading the value of an absent one throws.
 */
public class NullableInteger
{
    private Integer value;

    public NullableInteger()
    {
    }

    public NullableInteger(Integer value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    public boolean hasValue()
    {
        // Alias of getHasValue.
        return getHasValue();
    }

    public int getValue()
    {
        if (value == null)
        {
            throw new IllegalStateException("Nullable object must have a value.");
        }
        // The check above keeps unboxing from meeting null.
        return value;
    }
}
