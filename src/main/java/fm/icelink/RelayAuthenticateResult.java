/*
 * Each constructor sets one of the two values and leaves the other null, so a result holds either
 * a password or a key, never both.
 */
package fm.icelink;

/**
 * The answer of the relay authenticate function: the user's password, or the long-term key
 * (MD5 of "username:realm:password") when the password is not stored. Returning null refuses
 * the user.
 */
public class RelayAuthenticateResult
{
    private String _password;
    private byte[] _longTermKeyBytes;

    public RelayAuthenticateResult(String password)
    {
        _password = password;
    }

    public RelayAuthenticateResult(byte[] longTermKeyBytes)
    {
        _longTermKeyBytes = longTermKeyBytes;
    }

    public String getPassword()
    {
        return _password;
    }

    public byte[] getLongTermKeyBytes()
    {
        return _longTermKeyBytes;
    }
}
