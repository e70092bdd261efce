package fm.icelink;

/**
 * Arguments for a create permission callback.
 */
public class CreatePermissionInfo {

    CreatePermissionInfo(STUNMessage request, STUNMessage response) {
        _request = request;
        _response = response;
    }

    /**
     * Used before a response exists, so getSuccess reports false until one is supplied.
     */
    CreatePermissionInfo(STUNMessage request) {
        this(request, null);
    }

    /**
     * Getters and setters read and write the request, so changes made through the setters go into
     * the outgoing request; the request must not be null.
     */
    private STUNMessage _request;
    private STUNMessage _response;

    /**
     * Gets the create permission request's nonce.
     */
    public String getNonce() {
        STUNNonceAttribute nonce = _request.getNonce();
        return nonce == null ? null : nonce.getValue();
    }

    /**
     * Gets the create permission request's peer address.
     */
    public TransportAddress getPeerAddress() {
        STUNXorPeerAddressAttribute xorPeerAddress = _request.getXorPeerAddress();
        // Unpacks the XOR-PEER-ADDRESS attribute into a plain address; without that attribute this
        // returns null, not an empty address.
        return xorPeerAddress == null ? null : new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
    }

    /**
     * Gets the create permission request's realm.
     */
    public String getRealm() {
        STUNRealmAttribute realm = _request.getRealm();
        return realm == null ? null : realm.getValue();
    }

    /**
     * Gets whether the create permission request was successful.
     */
    public boolean getSuccess() {
        boolean success = false;
        if (_response != null) {
            STUNMessageType messageType = _response.getMessageType();
            // Only a SuccessResponse message type counts as success; error responses and a missing
            // response both give false.
            if (messageType == null ? STUNMessageType.SuccessResponse == null : messageType.equals((Object)STUNMessageType.SuccessResponse)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Gets the create permission request's username.
     */
    public String getUsername() {
        STUNUsernameAttribute username = _request.getUsername();
        return username == null ? null : username.getValue();
    }

    /**
     * Set the nonce on the create permission request.
     */
    public void setNonce(String value) {
        // Replaces any existing nonce attribute with a new one built from the value.
        _request.setNonce(new STUNNonceAttribute(value));
    }

    /**
     * Set the realm on the create permission request.
     */
    public void setRealm(String value) {
        _request.setRealm(new STUNRealmAttribute(value));
    }

    /**
     * Set the username on the create permission request.
     */
    public void setUsername(String value) {
        _request.setUsername(new STUNUsernameAttribute(value));
    }

}
