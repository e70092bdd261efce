/*
 * Carries the username, realm and TURN operation of one request. All three are set once by the
 * package-private constructor and are only read afterwards.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The credentials a TURN request names, given to the function passed to Server.enableRelay.
 */
public class RelayAuthenticateArgs extends Dynamic
{
    private String _username;
    private String _realm;
    private RelayOperation _operation;

    RelayAuthenticateArgs(String username, String realm, RelayOperation operation)
    {
        _username = username;
        _realm = realm;
        _operation = operation;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRealm()
    {
        return _realm;
    }

    public RelayOperation getOperation()
    {
        return _operation;
    }
}
