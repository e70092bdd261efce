package fm.icelink;

/**
 * The media is only received: "a=recvonly".
 */
public class SDPReceiveOnlyAttribute extends SDPAttribute
{
    public SDPReceiveOnlyAttribute()
    {
        super("recvonly", null);
    }
}
