/*
 * Carries the fixed text "Connection Timeout or Failure"; STUNException ties it to code 447.
 */
package fm.icelink;

/**
 * Connection Timeout or Failure (see STUNException for its code).
 */
class STUNConnectionTimeoutOrFailureException extends STUNException
{
    public STUNConnectionTimeoutOrFailureException()
    {
        super("Connection Timeout or Failure");
    }
}
