/*
 * Both fields are set only by the constructor, and the getters return them as stored, so the type
 * array handed out is the one passed in.
 */
package fm.icelink;

/**
 * The wire type of an attribute class and the delegate that builds it from a value.
 */
class STUNAttributeRegistration
{
    private byte[] _typeBytes;
    private STUNAttributeCreationDelegate _creationDelegate;

    public STUNAttributeRegistration(byte[] typeBytes, STUNAttributeCreationDelegate creationDelegate)
    {
        _typeBytes = typeBytes;
        _creationDelegate = creationDelegate;
    }

    public byte[] getTypeBytes()
    {
        return _typeBytes;
    }

    public STUNAttributeCreationDelegate getCreationDelegate()
    {
        return _creationDelegate;
    }
}
