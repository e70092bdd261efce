/*
 * Holds one lookup's host, port, position and completion callback together, so the state can
 * travel as a single object.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Carries one server address through its DNS lookup while a link initializes: the host, port,
 * its index among the servers and the callback for when all are done.
 */
class LinkInitializeState
{
    private String _host;
    private int _port;
    /**
     * Records the position of this server in the list, so a result can be placed back in the same
     * order whatever order the lookups finish in.
     */
    private int _index;
    /**
     * The same callback can be shared by every state object in a batch.
     */
    private SingleAction _complete;

    public String getHost() { return _host; }
    public void setHost(String value) { _host = value; }
    public int getPort() { return _port; }
    public void setPort(int value) { _port = value; }
    public int getIndex() { return _index; }
    public void setIndex(int value) { _index = value; }
    public SingleAction getComplete() { return _complete; }
    public void setComplete(SingleAction value) { _complete = value; }
}
