/*
 * Wraps a Date reference; passing null to the constructor is the only way to make it absent.
 */
package fm;

import java.util.Date;

/**
 * A date that may be absent; an absent one reads as null.
 */
public class NullableDate
{
    private Date value;

    public NullableDate(Date value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    public Date getValue()
    {
        return value;
    }
}
