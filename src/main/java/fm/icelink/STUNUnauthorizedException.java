/*
 * Exception for an Unauthorized response that keeps the response's NONCE and REALM, so the client
 * can retry with credentials.
 */
package fm.icelink;

/**
 * Unauthorized; the error response's NONCE and REALM let the client retry with credentials.
 */
class STUNUnauthorizedException extends STUNException
{
    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * Built this way, both attributes stay null.
     */
    public STUNUnauthorizedException()
    {
        super("Unauthorized");
    }

    STUNUnauthorizedException(STUNMessage response)
    {
        this();
        // Whatever the response returns for NONCE and REALM is stored as is, including null.
        _nonce = response.getNonce();
        _realm = response.getRealm();
    }

    public STUNNonceAttribute getNonce()
    {
        return _nonce;
    }

    public STUNRealmAttribute getRealm()
    {
        return _realm;
    }
}
