/*
 * Holds the role, controlling or controlled, the agent takes as it starts.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the agent's start, with the role it takes.
 */
class ICEAgentInitArgs extends Dynamic
{
    private ICEAgentRole _role;

    ICEAgentRole getRole() { return _role; }
    void setRole(ICEAgentRole value) { _role = value; }
}
