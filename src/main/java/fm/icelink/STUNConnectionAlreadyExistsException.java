/*
 * Carries the fixed text "Connection Already Exists"; STUNException ties it to code 446.
 */
package fm.icelink;

/**
 * Connection Already Exists (see STUNException for its code).
 */
class STUNConnectionAlreadyExistsException extends STUNException
{
    public STUNConnectionAlreadyExistsException()
    {
        super("Connection Already Exists");
    }
}
