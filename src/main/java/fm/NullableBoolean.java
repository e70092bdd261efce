/*
 * Holds a Boolean reference in which null means absent.
 */
package fm;

/**
 * A boolean that may be absent. Reading the value of an absent one throws.
 */
public class NullableBoolean
{
    private Boolean value;

    public NullableBoolean()
    {
    }

    public NullableBoolean(Boolean value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    /**
     * Alias of getHasValue, so callers may use either name.
     */
    public boolean hasValue()
    {
        return getHasValue();
    }

    public boolean getValue()
    {
        if (value == null)
        {
            throw new IllegalStateException("Nullable object must have a value.");
        }
        // Unboxing cannot meet null here because of the check above.
        return value;
    }
}
