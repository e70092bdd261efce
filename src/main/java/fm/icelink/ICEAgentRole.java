/*
 * The controlling agent nominates candidate pairs; the controlled agent follows.
 */
package fm.icelink;

/**
 * The ICE role of an agent (RFC 5245).
 */
enum ICEAgentRole
{
    Controlling, Controlled
}
