/*
 * Wraps a STUN refresh request and, optionally, its response. Lifetime, nonce, realm and username
 * are read from and written to the request's attributes, so setters change the request object
 * itself. Success and time to expiry come only from the response. A missing attribute reads as -1
 * for numbers and null for strings.
 */
package fm.icelink;

public class RefreshInfo
{
    private STUNMessage _request;
    private STUNMessage _response;

    RefreshInfo(STUNMessage request, STUNMessage response)
    {
        _request = request;
        _response = response;
    }

    /**
     * With no response, getSuccess returns false and getTimeToExpiry returns -1.
     */
    RefreshInfo(STUNMessage request)
    {
        this(request, null);
    }

    public int getLifetime()
    {
        // The lifetime asked for in the request, as opposed to the one the response grants in
        // getTimeToExpiry.
        STUNLifetimeAttribute lifetime = _request.getLifetime();
        if (lifetime == null)
        {
            return -1;
        }
        else
        {
            return lifetime.getLifetime();
        }
    }

    public String getNonce()
    {
        STUNNonceAttribute nonce = _request.getNonce();
        if (nonce == null)
        {
            return null;
        }
        else
        {
            return nonce.getValue();
        }
    }

    public String getRealm()
    {
        STUNRealmAttribute realm = _request.getRealm();
        if (realm == null)
        {
            return null;
        }
        else
        {
            return realm.getValue();
        }
    }

    public boolean getSuccess()
    {
        boolean success = false;
        if (_response != null)
        {
            STUNMessageType messageType = _response.getMessageType();
            if (messageType == null)
            {
                // This branch only runs when the response carries no message type.
                success = messageType == STUNMessageType.SuccessResponse;
            }
            else
            {
                success = messageType.equals(STUNMessageType.SuccessResponse);
            }
        }
        return success;
    }

    /**
     * Returns -1 when there is no response, or the response has no lifetime attribute.
     */
    public int getTimeToExpiry()
    {
        int timeToExpiry = -1;
        if (_response != null)
        {
            STUNLifetimeAttribute lifetime = _response.getLifetime();
            if (lifetime != null)
            {
                timeToExpiry = lifetime.getLifetime();
            }
        }
        return timeToExpiry;
    }
    public String getUsername()
    {
        STUNUsernameAttribute username = _request.getUsername();
        if (username == null)
        {
            return null;
        }
        else
        {
            return username.getValue();
        }
    }
    public void setLifetime(int value)
    {
        // Zero is kept as a real lifetime attribute, while any negative value removes the
        // attribute, so getLifetime reads -1 again.
        if (value >= 0)
        {
            _request.setLifetime(new STUNLifetimeAttribute(value));
        }
        else
        {
            _request.setLifetime(null);
        }
    }
    public void setNonce(String value)
    {
        // Always installs a new attribute. Unlike setLifetime, none of these string setters can
        // remove one.
        _request.setNonce(new STUNNonceAttribute(value));
    }
    public void setRealm(String value)
    {
        _request.setRealm(new STUNRealmAttribute(value));
    }
    public void setUsername(String value)
    {
        _request.setUsername(new STUNUsernameAttribute(value));
    }
}
