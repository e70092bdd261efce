/*
 * Represents an error cause with code 10 that has no body, so its encoding is always the cause
 * code followed by a length of 4.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPCookieReceivedWhileShuttingDown extends SCTPErrorCause
{
    public static byte[] getBytes(SCTPCookieReceivedWhileShuttingDown errorCause)
    {
        ByteCollection returnVal = new ByteCollection();

        // Cause Code
        returnVal.addRange(BitAssistant.getShortBytesFromIntegerNetwork(errorCause._causeCode));

        // Cause Length
        returnVal.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4));

        return returnVal.toArray();
    }

    @Override
    public byte[] getBytes()
    {
        return SCTPCookieReceivedWhileShuttingDown.getBytes(this);
    }

    public static SCTPCookieReceivedWhileShuttingDown parseBytes(byte[] bytes)
    {
        SCTPCookieReceivedWhileShuttingDown returnVal = null;

        // The received bytes are not inspected; every parse yields a fresh instance with the fixed
        // code.
        returnVal = new SCTPCookieReceivedWhileShuttingDown();

        return returnVal;
    }

    public SCTPCookieReceivedWhileShuttingDown()
    {
        this._causeCode = 10;
    }
}
