/*
 * Carries the fixed text "Allocation Mismatch"; STUNException.createException builds it for code
 * 437, and getCode maps it back.
 */
package fm.icelink;

/**
 * Allocation Mismatch (see STUNException for its code).
 */
class STUNAllocationMismatchException extends STUNException
{
    public STUNAllocationMismatchException()
    {
        super("Allocation Mismatch");
    }
}
