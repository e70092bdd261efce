/*
 * Tracks one TURN allocation: its owner, credentials, expiry and the peer IPs allowed to exchange
 * data. refresh restarts a one-shot timer whose firing hands the client address to onExpired.
 * getIsExpired compares against a stored deadline, so code can check expiry without waiting for
 * the timer. Subclasses supply the relay socket and call stopTimer when closing.
 */
package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.HashMap;

/**
 * A TURN allocation (RFC 5766 5): the client, its credentials, the lifetime and the peer
 * permissions. When the lifetime runs out without a refresh, onExpired gets the client address.
 */
abstract class TURNAllocation
{
    /**
     * A permission lasts 300 seconds (RFC 5766 8).
     */
    private static final long _permissionLifetime = 300000;

    private byte[] _transactionId;
    private byte[] _reservation;
    private TransportAddress _clientAddress;
    private String _username;
    private String _realm;
    private int _lastLifetime;
    /**
     * Volatile because getIsExpired reads it without the lock that refresh holds while writing it.
     */
    private volatile long _expiry;
    private SingleAction<TransportAddress> _onExpired;
    private TimeoutTimer _timer;
    /**
     * Keyed by IP text only, so one permission covers every port of that peer. Each value is an
     * absolute deadline in milliseconds.
     */
    private HashMap<String, Long> _permissions = new HashMap<String, Long>();

    public TURNAllocation(byte[] transactionId, byte[] reservationToken, TransportAddress clientAddress, String username, String realm, int lifetimeSeconds, SingleAction<TransportAddress> onExpired)
    {
        _transactionId = transactionId;
        _reservation = reservationToken;
        _clientAddress = clientAddress;
        _username = username;
        _realm = realm;
        _onExpired = onExpired;
        // The lifetime timer starts here, inside the constructor, before any subclass fields are
        // assigned.
        refresh(lifetimeSeconds);
    }

    public abstract void close();

    public abstract String getLocalIPAddress();

    public abstract int getLocalPort();

    /**
     * Restarts the lifetime.
     */
    public synchronized void refresh(int lifetimeSeconds)
    {
        if (_timer != null)
        {
            // Stopping the old timer first keeps an earlier lifetime from firing onExpired after
            // the lifetime has been extended.
            _timer.stop();
        }
        _lastLifetime = lifetimeSeconds;
        // The 1000L forces long arithmetic: a 600-second lifetime sets the deadline 600000 ms from
        // now.
        _expiry = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        _timer = new TimeoutTimer(new SingleAction<Object>()
        {
            public void invoke(Object state)
            {
                if (_onExpired != null)
                {
                    _onExpired.invoke(_clientAddress);
                }
            }
        }, null);
        _timer.start(lifetimeSeconds * 1000);
    }

    public int getLastLifetime()
    {
        return _lastLifetime;
    }

    public boolean getIsExpired()
    {
        return System.currentTimeMillis() >= _expiry;
    }

    /**
     * Installs or refreshes the permission for a peer IP; true when it was not in force.
     */
    public synchronized boolean addPermission(String ipAddress)
    {
        // An expired entry counts as absent, so adding the same IP again after 300 seconds returns
        // true.
        boolean added = !hasPermission(ipAddress);
        // Every call resets the deadline to now plus 300000 ms, whether or not the permission was
        // already in force.
        _permissions.put(ipAddress, System.currentTimeMillis() + _permissionLifetime);
        return added;
    }

    public synchronized boolean hasPermission(String ipAddress)
    {
        Long expiry = _permissions.get(ipAddress);
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    public TransportAddress getClientAddress()
    {
        return _clientAddress;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRealm()
    {
        return _realm;
    }

    public byte[] getReservation()
    {
        return _reservation;
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    /**
     * Stops the lifetime timer; subclasses close their sockets as well.
     */
    protected synchronized void stopTimer()
    {
        // refresh always runs in the constructor, so _timer is never null here.
        _timer.stop();
    }
}
