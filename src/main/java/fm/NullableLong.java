package fm;

/**
 * A long that may be absent.
 */
public class NullableLong
{
    private Long value;

    public NullableLong(Long value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    /**
     * Returns the value, or 0 if absent.
     */
    public long getValueOrDefault()
    {
        return value == null ? 0 : value;
    }
}
