/*
 * Carries one role token as its value and writes it as stored. The token is not checked against
 * the values SDPSetup offers.
 */
package fm.icelink;

/**
 * The DTLS role (RFC 4145): "a=setup:actpass", "active" or "passive" (see SDPSetup).
 */
public class SDPSetupAttribute extends SDPAttribute
{
    private String _setup;

    public SDPSetupAttribute(String setup)
    {
        super("setup", null);
        _setup = setup;
    }

    @Override
    String getValue()
    {
        return _setup;
    }

    public String getSetup()
    {
        return _setup;
    }
}
