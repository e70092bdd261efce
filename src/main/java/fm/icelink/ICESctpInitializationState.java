/*
 * Lists the four states a component's SCTP association set-up can be in.
 */
package fm.icelink;

/**
 * The progress of a component's SCTP association set-up.
 */
enum ICESctpInitializationState
{
    Inactive, Running, Finished, Failed
}
