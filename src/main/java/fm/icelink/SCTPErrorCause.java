/*
 * Represents one error cause and reads or writes a run of them inside chunk values. parseCauses
 * walks the cause headers, hands each cause's bytes to the subclass parser chosen by its code, and
 * moves on by the padded length. getCausesBytes joins the bytes of each subclass and pads after
 * each one.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * An error cause of an ERROR or ABORT chunk (RFC 4960 section 3.3.10): code, length, value.
 */
abstract class SCTPErrorCause
{
    protected int _causeCode;

    public int getCauseCode()
    {
        return _causeCode;
    }

    public abstract byte[] getBytes();

    /**
     * Reads the causes from offset to the end; each is padded to 4 bytes. Causes of other codes
     * are skipped.
     */
    static SCTPErrorCause[] parseCauses(byte[] bytes, int offset, int end)
    {
        java.util.ArrayList<SCTPErrorCause> causes = new java.util.ArrayList<SCTPErrorCause>();
        while (offset + 4 <= end)
        {
            int code = BitAssistant.toIntegerFromShortNetwork(bytes, offset);
            int length = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
            // A length below the 4-byte header, or one that reaches past end, stops the walk and
            // returns the causes read so far rather than failing.
            if (length < 4 || offset + length > end)
            {
                break;
            }
            byte[] cause = BitAssistant.subArray(bytes, offset, length);
            SCTPErrorCause parsed = code == 3 ? SCTPStaleCookieError.parseBytes(cause)
                : code == 10 ? SCTPCookieReceivedWhileShuttingDown.parseBytes(cause)
                : code == 11 ? SCTPRestartOfAnAssociationWithNewAddresses.parseBytes(cause)
                : code == 13 ? SCTPProtocolViolation.parseBytes(cause) : null;
            if (parsed != null)
            {
                causes.add(parsed);
            }
            // Rounding up to a multiple of 4 skips the padding, so a cause of length 6 moves the
            // offset by 8.
            offset += (length + 3) & ~3;
        }
        return causes.toArray(new SCTPErrorCause[0]);
    }

    static byte[] getCausesBytes(SCTPErrorCause[] causes)
    {
        fm.ByteCollection bytes = new fm.ByteCollection();
        for (SCTPErrorCause cause : causes)
        {
            bytes.addRange(cause.getBytes());
            SCTPAuxilary.addPadding(bytes);
        }
        return bytes.toArray();
    }
}
