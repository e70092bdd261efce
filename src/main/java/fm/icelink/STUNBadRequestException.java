/*
 * Carries the fixed text "Bad Request"; STUNException ties it to code 400.
 */
package fm.icelink;

/**
 * Bad Request (see STUNException for its code).
 */
class STUNBadRequestException extends STUNException
{
    public STUNBadRequestException()
    {
        super("Bad Request");
    }
}
