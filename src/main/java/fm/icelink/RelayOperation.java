/*
 * Lists the TURN requests that need a credential check.
 */
package fm.icelink;

/**
 * The TURN operation a relay credential check is made for.
 */
public enum RelayOperation
{
    Allocate, Refresh, CreatePermission
}
