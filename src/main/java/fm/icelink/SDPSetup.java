/*
 * Supplies the three DTLS role tokens that SDPSetupAttribute carries as its value.
 */
package fm.icelink;

/**
 * Values of "a=setup" (RFC 4145 section 4).
 */
public class SDPSetup
{
    public static String getActive()
    {
        return "active";
    }

    public static String getPassive()
    {
        return "passive";
    }

    public static String getActPass()
    {
        return "actpass";
    }
}
