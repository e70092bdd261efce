/*
 * Records the role the agent took, which has a setter only, and the media streams it connected,
 * which can be read back.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the agent coming up: the role it took and its connected media streams.
 */
class ICEAgentUpArgs extends Dynamic
{
    private ICEAgentRole _role;
    private ICEMediaStream[] _mediaStreams;

    void setRole(ICEAgentRole value) { _role = value; }
    ICEMediaStream[] getMediaStreams() { return _mediaStreams; }
    void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
