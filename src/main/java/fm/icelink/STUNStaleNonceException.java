/*
 * Exception for a Stale Nonce response that keeps the response's NONCE and REALM, so a retry can
 * use the new nonce.
 */
package fm.icelink;

/**
 * Stale Nonce; the error response's NONCE and REALM let the client retry with the new nonce.
 */
class STUNStaleNonceException extends STUNException
{
    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    /**
     * Built this way, both attributes stay null.
     */
    public STUNStaleNonceException()
    {
        super("Stale Nonce");
    }

    STUNStaleNonceException(STUNMessage response)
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
