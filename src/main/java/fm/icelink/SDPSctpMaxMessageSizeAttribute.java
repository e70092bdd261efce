/*
 * Holds the maximum SCTP message size as a long and writes it as its decimal text, with no range
 * check.
 */
package fm.icelink;

import fm.LongExtensions;

/**
 * The largest SCTP message the sender accepts (RFC 8841): "a=max-message-size:65536".
 */
public class SDPSctpMaxMessageSizeAttribute extends SDPAttribute
{
    private long _maxMessageSize;

    public SDPSctpMaxMessageSizeAttribute(long maxMessageSize)
    {
        super("max-message-size", null);
        _maxMessageSize = maxMessageSize;
    }

    @Override
    String getValue()
    {
        return LongExtensions.toString(_maxMessageSize);
    }

    public long getMaxMessageSize()
    {
        return _maxMessageSize;
    }
}
