/*
 * A flag attribute that keeps no fields of its own and passes only its name up.
 */
package fm.icelink;

/**
 * The media is neither sent nor received: "a=inactive".
 */
public class SDPInactiveAttribute extends SDPAttribute
{
    public SDPInactiveAttribute()
    {
        super("inactive", null);
    }
}
