/*
 * A flag attribute that keeps no fields of its own and passes only its name up.
 */
package fm.icelink;

/**
 * The media is sent and received: "a=sendrecv".
 */
public class SDPSendReceiveAttribute extends SDPAttribute
{
    public SDPSendReceiveAttribute()
    {
        super("sendrecv", null);
    }
}
