/*
 * A flag attribute that keeps no fields of its own and passes only its name up.
 */
package fm.icelink;

/**
 * The media is only sent: "a=sendonly".
 */
public class SDPSendOnlyAttribute extends SDPAttribute
{
    public SDPSendOnlyAttribute()
    {
        super("sendonly", null);
    }
}
