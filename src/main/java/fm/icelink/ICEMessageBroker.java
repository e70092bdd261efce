/*
 * Stores a single integer that reads as zero until setLocalPreference is called; subclasses
 * inherit the getter and setter.
 */
package fm.icelink;

/**
 * Base of the STUN/TURN message brokers: the local preference of the host candidate whose socket
 * the broker serves, used for the priority of peer-reflexive candidates learned through it.
 */
abstract class ICEMessageBroker
{
    private int _localPreference;

    public int getLocalPreference() { return _localPreference; }
    public void setLocalPreference(int value) { _localPreference = value; }
}
