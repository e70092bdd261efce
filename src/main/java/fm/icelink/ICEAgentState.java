/*
 * Lists the five states an ICE agent can be in.
 */
package fm.icelink;

/**
 * The state of an ICE agent.
 */
enum ICEAgentState
{
    Inactive, Running, Completing, Completed, Failed
}
