/*
 * Lists the three states a whole check list can be in.
 */
package fm.icelink;

/**
 * The state of a check list (RFC 5245 5.7.4).
 */
enum ICECheckListState
{
    Running, Completed, Failed
}
