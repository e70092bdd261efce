/*
 * Holds a Guid reference; the no-argument constructor leaves it absent, and getValue then returns
 * null instead of throwing.
 */
package fm;

/**
 * A Guid that may be absent; an absent one reads as null (callers read it before checking).
 */
public class NullableGuid
{
    private Guid value;

    public NullableGuid()
    {
    }

    public NullableGuid(Guid value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    public Guid getValue()
    {
        return value;
    }
}
