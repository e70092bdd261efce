package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.Convert;
import fm.Delegate;
import fm.Dynamic;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * IceLink server.
 */
public class Server extends Dynamic {

    /**
     * Raised after a request is processed. (STUN and TURN)
     */
    private SingleAction _requestProcessed;

    public void addRequestProcessed(SingleAction value) {
        // Handlers are chained by Delegate.combine, so adding the same handler twice makes it run
        // twice per event. Adding and removing are not synchronized, so concurrent registration
        // can lose an update.
        _requestProcessed = (SingleAction) Delegate.combine(_requestProcessed, value);
    }

    public void removeRequestProcessed(SingleAction value) {
        _requestProcessed = (SingleAction) Delegate.remove(_requestProcessed, value);
    }

    /**
     * Raised whenever a request is recevied. (STUN and TURN)
     */
    private SingleAction _requestReceived;

    public void addRequestReceived(SingleAction value) {
        // Handlers are chained the same way as requestProcessed. Any handler may cancel the
        // request through the event args, and raiseBeforeEvent reads that flag after the whole
        // chain has run.
        _requestReceived = (SingleAction) Delegate.combine(_requestReceived, value);
    }

    public void removeRequestReceived(SingleAction value) {
        _requestReceived = (SingleAction) Delegate.remove(_requestReceived, value);
    }

    private boolean _running;

    private boolean _forceDefaultAllocateLifetime;

    /**
     * Gets a value indicating whether to force using the default allocate
     * lifetime.
     */
    public boolean getForceDefaultAllocateLifetime() {
        return _forceDefaultAllocateLifetime;
    }

    public void setForceDefaultAllocateLifetime(boolean value) {
        _forceDefaultAllocateLifetime = value;
    }

    private boolean _forceDefaultRefreshLifetime;

    /**
     * Gets a value indicating whether to force using the default refresh
     * lifetime.
     */
    public boolean getForceDefaultRefreshLifetime() {
        return _forceDefaultRefreshLifetime;
    }

    public void setForceDefaultRefreshLifetime(boolean value) {
        _forceDefaultRefreshLifetime = value;
    }

    /**
     * The default allocate lifetime, in seconds.
     */
    private int __defaultAllocateLifetime = 600;

    public int getDefaultAllocateLifetime() {
        return this.__defaultAllocateLifetime;
    }

    public void setDefaultAllocateLifetime(int value) {
        // The value is clamped into the range from the minimum to the current maximum allocate
        // lifetime. For example, with the defaults of 600 and 3600, setting 60 stores 600 and
        // setting 7200 stores 3600. Lowering the maximum later does not re-clamp a value that is
        // already stored.
        this.__defaultAllocateLifetime = MathAssistant.min(this.getMaxAllocateLifetime(), MathAssistant.max(this.getMinAllocateLifetime(), value));
    }

    /**
     * The default (or preferred) refresh lifetime, in seconds. In practice, the
     * client can request any lifetime they want between the minimum and maximum
     * lifetime, but will take this value when a suitable lifetime has not been
     * requested.
     */
    private int __defaultRefreshLifetime = 600;

    public int getDefaultRefreshLifetime() {
        return this.__defaultRefreshLifetime;
    }

    public void setDefaultRefreshLifetime(int value) {
        // The value is clamped into the range from the minimum to the current maximum refresh
        // lifetime. With the defaults, a value of 100 becomes 600.
        this.__defaultRefreshLifetime = MathAssistant.min(this.getMaxRefreshLifetime(), MathAssistant.max(this.getMinRefreshLifetime(), value));
    }

    /**
     * Gets all hosting IP addresses.
     */
    public String[] getLocalIPAddresses() {
        // Physical sockets take precedence over virtual ones. Both arrays stay null until start
        // runs, so before start this method returns null.
        if (((Object)_udpSockets) == null) {
            if (((Object)_virtualUdpSockets) == null) {
                return null;
            }
            else {
                String[] localIPAddresses = new String[ArrayExtensions.getLength(_virtualUdpSockets)];
                for (int a = 0; a < ArrayExtensions.getLength(_virtualUdpSockets); a++) {
                    localIPAddresses[a] = _virtualUdpSockets[a].getLocalIPAddress();
                }
                return localIPAddresses;
            }
        }
        else {
            String[] localIPAddresses = new String[ArrayExtensions.getLength(_udpSockets)];
            for (int a = 0; a < ArrayExtensions.getLength(_udpSockets); a++) {
                localIPAddresses[a] = _udpSockets[a].getLocalIPAddress();
            }
            return localIPAddresses;
        }
    }

    /**
     * Gets the primary IP address the server is hosting.
     */
    public String getLocalIPAddress() {
        String[] localIPAddresses = this.getLocalIPAddresses();
        // If the socket array was created but is empty, this indexing throws
        // ArrayIndexOutOfBoundsException rather than returning null.
        return localIPAddresses == null ? null : localIPAddresses[0];
    }

    /**
     * Gets all hosting ports.
     */
    public int[] getLocalPorts() {
        if (((Object)_udpSockets) == null) {
            if (((Object)_virtualUdpSockets) == null) {
                return null;
            }
            else {
                int[] localPorts = new int[ArrayExtensions.getLength(_virtualUdpSockets)];
                for (int a = 0; a < ArrayExtensions.getLength(_virtualUdpSockets); a++) {
                    localPorts[a] = _virtualUdpSockets[a].getLocalPort();
                }
                return localPorts;
            }
        }
        else {
            int[] localPorts = new int[ArrayExtensions.getLength(_udpSockets)];
            for (int a = 0; a < ArrayExtensions.getLength(_udpSockets); a++) {
                localPorts[a] = _udpSockets[a].getLocalPort();
            }
            return localPorts;
        }
    }

    /**
     * Gets the primary port the server is hosting.
     */
    public int getLocalPort() {
        int[] localPorts = this.getLocalPorts();
        // Returns 0 before start. If the socket array was created but is empty, this indexing
        // throws.
        return localPorts != null ? localPorts[0] : 0;
    }

    /**
     * Gets or sets the public IP address of this server. When allocating a
     * relayed address, this is the IP address that will be returned.
     */
    private String _publicIPAddress;

    public String getPublicIPAddress() {
        return _publicIPAddress;
    }

    public void setPublicIPAddress(String value) {
        _publicIPAddress = value;
    }

    /**
     * The realm to use when the client has not requested one.
     */
    private String _realm;

    public String getRealm() {
        return _realm;
    }

    public void setRealm(String value) {
        _realm = value;
    }

    /**
     * When enabled, the server will check the nonce and return a stale nonce
     * error message if it is invalid.
     */
    private boolean _staleNonceSecurity;

    public boolean getStaleNonceSecurity() {
        return _staleNonceSecurity;
    }

    public void setStaleNonceSecurity(boolean value) {
        _staleNonceSecurity = value;
    }

    private VirtualAdapter _virtualAdapter;

    /**
     * Gets or sets the virtual adapter.
     */
    public VirtualAdapter getVirtualAdapter() {
        return _virtualAdapter;
    }

    public void setVirtualAdapter(VirtualAdapter value) {
        _virtualAdapter = value;
    }

    /**
     * Raw udp sockets.
     */
    private UdpSocket[] _udpSockets = null;

    /**
     * Raw tcp sockets.
     */
    private TcpSocket[] _tcpSockets = null;

    /**
     * Virtual udp sockets.
     */
    private VirtualUdpSocket[] _virtualUdpSockets = null;

    /**
     * Virtual tcp sockets.
     */
    private VirtualTcpSocket[] _virtualTcpSockets = null;

    /**
     * Internal timer for nonce update.
     */
    private TimeoutTimer _nonceTimer;

    /**
     * Internal nonce.
     */
    private String _nonce = null;

    /**
     * Method delegate to authenticate a turn allocation request.
     */
    private SingleFunction _relayAuthenticate = null;

    /**
     * Disables relaying from this server.
     */
    public void disableRelay() {
        _relayAuthenticate = null;
        if (Log.getIsInfoEnabled()) {
            Log.infoFormat("IceLink relaying is disabled.");
        }
    }

    /**
     * Enables relaying from this server.
     *
     * @param authenticate The method to authenticate relay.
     */
    public void enableRelay(SingleFunction authenticate) {
        _relayAuthenticate = authenticate;
        if (Log.getIsInfoEnabled()) {
            Log.infoFormat("IceLink relaying is enabled.");
        }
    }

    /**
     * Gets a value indicating whether the server uses relaying.
     */
    public boolean getRelayEnabled() {
        return (_relayAuthenticate != null);
    }

    /**
     * The minimum port to use when allocating a socket.
     */
    private int __relayPortMin = 49152;

    public int getRelayPortMin() {
        return this.__relayPortMin;
    }

    public void setRelayPortMin(int value) {
        // The check excludes 65535 itself, so the accepted range is 1 to 65534.
        if (value > 0 && value < 65535) {
            this.__relayPortMin = value;
        }
        else {
            throw throwUnchecked(new Exception("Value must be greater than 0 and less than 65,535."));
        }
    }

    /**
     * The maximum port to use when allocating a socket.
     */
    private int __relayPortMax = 65535;

    public int getRelayPortMax() {
        return this.__relayPortMax;
    }

    public void setRelayPortMax(int value) {
        // The accepted range is 1 to 65534, although the field's initial value is 65535. The
        // getter can therefore return a value that this setter would reject. The ordering of min
        // against max is checked only in start.
        if (value > 0 && value < 65535) {
            this.__relayPortMax = value;
        }
        else {
            throw throwUnchecked(new Exception("Value must be greater than 0 and less than 65,535."));
        }
    }

    /**
     * The minimum allowed lifetime, in seconds.
     */
    public int getMinAllocateLifetime() {
        return 600;
    }

    /**
     * The maximum lifetime, in seconds.
     */
    private int __maxAllocateLifetime = 3600;

    public int getMaxAllocateLifetime() {
        return this.__maxAllocateLifetime;
    }

    public void setMaxAllocateLifetime(int value) {
        // The maximum can never drop below the fixed minimum of 600.
        this.__maxAllocateLifetime = MathAssistant.max(this.getMinAllocateLifetime(), value);
    }

    /**
     * The minimum allowed lifetime, in seconds.
     */
    public int getMinRefreshLifetime() {
        return 600;
    }

    /**
     * The maximum lifetime, in seconds.
     */
    private int __maxRefreshLifetime = 3600;

    public int getMaxRefreshLifetime() {
        return this.__maxRefreshLifetime;
    }

    public void setMaxRefreshLifetime(int value) {
        // The maximum can never drop below the fixed minimum of 600.
        this.__maxRefreshLifetime = MathAssistant.max(this.getMinRefreshLifetime(), value);
    }

    /**
     * Reusable temporary udp receive operation.
     */
    private UdpReceiveArgs _udpReceiveArgs = null;

    /**
     * Reusable temporary tcp accept operation.
     */
    private TcpAcceptArgs _tcpAcceptArgs = null;

    /**
     * Contains the TURNAllocation instances, keyed by client address.
     */
    private HashMap _allocations = new HashMap();

    /**
     * Lock around the allocations hash set.
     */
    private Object _allocationsLock = new Object();

    /**
     * Contains a dictionary of allocation reservations.
     */
    private HashMap _reservations = new HashMap();

    /**
     * Contains a dictionary of virtual allocation reservations.
     */
    private HashMap _virtualReservations = new HashMap();

    /**
     * Lock around the reservations dictionary.
     */
    private Object _reservationsLock = new Object();

    /**
     * Lock around next udp port.
     */
    private static Object _nextUdpPortLock = new Object();

    /**
     * Lock around next tcp port.
     */
    private static Object _nextTcpPortLock = new Object();

    /**
     * Used to keep track of even port allocations so that they do not collide.
     */
    private int _nextUdpPort = 0;

    /**
     * Used to keep track of tcp port allocations so that they do not collide.
     */
    private int _nextTcpPort = 0;

    /**
     * Gets a value indicating whether tcp relaying is enabled.
     */
    private boolean __tcpEnabled;

    public boolean getTcpEnabled() {
        return this.__tcpEnabled;
    }

    /**
     * Contains the tcp connections, keyed by connection id.
     */
    private HashMap _tcpConnections = new HashMap();

    /**
     * Lock around tcp connection hash set.
     */
    private Object _tcpConnectionsLock = new Object();

    /**
     * Socket event callbacks.
     */
    private SingleAction _udpReceiveSuccessEvent;
    private SingleAction _udpReceiveFailureEvent;
    private SingleAction _udpReceiveCompleteEvent;
    private SingleAction _tcpAcceptSuccessEvent;
    private SingleAction _tcpAcceptFailureEvent;
    private SingleAction _tcpAcceptCompleteEvent;

    /**
     * Initializes a new instance of the {@link Server} class.
     */
    public Server() {
        // TCP is off by default.
        this(false);
    }

    /**
     * Initializes a new instance of the {@link Server} class.
     *
     * @param tcpEnabled Whether to enable TCP relaying.
     */
    public Server(boolean tcpEnabled) {
        // Assign TCP enabled.
        __tcpEnabled = tcpEnabled;

        // Generate a unique realm for this server.
        this.setRealm(this.generateRealm());

        // Initialize events.
        _udpReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() {
            public void invoke(UdpReceiveSuccessArgs args) {
                udpReceiveSuccess(args);
            }
        };
        _udpReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() {
            public void invoke(UdpReceiveFailureArgs args) {
                udpReceiveFailure(args);
            }
        };
        _udpReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() {
            public void invoke(UdpReceiveCompleteArgs args) {
                udpReceiveComplete(args);
            }
        };
        _tcpAcceptSuccessEvent = new SingleAction<TcpAcceptSuccessArgs>() {
            public void invoke(TcpAcceptSuccessArgs args) {
                tcpAcceptSuccess(args);
            }
        };
        _tcpAcceptFailureEvent = new SingleAction<TcpAcceptFailureArgs>() {
            public void invoke(TcpAcceptFailureArgs args) {
                tcpAcceptFailure(args);
            }
        };
        _tcpAcceptCompleteEvent = new SingleAction<TcpAcceptCompleteArgs>() {
            public void invoke(TcpAcceptCompleteArgs args) {
                tcpAcceptComplete(args);
            }
        };
    }

    /**
     * Starts the server.
     */
    public void start() {
        this.start(3478);
    }

    /**
     * Starts the server.
     *
     * @param localPort The local port.
     */
    public void start(int localPort) {
        String[] localIPAddresses = LocalNetwork.getIPAddresses(false, true);
        if (localIPAddresses == null || ArrayExtensions.getLength(localIPAddresses) == 0) {
            throw throwUnchecked(new Exception("Local IP address could not be determined."));
        }
        this.start(localIPAddresses, localPort);
    }

    /**
     * Starts the server.
     *
     * @param localIPAddress The local IP address.
     */
    public void start(String localIPAddress) {
        this.start(localIPAddress, 3478);
    }

    /**
     * Starts the server.
     *
     * @param localIPAddress The local IP address.
     * @param localPort The local port.
     */
    public void start(String localIPAddress, int localPort) {
        this.start(new String[] {localIPAddress}, localPort);
    }

    /**
     * Starts the server.
     *
     * @param localIPAddresses The local IP addresses.
     */
    public void start(String[] localIPAddresses) {
        this.start(localIPAddresses, 3478);
    }

    /**
     * Starts the server.
     *
     * @param localIPAddresses The local IP addresses.
     * @param localPort The local port.
     */
    public void start(String[] localIPAddresses, int localPort) {
        // A second call to start only logs a message. Sockets are never created twice.
        if (_running) {
            Log.info("IceLink server is already started.");
        }
        else {
            // Validate one last time.
            if (this.getRelayPortMin() > this.getRelayPortMax()) {
                // This ordering is checked here because the port setters validate each value on
                // its own.
                throw throwUnchecked(new Exception("RelayPortMin cannot be greater than RelayPortMax."));
            }

            // Is running.
            _running = true;

            // Are all addresses private?
            boolean allHidden = true;
            for (String localIPAddress : localIPAddresses) {
                // Once a public address is seen, allHidden stays false for the rest of the loop.
                // An empty array leaves allHidden true.
                if (allHidden && TransportAddress.isPrivate(localIPAddress)) {
                    allHidden = true;
                }
                else {
                    allHidden = false;
                }
            }

            // Warn if hidden.
            if (allHidden) {
                if (fm.StringExtensions.isNullOrEmpty(this.getPublicIPAddress())) {
                    Log.warn("IceLink server is starting, but only private IP addresses were found for listening. STUN (and TURN) may not function as expected.");
                }
                else {
                    Log.info("IceLink server is starting, and only private IP addresses were found for listening, but a public IP address was specified. A 1:1 NAT must be in place for STUN (and TURN) to function.");
                }
            }

            // Create sockets.
            if (this.getVirtualAdapter() == null) {
                // Using physical adapters, start sockets on each network.
                ArrayList sockets = new ArrayList();

                // Create UDP sockets.
                for (String localIPAddress : localIPAddresses) {
                    // A failure on one address is logged, and the remaining addresses are still
                    // tried.
                    try {
                        // Create the sockets.
                        UdpSocket socket = this.createUdpSocket(localIPAddress, localPort);
                        sockets.add(socket);
                    }
                    catch (Exception ex) {
                        // Log fatal.
                        Log.error(fm.StringExtensions.format("Could not create UDP socket on {0}:{1}", localIPAddress, IntegerExtensions.toString(localPort)), ex);
                    }
                }

                // Check.
                if (ArrayListExtensions.getCount(sockets) == 0) {
                    // Log fatal.
                    Log.fatal("Could not create any UDP sockets.");
                }

                // Assign.
                _udpSockets = (UdpSocket[]) sockets.toArray(new UdpSocket[0]);

                // Create TCP sockets.
                if (this.getTcpEnabled()) {
                    ArrayList tcpSockets = new ArrayList();
                    for (String localIPAddress : localIPAddresses) {
                        try {
                            // Create the sockets.
                            TcpSocket tcpSocket = this.createTcpSocket(localIPAddress, localPort);
                            tcpSockets.add(tcpSocket);
                        }
                        catch (Exception ex) {
                            // Log fatal.
                            Log.error(fm.StringExtensions.format("Could not create TCP socket on {0}:{1}", localIPAddress, IntegerExtensions.toString(localPort)), ex);
                        }
                    }
                    if (ArrayListExtensions.getCount(tcpSockets) == 0) {
                        // Log fatal.
                        Log.fatal("Could not create any TCP sockets.");
                    }

                    // Assign.
                    _tcpSockets = (TcpSocket[]) tcpSockets.toArray(new TcpSocket[0]);
                }
                else {
                    _tcpSockets = new TcpSocket[0];
                }
            }
            else {
                // Using a virtual adapter, start a single socket on the only
                // existing network.
                _virtualUdpSockets = new VirtualUdpSocket[] { this.createVirtualUdpSocket(localPort) };

                // Create TCP sockets.
                if (this.getTcpEnabled()) {
                    _virtualTcpSockets = new VirtualTcpSocket[] { this.createVirtualTcpSocket(localPort) };
                }
                else {
                    _virtualTcpSockets = new VirtualTcpSocket[] { };
                }
            }

            // Process nonce.
            this.processNonce();

            // Begin receiving.
            if (_udpSockets != null) {
                for (UdpSocket socket : _udpSockets) {
                    // Begin receiving.
                    this.doUdpReceive(socket, null);

                    // Log.
                    if (Log.getIsInfoEnabled()) {
                        if (TransportAddress.isAny(socket.getLocalIPAddress())) {
                            Log.infoFormat("IceLink server started on UDP port {0}.", IntegerExtensions.toString(socket.getLocalPort()));
                        }
                        else {
                            Log.infoFormat("IceLink server started on UDP address {0}:{1}.", socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()));
                        }
                    }
                }
            }
            else if (_virtualUdpSockets != null) {
                for (VirtualUdpSocket socket : _virtualUdpSockets) {
                    // Begin receiving.
                    this.doUdpReceive(null, socket);

                    // Log.
                    if (Log.getIsInfoEnabled()) {
                        if (TransportAddress.isAny(socket.getLocalIPAddress())) {
                            Log.infoFormat("IceLink server started on virtual UDP port {0}.", IntegerExtensions.toString(socket.getLocalPort()));
                        }
                        else {
                            Log.infoFormat("IceLink server started on virtual UDP address {0}:{1}.", socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()));
                        }
                    }
                }
            }
            if (this.getTcpEnabled()) {
                if (_tcpSockets != null) {
                    for (TcpSocket tcpSocket : _tcpSockets) {
                        // Begin receiving.
                        this.doTcpAccept(tcpSocket, null);

                        // Log.
                        if (Log.getIsInfoEnabled()) {
                            if (TransportAddress.isAny(tcpSocket.getLocalIPAddress())) {
                                Log.infoFormat("IceLink server started on TCP port {0}.", IntegerExtensions.toString(tcpSocket.getLocalPort()));
                            }
                            else {
                                Log.infoFormat("IceLink server started on TCP address {0}:{1}.", tcpSocket.getLocalIPAddress(), IntegerExtensions.toString(tcpSocket.getLocalPort()));
                            }
                        }
                    }
                }
                else if (_virtualTcpSockets != null) {
                    for (VirtualTcpSocket tcpSocket : _virtualTcpSockets) {
                        // Begin receiving.
                        this.doTcpAccept(null, tcpSocket);

                        // Log.
                        if (Log.getIsInfoEnabled()) {
                            if (TransportAddress.isAny(tcpSocket.getLocalIPAddress())) {
                                Log.infoFormat("IceLink server started on virtual TCP port {0}.", IntegerExtensions.toString(tcpSocket.getLocalPort()));
                            }
                            else {
                                Log.infoFormat("IceLink server started on virtual TCP address {0}:{1}.", tcpSocket.getLocalIPAddress(), IntegerExtensions.toString(tcpSocket.getLocalPort()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the server.
     */
    public void stop() {
        if (!_running) {
            Log.info("IceLink server is already stopped.");
        }
        else {
            // Not running.
            _running = false;

            // Log.
            if (Log.getIsInfoEnabled()) {
                Log.infoFormat("IceLink server shutting down.");
            }

            // Stop timer.
            _nonceTimer.stop();

            // Stop udp sockets.
            if (_udpSockets != null) {
                for (UdpSocket udpSocket : _udpSockets) {
                    udpSocket.close();
                }
            }
            else if (_virtualUdpSockets != null) {
                for (VirtualUdpSocket virtualUdpSocket : _virtualUdpSockets) {
                    virtualUdpSocket.close();
                }
            }

            // Stop tcp sockets.
            if (this.getTcpEnabled()) {
                if (_tcpSockets != null) {
                    for (TcpSocket tcpSocket : _tcpSockets) {
                        tcpSocket.close();
                    }
                }
                else if (_virtualTcpSockets != null) {
                    for (VirtualTcpSocket virtualTcpSocket : _virtualTcpSockets) {
                        virtualTcpSocket.close();
                    }
                }
            }

            // Remove reservations.
            this.removeReservations();

            // Remove allocations.
            this.removeAllocations();
        }
    }

    /**
     * Creates and binds a udp socket.
     *
     * @param localIPAddress The local IP address to bind to.
     * @param localPort The local port to bind to.
     */
    private UdpSocket createUdpSocket(String localIPAddress, int localPort) {
        // Detect address type.
        AddressType addressType = LocalNetwork.getAddressType(localIPAddress);
        // When the address type is null, this comparison yields false, so the socket falls back to
        // IPv4.
        boolean ipv6 = addressType == null ? addressType == AddressType.IPv6 : addressType.equals(AddressType.IPv6);

        // Create UDP socket.
        UdpSocket udpSocket = new UdpSocket(ipv6);

        // Bind.
        BooleanHolder addressInUse = new BooleanHolder(false);
        udpSocket.bind(localIPAddress, localPort, addressInUse);
        // An address that is already in use is reported by the holder instead of an exception, so
        // it is converted into an exception here. The caller then skips that address.
        if (addressInUse.getValue()) {
            throw throwUnchecked(new Exception("UDP address is in use."));
        }
        else {
            return udpSocket;
        }
    }

    /**
     * Creates and binds a tcp socket.
     *
     * @param localIPAddress The local IP address to bind to.
     * @param localPort The local port to bind to.
     */
    private TcpSocket createTcpSocket(String localIPAddress, int localPort) {
        // Detect address type.
        AddressType addressType = LocalNetwork.getAddressType(localIPAddress);
        // When the address type is null, this yields false, so the socket falls back to IPv4.
        boolean ipv6 = addressType == null ? addressType == AddressType.IPv6 : addressType.equals(AddressType.IPv6);

        // Create TCP socket.
        TcpSocket tcpSocket = new TcpSocket(true, ipv6, false);

        // Bind.
        BooleanHolder addressInUse = new BooleanHolder(false);
        tcpSocket.bind(localIPAddress, localPort, addressInUse);
        if (addressInUse.getValue()) {
            throw throwUnchecked(new Exception("TCP address is in use."));
        }
        else {
            return tcpSocket;
        }
    }

    /**
     * Creates and binds a virtual udp socket.
     *
     * @param localPort The local port to bind to.
     */
    private VirtualUdpSocket createVirtualUdpSocket(int localPort) {
        // Create virtual udp socket.
        VirtualUdpSocket virtualUdpSocket = new VirtualUdpSocket(this.getVirtualAdapter());

        // Bind to local IP address and specified port.
        virtualUdpSocket.bind(this.getVirtualAdapter().getIPAddress(), localPort);

        // Return.
        return virtualUdpSocket;
    }

    /**
     * Creates and binds a virtual tcp socket.
     *
     * @param localPort The local port to bind to.
     */
    private VirtualTcpSocket createVirtualTcpSocket(int localPort) {
        // Create virtual tcp listener.
        VirtualTcpSocket virtualTcpSocket = new VirtualTcpSocket(this.getVirtualAdapter());

        // Bind to local IP address and specified port.
        virtualTcpSocket.bind(this.getVirtualAdapter().getIPAddress(), localPort);

        // Return.
        return virtualTcpSocket;
    }

    /**
     * Generates a realm (just a nonce).
     */
    private String generateRealm() {
        // The first 16 characters of the Base64 form of a new GUID are used as the realm.
        return fm.StringExtensions.substring(Convert.toBase64String(Guid.newGuid().toByteArray()), 0, 16);
    }

    /**
     * Generates a nonce from a new GUID.
     */
    private String generateNonce() {
        // A fresh nonce is generated every time this runs. Any nonce issued before it becomes
        // stale.
        return Convert.toBase64String(Guid.newGuid().toByteArray());
    }

    /**
     * Processes a new nonce.
     */
    private void processNonce() {
        // Create the nonce.
        _nonce = this.generateNonce();

        // Log.
        if (Log.getIsInfoEnabled() && this.getStaleNonceSecurity()) {
            Log.infoFormat("Nonce updated. ({0})", _nonce);
        }

        // Start timer.
        _nonceTimer = new TimeoutTimer(
            new SingleAction<Object>() {
                public void invoke(Object state) {
                    nonceTimerCallback(state);
                }
            }
        , null);
        try {
            // 1000 * 60 * 60 milliseconds is one hour.
            _nonceTimer.start(1000 * 60 * 60);
        }
        catch (Exception ex) {
            // Log.
            Log.error("Could not start nonce timer.", ex);
        }
    }

    /**
     * Process nonce timer callback.
     *
     * @param state The state.
     */
    final void nonceTimerCallback(Object state) {
        this.processNonce();
    }

    /**
     * Tries to authenticate a message for a given message integrity.
     *
     * @param msg The message.
     * @param operation The type of operation authentication is for.
     * @param expired Whether the message is missing credentials.
     * @param longTermKey The long term key.
     */
    boolean tryAuthenticate(STUNMessage msg, RelayOperation operation, BooleanHolder expired, Holder longTermKey) {
        // The expired flag is set to true only when credentials are missing, which means this is
        // the client's first challenge. In that case authenticate skips its warning.
        boolean result = false;

        // Get username, realm and integrity.
        STUNUsernameAttribute username = msg.getUsername();
        STUNRealmAttribute realm = msg.getRealm();
        STUNMessageIntegrityAttribute messageIntegrity = msg.getMessageIntegrity();

        // If have all.
        if (username != null && realm != null && messageIntegrity != null) {
            // Clear expired.
            expired.setValue(false);

            // If relay authentication is enabled.
            SingleFunction relayAuthenticate = _relayAuthenticate;
            // The authenticator is copied into a local so that a concurrent call to disableRelay
            // cannot null it out in the middle of the call.
            if (relayAuthenticate != null) {
                // Fetch everything.
                RelayAuthenticateArgs authenticateArgs = new RelayAuthenticateArgs(
                    username.getValue(), realm.getValue(), operation);
                RelayAuthenticateResult authenticateResult = (RelayAuthenticateResult)relayAuthenticate.invoke(authenticateArgs);

                // Determine long term key.
                if (authenticateResult == null) {
                    longTermKey.setValue(null);
                    result = false;
                }
                else {
                    // A password takes precedence over raw key bytes. In that case the key is
                    // derived from the username, the realm and the password.
                    if (authenticateResult.getPassword() != null) {
                        longTermKey.setValue(STUN.createLongTermKey(username.getValue(),
                            realm.getValue(), authenticateResult.getPassword()));
                    }
                    else {
                        longTermKey.setValue(authenticateResult.getLongTermKeyBytes());
                    }

                    // Validate given message integrity using long term
                    // key.
                    result = messageIntegrity.isValid((byte[])longTermKey.getValue());
                }
            }
            else {
                longTermKey.setValue(null);
                result = false;
            }
        }
        else {
            // Message is missing an attribute.
            expired.setValue(true);
            longTermKey.setValue(null);
            result = false;
        }

        // Return result.
        return result;
    }

    /**
     * Authenticates a message.
     *
     * @param msg The message.
     * @param recipient The recipient address.
     * @param operation The type of operation authentication is for.
     * @param longTermKey The long term key.
     */
    void authenticate(STUNMessage msg, TransportAddress recipient, RelayOperation operation, Holder longTermKey)
            throws STUNUnauthorizedException {
        // Authenticate.
        BooleanHolder expired = new BooleanHolder(false);
        boolean authenticated = this.tryAuthenticate(msg, operation, expired, longTermKey);

        // If authenticated.
        if (!authenticated) {
            // If expired, not authenticated.
            if (!expired.getValue() && Log.getIsWarnEnabled()) {
                Log.warnFormat("Could not process {0} request for {1} - authentication failed.",
                    this.getRelayOperationName(operation), recipient.toString());
            }

            // Throw.
            throw new STUNUnauthorizedException();
        }
    }

    /**
     * Validates a message nonce. Returns if nonce is valid.
     *
     * @param msg The message.
     * @param stale Whether the nonce is stale.
     */
    boolean checkNonce(STUNMessage msg, BooleanHolder stale) {
        boolean result = true;

        // If security is enabled.
        if (this.getStaleNonceSecurity()) {
            // Get nonce.
            STUNNonceAttribute nonce = msg.getNonce();
            // A missing nonce is treated as stale, which makes the caller reply 401 rather than
            // 438.
            if (nonce == null) {
                // Missing nonce means they will need a fresh one.
                stale.setValue(true);
                result = false;
            }
            else {
                // Valid by default.
                result = true;
                stale.setValue(false);

                // Check nonce.
                String _nonce1 = nonce.getValue();
                String _nonce2 = this._nonce;
                // A nonce that does not match the current one yields false while stale stays
                // false. The caller then replies 438.
                if (_nonce1 == null)
                    result = _nonce1 == _nonce2;
                else
                    result = _nonce1.equals(_nonce2);
            }
        }
        else {
            // Security is disabled, valid by default.
            stale.setValue(false);
        }

        // Return.
        return result;
    }

    /**
     * Validates a message nonce. Throws an exception if nonce is invalid.
     *
     * @param msg The message.
     * @param recipient The recipient address.
     * @param operation The type of operation authentication is for.
     */
    void checkNonce(STUNMessage msg, TransportAddress recipient, RelayOperation operation)
            throws STUNStaleNonceException, STUNUnauthorizedException {
        // Check nonce.
        BooleanHolder stale = new BooleanHolder(false);
        boolean valid = this.checkNonce(msg, stale);

        // If valid.
        if (!valid) {
            // If stale, not authenticated.
            if (stale.getValue()) {
                // Log.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Could not process {0} request for {1} - missing nonce.",
                        this.getRelayOperationName(operation), recipient.toString());
                }

                // Throw.
                throw new STUNUnauthorizedException();
            }
            else {
                // Log.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Could not process {0} request for {1} - stale nonce.",
                        this.getRelayOperationName(operation), recipient.toString());
                }

                // Throw.
                throw new STUNStaleNonceException();
            }
        }
    }

    /**
     * Authorizes a message.
     *
     * @param allocation The allocation.
     * @param msg The message.
     */
    private boolean authorize(TURNAllocation allocation, STUNMessage msg) {
        // The caller has already checked the credentials. This only confirms that they match the
        // user and realm that created the allocation.
        boolean result = false;

        // Get username, realm and integrity.
        STUNUsernameAttribute username = msg.getUsername();
        STUNRealmAttribute realm = msg.getRealm();
        STUNMessageIntegrityAttribute messageIntegrity = msg.getMessageIntegrity();

        // If have all.
        if (username != null && realm != null && messageIntegrity != null) {
            // Check for defined.
            String username2 = allocation.getUsername();
            String username3 = username.getValue();
            String realm2 = allocation.getRealm();
            String realm3 = realm.getValue();
            // Null-safe equality is used for both the username and the realm.
            if ((username2 == null ? username2 == username3 : username2.equals(username3)) && (realm2 == null ? realm2 == realm3 : realm2.equals(realm3))) {
                result = true;
            }
        }

        // Return result.
        return result;
    }

    /**
     * Executes the server operation for the message.
     *
     * @param msg The message.
     * @param udpSocket The local socket.
     * @param virtualUdpSocket The local virtual socket.
     * @param remoteAddress The remote address.
     */
    private STUNMessage process(STUNMessage msg, UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, TransportAddress remoteAddress) {
        STUNMessage responseMsg = null;
        byte[] longTermKey = null;
        try {
            // Create event args.
            ServerEventArgs eventArgs = new ServerEventArgs(this, remoteAddress);

            // Check type.
            if (msg instanceof STUNBindingRequest) {
                // Log.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Processing UDP binding request from {0}.", remoteAddress.toString());
                }

                // Raise event.
                if (this.raiseBeforeEvent(EventType.BeforeBinding, ProtocolType.Udp, eventArgs)) {
                    // Process request.
                    responseMsg = this.processBindingRequest((STUNBindingRequest)msg, remoteAddress);

                    // Raise event.
                    this.raiseAfterEvent(EventType.AfterBinding, ProtocolType.Udp, eventArgs);

                    // Log.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Processed UDP binding request from {0}.", remoteAddress.toString());
                    }
                }
                else {
                    // Request was cancelled, throw.
                    responseMsg = this.createErrorResponse(msg, remoteAddress, eventArgs.getCancelledError());
                }
            }
            else if (this.getRelayEnabled()) {
                if (msg instanceof STUNAllocateRequest) {
                    // Log.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Processing UDP allocate request from {0}.", remoteAddress.toString());
                    }

                    // Raise event.
                    eventArgs.setAllocateInfo(new AllocateInfo(msg));
                    if (this.raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Udp, eventArgs)) {
                        // Build transport address.
                        TransportAddress localAddress = (udpSocket != null) ? new TransportAddress(udpSocket.getLocalIPAddress(), udpSocket.getLocalPort()) : new TransportAddress(virtualUdpSocket.getLocalIPAddress(), virtualUdpSocket.getLocalPort());

                        // Process request.
                        Holder _longTermKey = new Holder(null);
                        responseMsg = this.processAllocateRequest(((STUNAllocateRequest)(msg)), ProtocolType.Udp, localAddress, udpSocket, virtualUdpSocket, remoteAddress, _longTermKey);
                        longTermKey = (byte[])_longTermKey.getValue();

                        // Raise event.
                        eventArgs.setAllocateInfo(new AllocateInfo(msg, responseMsg));
                        this.raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Udp, eventArgs);

                        // Log.
                        if (Log.getIsDebugEnabled()) {
                            Log.debugFormat("Processed UDP allocate request from {0}.", remoteAddress.toString());
                        }
                    }
                    else {
                        // Request was cancelled, throw.
                        responseMsg = this.createErrorResponse(msg, remoteAddress, eventArgs.getCancelledError());
                    }
                }
                else if (msg instanceof STUNRefreshRequest) {
                    // Log.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Processing UDP refresh request from {0}.", remoteAddress.toString());
                    }

                    // Raise event.
                    eventArgs.setRefreshInfo(new RefreshInfo(msg));
                    if (this.raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Udp, eventArgs)) {
                        // Process request.
                        Holder _longTermKey = new Holder(null);
                        responseMsg = this.processRefreshRequest((STUNRefreshRequest)msg, remoteAddress, _longTermKey);
                        longTermKey = (byte[])_longTermKey.getValue();

                        // Raise event.
                        eventArgs.setRefreshInfo(new RefreshInfo(msg, responseMsg));
                        this.raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Udp, eventArgs);

                        // Log.
                        if (Log.getIsDebugEnabled()) {
                            Log.debugFormat("Processed UDP refresh request from {0}.", remoteAddress.toString());
                        }
                    }
                    else {
                        // Request was cancelled, throw.
                        responseMsg = this.createErrorResponse(msg, remoteAddress, eventArgs.getCancelledError());
                    }
                }
                else if (msg instanceof STUNCreatePermissionRequest) {
                    // Log.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Processing UDP create-permission request from {0}.", remoteAddress.toString());
                    }

                    // Raise event.
                    eventArgs.setCreatePermissionInfo(new CreatePermissionInfo(msg));
                    if (this.raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, eventArgs)) {
                        // Process request.
                        Holder _longTermKey = new Holder(null);
                        responseMsg = this.processCreatePermissionRequest((STUNCreatePermissionRequest)msg, remoteAddress, _longTermKey);
                        longTermKey = (byte[])_longTermKey.getValue();

                        // Raise event.
                        eventArgs.setCreatePermissionInfo(new CreatePermissionInfo(msg, responseMsg));
                        this.raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, eventArgs);

                        // Log.
                        if (Log.getIsDebugEnabled()) {
                            Log.debugFormat("Processed UDP create-permission request from {0}.", remoteAddress.toString());
                        }
                    }
                    else {
                        // Request was cancelled, throw.
                        responseMsg = this.createErrorResponse(msg, remoteAddress, eventArgs.getCancelledError());
                    }
                }
                else if (msg instanceof STUNSendIndication) {
                    // Raise event.
                    eventArgs.setSendInfo(new SendInfo(msg));
                    if (this.raiseBeforeEvent(EventType.BeforeSend, ProtocolType.Udp, eventArgs)) {
                        // Forward request.
                        TURNAllocation allocation = this.processSendIndication((STUNSendIndication)msg, remoteAddress);

                        // Raise event.
                        eventArgs.setSendInfo(new SendInfo(msg, allocation));
                        this.raiseAfterEvent(EventType.AfterSend, ProtocolType.Udp, eventArgs);
                    }
                    else {
                        // Request was cancelled, throw.
                        responseMsg = this.createErrorResponse(msg, remoteAddress, eventArgs.getCancelledError());
                    }
                }
            }

            // Sign the response with the long term key.
            if (longTermKey != null) {
                responseMsg.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKey));
                responseMsg.setFingerprint(new STUNFingerprintAttribute());
            }
        }
        catch (Exception ex) {
            // Create response (indications get none).
            STUNMessageType messageType = msg.getMessageType();
            // Indications never get error responses, so failures are silently dropped. An
            // exception can therefore still return a null response.
            if (messageType == null ? messageType != STUNMessageType.Indication : !messageType.equals(STUNMessageType.Indication)) {
                responseMsg = this.createExceptionResponse(msg, remoteAddress, ex);
            }
        }

        // Return response.
        return responseMsg;
    }

    /**
     * Creates an error response for a message.
     *
     * @param msg The request message.
     * @param remoteAddress The remote address.
     * @param error The exception.
     */
    STUNMessage createErrorResponse(STUNMessage msg, TransportAddress remoteAddress, String error) {
        return this.createExceptionResponse(msg, remoteAddress, new Exception(error));
    }

    /**
     * Creates an exception response for a message.
     *
     * @param msg The request message.
     * @param remoteAddress The remote address.
     * @param exception The exception.
     */
    STUNMessage createExceptionResponse(STUNMessage msg, TransportAddress remoteAddress, Exception exception) {
        // New response.
        STUNMessage responseMsg = STUNMessage.createSiblingMessage((Class)msg.getClass(), STUNMessageType.ErrorResponse, msg.getTransactionId());

        // Get code and reason.
        int errorCode = STUNException.getCode(exception.getClass());
        // A code of 0 means the exception type has no STUN code. Such unexpected errors are logged
        // and sent as 500.
        if (errorCode == 0) {
            // Log.
            if (Log.getIsErrorEnabled()) {
                Log.error(fm.StringExtensions.format("An exception occurred while processing request from {0}.", remoteAddress.toString()),
                    exception);
            }

            // Nothing was given. Server error.
            errorCode = 500;
        }

        // Add error code.
        responseMsg.setErrorCode(new STUNErrorCodeAttribute(errorCode, this.getReason(errorCode)));

        // If a certain type of error, send a new nonce as well.
        if (errorCode == 401 || errorCode == 438) {
            // Add nonce.
            if (_nonce != null) {
                responseMsg.setNonce(new STUNNonceAttribute(_nonce));
            }

            // Add realm.
            if (this.getRealm() != null) {
                responseMsg.setRealm(new STUNRealmAttribute(this.getRealm()));
            }
        }

        // Return response.
        return responseMsg;
    }

    /**
     * Gets the reason that maps to a specific code.
     *
     * @param code The code.
     */
    private String getReason(int code) {
        String result;
        if (code == 420) {
            result = "Unknown Attribute";
        }
        else if (code == 438) {
            result = "Stale Nonce";
        }
        else if (code == 500) {
            result = "Server Error";
        }
        else if (code == 400) {
            result = "Bad Request";
        }
        else if (code == 401) {
            result = "Unauthorized";
        }
        else if (code == 404) {
            result = "Not Found";
        }
        else if (code == 300) {
            result = "Try Alternate";
        }
        else {
            // Any code that is not listed gets a generic reason phrase, but keeps its own number.
            result = "Unknown Error";
        }

        return result;
    }

    /**
     * Gets the display name of a relay operation.
     *
     * @param operation The operation.
     */
    private String getRelayOperationName(RelayOperation operation) {
        String result;
        if (operation == RelayOperation.Allocate) {
            result = "Allocate";
        }
        else if (operation == RelayOperation.CreatePermission) {
            result = "Create-Permission";
        }
        else if (operation == RelayOperation.Refresh) {
            result = "Refresh";
        }
        else {
            result = "Unknown";
        }

        return result;
    }

    /**
     * Creates a binding response for a message.
     *
     * @param msg The request message.
     * @param remoteAddress The remote address.
     */
    private STUNBindingResponse processBindingRequest(STUNBindingRequest msg, TransportAddress remoteAddress) {
        // New response.
        STUNBindingResponse responseMsg = new STUNBindingResponse(msg.getTransactionId(), true);

        // Add address.
        responseMsg.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(),
            remoteAddress.getPort(), msg.getTransactionId()));
        // The plain mapped address is included alongside the XOR-mapped address, for clients that
        // read only one of them.
        responseMsg.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));

        // Return response.
        return responseMsg;
    }

    /**
     * Processes the passed in binded buffer and creates a message that should
     * be sent back.
     *
     * @param udpSocket The local socket.
     * @param virtualUdpSocket The local virtual socket.
     * @param buffer The message.
     * @param remoteAddress The remote transport address.
     */
    private void processBuffer(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, byte[] buffer, TransportAddress remoteAddress)
            throws IOException {
        // Create request.
        STUNMessage requestMsg = STUNMessage.parseBytes(buffer);
        // Non-STUN datagrams are dropped without a reply.
        if (requestMsg != null) // May be null if parsed bytes don't represent a STUN message.
        {
            // Process data.
            STUNMessage responseMsg = this.process(requestMsg, udpSocket, virtualUdpSocket, remoteAddress);
            if (responseMsg != null) {
                // Send it.
                this.sendResponse(udpSocket, virtualUdpSocket, responseMsg, remoteAddress);
            }
        }
    }

    /**
     * Processes a refresh request.
     *
     * @param msg The request message.
     * @param remoteAddress The remote address.
     * @param longTermKey The long term credentials used to calculate response
     *            integrity.
     */
    STUNRefreshResponse processRefreshRequest(STUNRefreshRequest msg, TransportAddress remoteAddress, Holder longTermKey)
            throws STUNAllocationMismatchException, STUNStaleNonceException, STUNUnauthorizedException,
            STUNWrongCredentialsException {
        // Check nonce.
        this.checkNonce(msg, remoteAddress, RelayOperation.Refresh);

        // Authenticate.
        this.authenticate(msg, remoteAddress, RelayOperation.Refresh, longTermKey);

        // Determine if refreshing or clearing.
        boolean clearing = false;
        STUNLifetimeAttribute lifetime = msg.getLifetime();
        // A lifetime of 0 is a request to delete the allocation.
        if (lifetime != null && lifetime.getLifetime() == 0) {
            clearing = true;
        }

        // Fetch allocation.
        TURNAllocation allocation = null;
        synchronized (_allocationsLock) {
            Holder _allocation = new Holder(allocation);
            boolean hasAllocation = this.tryGetAllocation(remoteAddress, _allocation);
            allocation = (TURNAllocation)_allocation.getValue();

            // If not valid.
            if (!hasAllocation) {
                // If not clearing, log.
                if (!clearing && Log.getIsWarnEnabled()) {
                    Log.warnFormat("Could not process refresh request for {0} - allocation does not exist (mismatch).",
                        remoteAddress.toString());
                }

                // Throw exception.
                throw new STUNAllocationMismatchException();
            }

            // Authorize request (must be from same user and realm).
            if (!this.authorize(allocation, msg)) {
                // Throw exception.
                if (Log.getIsErrorEnabled()) {
                    Log.errorFormat("Could not process refresh request for {0} - authorization failed.",
                        remoteAddress.toString());
                }
                throw new STUNWrongCredentialsException();
            }

            // Clearing?
            if (clearing) {
                // Remove.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Deallocating socket for {0} by request.", remoteAddress.toString());
                }
                // The allocation is removed inside the lock. Its lifetime is still read below, so
                // the reply reports the allocation's last lifetime.
                this.removeAllocation(allocation);
            }
        }

        // If not clearing, refresh.
        if (!clearing) {
            // Determine lifetime.
            int _lifetime = this.getDefaultRefreshLifetime();
            // The requested lifetime is clamped into the allowed range. For example, 30 becomes
            // 600 and 86400 becomes 3600. Without the attribute, or when forcing the default, the
            // default is used.
            if (lifetime != null && !this.getForceDefaultRefreshLifetime()) {
                _lifetime = MathAssistant.min(this.getMaxRefreshLifetime(),
                    MathAssistant.max(this.getMinRefreshLifetime(), lifetime.getLifetime()));
            }

            // Refresh allocation.
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Extending allocation expiration for {0} by {1} seconds.",
                    remoteAddress.toString(), IntegerExtensions.toString(_lifetime));
            }
            allocation.refresh(_lifetime);
        }

        // Create response message.
        STUNRefreshResponse response = new STUNRefreshResponse(msg.getTransactionId(), true);
        response.setLifetime(new STUNLifetimeAttribute(allocation.getLastLifetime()));
        return response;
    }

    /**
     * Forwards the data of a send indication to the peer, if the client's
     * allocation has permission for it.
     *
     * @param msg The send indication.
     * @param remoteAddress The remote address.
     */
    private TURNAllocation processSendIndication(STUNSendIndication msg, TransportAddress remoteAddress) {
        // Get peer address and data.
        TURNAllocation allocation = null;
        STUNXorPeerAddressAttribute peerAddressAttr = msg.getXorPeerAddress();
        STUNDataAttribute dataAttr = msg.getData();

        // If both are present.
        if (peerAddressAttr != null && dataAttr != null) {
            // Fetch allocation.
            synchronized (_allocationsLock) {
                Holder _allocation = new Holder(allocation);
                boolean hasAllocation = this.tryGetAllocation(remoteAddress, _allocation);
                allocation = (TURNAllocation)_allocation.getValue();

                // If not valid.
                if (!hasAllocation) {
                    // Invalid allocation, discard.
                    allocation = null;
                }
            }

            // If allocation was found.
            if (allocation != null) {
                // Make sure this client has permission to send to peer.
                if (allocation.hasPermission(peerAddressAttr.getIPAddress())) {
                    // Forward the data.
                    Holder ax = new Holder(null);
                    // This cast assumes that every allocation reached by a send indication is a
                    // UDP allocation.
                    if (!((TURNUdpAllocation)allocation).sendData(dataAttr.getData(), new TransportAddress(
                        peerAddressAttr.getIPAddress(), peerAddressAttr.getPort()), ax) &&
                        Log.getIsWarnEnabled()) {
                        Log.warnFormat("Could not send {0} data for {1}. {2}",
                            peerAddressAttr.toString(), remoteAddress.toString(), ((Exception)ax.getValue()).getMessage());
                    }
                }
                else {
                    // Drop the packet and log.
                    if (Log.getIsWarnEnabled()) {
                        Log.warnFormat("Could not send {0} data for {1} - no permission.",
                            peerAddressAttr.toString(), remoteAddress.toString());
                    }
                }
            }
            else {
                // Drop the packet and log.
                if (Log.getIsWarnEnabled()) {
                    Log.warnFormat("Could not send {0} data for {1} - no allocation.",
                        peerAddressAttr.toString(), remoteAddress.toString());
                }
            }
        }

        // Return allocation.
        return allocation;
    }

    /**
     * Processes a create permission request. If the create permission request
     * is valid, the server installs or refreshes a permission for the IP
     * address contained in the XorPeerAddress attribute or attributes.
     *
     * @param msg The request message.
     * @param remoteAddress The remote address.
     * @param longTermKey The long term credentials used to calculate response
     *            integrity.
     */
    STUNCreatePermissionResponse processCreatePermissionRequest(STUNCreatePermissionRequest msg, TransportAddress remoteAddress, Holder longTermKey)
            throws STUNAllocationMismatchException, STUNBadRequestException, STUNStaleNonceException,
            STUNUnauthorizedException, STUNWrongCredentialsException {
        // Check nonce.
        this.checkNonce(msg, remoteAddress, RelayOperation.CreatePermission);

        // Authenticate.
        this.authenticate(msg, remoteAddress, RelayOperation.CreatePermission, longTermKey);

        // Get addresses.
        ArrayList xorPeerAddresses = new ArrayList();
        for (STUNAttribute attribute : msg.getAttributes()) {
            // The class is compared exactly, so subclasses of the XOR-peer-address attribute are
            // not collected.
            if (attribute.getClass() == STUNXorPeerAddressAttribute.class) {
                STUNXorPeerAddressAttribute peerAddress = (STUNXorPeerAddressAttribute)attribute;
                xorPeerAddresses.add(peerAddress);
            }
        }

        // If none present.
        if (ArrayListExtensions.getCount(xorPeerAddresses) == 0) {
            // Invalid message.
            if (Log.getIsErrorEnabled()) {
                Log.errorFormat("Could not process create-permission request for {0} - no peer addresses.",
                    remoteAddress.toString());
            }

            // Throw.
            throw new STUNBadRequestException();
        }

        // Fetch allocation.
        TURNAllocation allocation = null;
        synchronized (_allocationsLock) {
            Holder _allocation = new Holder(allocation);
            boolean hasAllocation = this.tryGetAllocation(remoteAddress, _allocation);
            allocation = (TURNAllocation)_allocation.getValue();

            // If no allocation.
            if (!hasAllocation) {
                // Invalid message.
                if (Log.getIsErrorEnabled()) {
                    Log.errorFormat("Could not process create-permission request for {0} - allocation does not exist (mismatch).",
                        remoteAddress.toString());
                }

                // Throw.
                throw new STUNAllocationMismatchException();
            }

            // Authorize request (must be from same user and realm).
            if (!this.authorize(allocation, msg)) {
                // Throw exception.
                if (Log.getIsErrorEnabled()) {
                    Log.errorFormat("Could not process create-permission request for {0} - authorization failed.",
                        remoteAddress.toString());
                }
                throw new STUNWrongCredentialsException();
            }

            // Add permissions (or update).
            for (STUNXorPeerAddressAttribute peerAddress : (ArrayList<STUNXorPeerAddressAttribute>) xorPeerAddresses) {
                // Add permission.
                if (allocation.addPermission(peerAddress.getIPAddress())) {
                    // Permission added.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Adding {0} allocation permission for {1}.",
                            peerAddress.getIPAddress(), remoteAddress.toString());
                    }
                }
                else {
                    // Permission extended.
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Extending {0} allocation permission for {1}.",
                            peerAddress.getIPAddress(), remoteAddress.toString());
                    }
                }
            }
        }

        // Send response.
        return new STUNCreatePermissionResponse(msg.getTransactionId(), true);
    }

    /**
     * Processes an allocate request.
     *
     * @param msg The request message.
     * @param protocol The protocol.
     * @param localAddress The local address.
     * @param udpSocket The local socket.
     * @param virtualUdpSocket The local virtual socket.
     * @param remoteAddress The remote address.
     * @param longTermKey The long term credentials used to calculate response
     *            integrity.
     * @param allocation The allocation.
     */
    STUNAllocateResponse processAllocateRequest(STUNAllocateRequest msg, ProtocolType protocol, TransportAddress localAddress, UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, TransportAddress remoteAddress, Holder longTermKey, Holder allocation)
            throws STUNAllocationMismatchException, STUNBadRequestException, STUNStaleNonceException,
            STUNUnauthorizedException, STUNUnsupportedTransportProtocolException, IOException {
        // Check nonce.
        this.checkNonce(msg, remoteAddress, RelayOperation.Allocate);

        // Authenticate.
        this.authenticate(msg, remoteAddress, RelayOperation.Allocate, longTermKey);

        // Get requested transport.
        STUNRequestedTransportAttribute requestedTransport = msg.getRequestedTransport();
        STUNReservationTokenAttribute reservationTokenAttr = msg.getReservationToken();
        STUNEvenPortAttribute evenPortAttr = msg.getEvenPort();
        STUNDontFragmentAttribute dontFragmentAttr = msg.getDontFragment();
        STUNLifetimeAttribute lifetimeAttr = msg.getLifetime();
        STUNUsernameAttribute usernameAttribute = msg.getUsername();
        STUNRealmAttribute realmAttribute = msg.getRealm();
        STUNMessageIntegrityAttribute integrityAttribute = msg.getMessageIntegrity();

        // The lookup, the validation and the insert all happen under one lock, so two concurrent
        // allocate requests from the same client cannot both create an allocation.
        synchronized (_allocationsLock) {
            // Allocation.
            STUNAllocateResponse response;

            // If allocation exists.
            Holder _allocation = new Holder(allocation.getValue());
            boolean hasAllocation = this.tryGetAllocation(remoteAddress, _allocation);
            allocation.setValue(_allocation.getValue());

            // If got an allocation.
            if (hasAllocation) {
                // If the same transaction id, return success.
                if (BitAssistant.sequencesAreEqual(((TURNAllocation)allocation.getValue()).getTransactionId(), msg.getTransactionId())) {
                    // Log.
                    int clientPort = ((TURNAllocation)allocation.getValue()).getLocalPort();
                    if (Log.getIsDebugEnabled()) {
                        Log.debugFormat("Socket already allocated on port {0} for {1}.",
                            IntegerExtensions.toString(clientPort), remoteAddress.toString());
                    }

                    // The client retransmitted its allocate request, so send
                    // a success response again.
                    response = this.createAllocateResponse(msg, (TURNAllocation)allocation.getValue(), remoteAddress);
                }
                else {
                    // Log.
                    if (Log.getIsErrorEnabled()) {
                        Log.errorFormat("Could not process allocate request for {0} - allocation already exists (mismatch).",
                            remoteAddress.toString());
                    }

                    // The allocation already exists for another transaction.
                    throw new STUNAllocationMismatchException();
                }
            }
            else {
                // If the message does not contain a REQUESTED-TRANSPORT
                // attribute, the server rejects the request with a Bad
                // Request error.
                if (requestedTransport == null) {
                    // Log.
                    if (Log.getIsErrorEnabled()) {
                        Log.errorFormat("Could not process allocate request for {0} - no requested transport.",
                            remoteAddress.toString());
                    }

                    // Throw.
                    throw new STUNBadRequestException();
                }

                // If the transport protocol in the REQUESTED-TRANSPORT attribute
                // is not supported by the server, the server rejects the request
                // with an Unsupported Transport Protocol error.
                if (protocol == null ? protocol == ProtocolType.Tcp : protocol.equals(ProtocolType.Tcp)) {
                    if (requestedTransport.getProtocol() == STUNRequestedTransportAttribute.getUdpProtocol()) {
                        protocol = ProtocolType.Udp;
                    }
                    else if (requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getTcpProtocol()) {
                        // Log.
                        if (Log.getIsErrorEnabled()) {
                            Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP or TCP.",
                                remoteAddress.toString());
                        }

                        // Invalid protocol, throw exception.
                        throw new STUNUnsupportedTransportProtocolException();
                    }
                }

                // A request received over UDP must request UDP.
                if ((protocol == null ? protocol == ProtocolType.Udp : protocol.equals(ProtocolType.Udp)) &&
                    requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getUdpProtocol()) {
                    // Log.
                    if (Log.getIsErrorEnabled()) {
                        Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP.",
                            remoteAddress.toString());
                    }

                    // Invalid protocol, throw exception.
                    throw new STUNUnsupportedTransportProtocolException();
                }

                // TCP allocations do not allow the dont-fragment, even-port
                // and reservation-token attributes.
                if ((protocol == null ? protocol == ProtocolType.Tcp : protocol.equals(ProtocolType.Tcp)) && (
                    dontFragmentAttr != null || evenPortAttr != null || reservationTokenAttr != null)) {
                    // Log.
                    if (Log.getIsErrorEnabled()) {
                        Log.errorFormat("Could not process allocate request for {0} - dont-fragment, even-port, and reservation-token attributes are not allowed.",
                            remoteAddress.toString());
                    }

                    // Invalid attributes, throw exception.
                    throw new STUNBadRequestException();
                }

                // The even-port and reservation-token attributes cannot be
                // sent together.
                if ((protocol == null ? protocol == ProtocolType.Udp : protocol.equals(ProtocolType.Udp)) &&
                    reservationTokenAttr != null && evenPortAttr != null) {
                    // Log.
                    if (Log.getIsErrorEnabled()) {
                        Log.errorFormat("Could not process allocate request for {0} - reservation token cannot be sent with even-port attribute.",
                            remoteAddress.toString());
                    }

                    // Throw.
                    throw new STUNBadRequestException();
                }

                // By default, use the specified lifetime.
                int lifetime = this.getDefaultAllocateLifetime();
                // The lifetime is clamped into the allowed range, for example 60 becomes 600.
                if (lifetimeAttr != null && !this.getForceDefaultAllocateLifetime()) {
                    lifetime = MathAssistant.min(this.getMaxAllocateLifetime(),
                        MathAssistant.max(this.getMinAllocateLifetime(), lifetimeAttr.getLifetime()));
                }

                // Based on the type of protocol, create a specific allocation
                // instance.
                if (protocol == null ? protocol == ProtocolType.Udp : protocol.equals(ProtocolType.Udp)) {
                    // Allocate raw socket.
                    UdpSocket serverSocket = null;
                    VirtualUdpSocket virtualServerSocket = null;

                    // Get reservation.
                    if (reservationTokenAttr != null) {
                        // Calculate key.
                        String reservationKey = Convert.toBase64String(reservationTokenAttr.getToken());

                        // Lookup reservation.
                        synchronized (_reservationsLock) {
                            // Physical and virtual reservations are kept in separate maps. The
                            // choice follows which listener mode is active.
                            if (_udpSockets != null) {
                                Holder _serverSocket = new Holder(serverSocket);
                                boolean hasReservation = HashMapExtensions.tryGetValue(_reservations, reservationKey, _serverSocket);
                                serverSocket = (UdpSocket)_serverSocket.getValue();

                                // If got socket, remove reservation.
                                if (hasReservation) {
                                    // A reservation can be claimed only once. Its expiry timer
                                    // later finds nothing and does nothing.
                                    HashMapExtensions.remove(_reservations, reservationKey);
                                }
                            }
                            else {
                                Holder _virtualServerSocket = new Holder(virtualServerSocket);
                                boolean hasReservation = HashMapExtensions.tryGetValue(_virtualReservations, reservationKey, _virtualServerSocket);
                                virtualServerSocket = (VirtualUdpSocket)_virtualServerSocket.getValue();

                                // If got socket, remove reservation.
                                if (hasReservation) {
                                    HashMapExtensions.remove(_virtualReservations, reservationKey);
                                }
                            }
                        }
                    }

                    // Reservation token.
                    byte[] reservationToken = null;

                    // If no reservation/server socket was found, try allocating
                    // a new one.
                    if (serverSocket == null && virtualServerSocket == null) {
                        Holder _serverSocket = new Holder(serverSocket);
                        Holder _virtualServerSocket = new Holder(virtualServerSocket);
                        Holder _reservationToken = new Holder(reservationToken);
                        this.allocateUdpSocket(localAddress, evenPortAttr, remoteAddress, _serverSocket, _virtualServerSocket, _reservationToken);
                        serverSocket = (UdpSocket)_serverSocket.getValue();
                        virtualServerSocket = (VirtualUdpSocket)_virtualServerSocket.getValue();
                        reservationToken = (byte[])_reservationToken.getValue();
                    }

                    // Create allocation.
                    TURNUdpAllocation _udpAllocation = new TURNUdpAllocation(udpSocket, virtualUdpSocket, msg.getTransactionId(), reservationToken, serverSocket, virtualServerSocket, remoteAddress, usernameAttribute.getValue(), realmAttribute.getValue(), lifetime,
                        new DataReceivedHandler(this, this), new AllocationExpiredHandler(this, this));

                    // Add allocation to list.
                    allocation.setValue(_udpAllocation);
                    // Allocations are keyed by the string form of the client's address, so each
                    // client address can hold only one allocation.
                    HashMapExtensions.getItem(_allocations).put(remoteAddress.toString(), (TURNAllocation)allocation.getValue());

                    // Start receiving.
                    ((TURNUdpAllocation)allocation.getValue()).startReceiving();

                    // Build response.
                    response = this.createAllocateResponse(msg, (TURNAllocation)allocation.getValue(), remoteAddress);

                }
                else if (protocol == null ? protocol == ProtocolType.Tcp : protocol.equals(ProtocolType.Tcp)) {
                    // Allocate raw socket.
                    TcpSocket serverSocket = null;
                    VirtualTcpSocket virtualServerSocket = null;

                    // Allocate a new socket.
                    if (serverSocket == null && virtualServerSocket == null) {
                        Holder _serverSocket = new Holder(serverSocket);
                        Holder _virtualServerSocket = new Holder(virtualServerSocket);
                        this.allocateTcpSocket(localAddress, remoteAddress, _serverSocket, _virtualServerSocket);
                        serverSocket = (TcpSocket)_serverSocket.getValue();
                        virtualServerSocket = (VirtualTcpSocket)_virtualServerSocket.getValue();
                    }

                    // Create allocation.
                    TURNTcpAllocation _tcpAllocation = new TURNTcpAllocation(msg.getTransactionId(), serverSocket, virtualServerSocket, remoteAddress, usernameAttribute.getValue(), realmAttribute.getValue(), lifetime,
                        new SocketAcceptedHandler(this, this), new TcpAllocationExpiredHandler(this, this));

                    // Add allocation to list.
                    allocation.setValue(_tcpAllocation);
                    HashMapExtensions.getItem(_allocations).put(remoteAddress.toString(), (TURNAllocation)allocation.getValue());

                    // Start accepting.
                    ((TURNTcpAllocation)allocation.getValue()).startAccepting();

                    // Build response.
                    response = this.createAllocateResponse(msg, (TURNAllocation)allocation.getValue(), remoteAddress);
                }
                else {
                    throw new STUNUnsupportedTransportProtocolException();
                }
            }

            // Return allocation.
            return response;
        }
    }

    /**
     * Processes an allocate request.
     *
     * @param msg The request message.
     * @param protocol The protocol.
     * @param localAddress The local address.
     * @param udpSocket The local socket.
     * @param virtualUdpSocket The local virtual socket.
     * @param remoteAddress The remote address.
     * @param longTermKey The long term credentials used to calculate response
     *            integrity.
     */
    STUNAllocateResponse processAllocateRequest(STUNAllocateRequest msg, ProtocolType protocol, TransportAddress localAddress, UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, TransportAddress remoteAddress, Holder longTermKey)
            throws STUNAllocationMismatchException, STUNBadRequestException, STUNStaleNonceException,
            STUNUnauthorizedException, STUNUnsupportedTransportProtocolException, IOException {
        // This overload hides the allocation out-parameter from callers.
        Holder allocation = new Holder(null);
        STUNAllocateResponse response = this.processAllocateRequest(msg, protocol, localAddress, udpSocket, virtualUdpSocket, remoteAddress, longTermKey, allocation);

        // Return allocation
        TURNAllocation allocation2 = (TURNAllocation)allocation.getValue();
        return response;
    }

    /**
     * Creates an allocate response for a given allocation. Does not sign
     * message.
     *
     * @param msg The original allocate request message.
     * @param allocation The allocation.
     * @param remoteAddress The remote address.
     */
    private STUNAllocateResponse createAllocateResponse(STUNAllocateRequest msg, TURNAllocation allocation, TransportAddress remoteAddress) {
        // Create response.
        STUNAllocateResponse responseMsg = new STUNAllocateResponse(msg.getTransactionId(), true);

        // Add xor relayed address attribute. If public address is not
        // specified, local address is used.
        String xorRelayedAddr = fm.StringExtensions.isNullOrEmpty(this.getPublicIPAddress()) ? allocation.getLocalIPAddress() : this.getPublicIPAddress();
        int xorRelayedPort = allocation.getLocalPort();
        responseMsg.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(xorRelayedAddr, xorRelayedPort, msg.getTransactionId()));

        // Add lifetime.
        responseMsg.setLifetime(new STUNLifetimeAttribute(allocation.getLastLifetime()));

        // Add reservation token (if reserved).
        if (allocation.getReservation() != null) {
            responseMsg.setReservationToken(new STUNReservationTokenAttribute(allocation.getReservation()));
        }

        // Add mapped address.
        responseMsg.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), msg.getTransactionId()));
        responseMsg.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));

        // Return message.
        return responseMsg;
    }

    /**
     * Async UDP receive callback (on success).
     *
     * @param e The operation.
     */
    final void udpReceiveSuccess(UdpReceiveSuccessArgs e) {
        try {
            // Exceptions here are swallowed, so a bad packet never stops the receive loop.
            this.processBuffer(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e), e.getBuffer(), new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Async UDP receive callback (on failure).
     *
     * @param e The operation.
     */
    final void udpReceiveFailure(UdpReceiveFailureArgs e) {
    }

    /**
     * Async UDP receive callback (on complete).
     *
     * @param e The operation.
     */
    final void udpReceiveComplete(UdpReceiveCompleteArgs e) {
        // If running, continue receiving.
        if (_running) {
            this.doUdpReceive(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e));
        }
    }

    /**
     * Begins receiving on the specified socket. Returns true if the receive
     * completed synchronously.
     *
     * @param udpSocket The socket.
     * @param virtualUdpSocket The virtual socket.
     */
    private boolean udpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket) {
        boolean result = false;
        try {
            // A single args object is shared by every listening socket.
            if (_udpReceiveArgs == null) {
                // Create args.
                UdpReceiveArgs args = new UdpReceiveArgs(null);

                // Configure args.
                args.setOnSuccess(_udpReceiveSuccessEvent);
                args.setOnFailure(_udpReceiveFailureEvent);
                args.setOnComplete(_udpReceiveCompleteEvent);

                // Assign.
                _udpReceiveArgs = args;
            }
            if (udpSocket != null) {
                Holder _success = new Holder(null);
                Holder _failure = new Holder(null);
                Holder _complete = new Holder(null);
                result = udpSocket.receiveAsync(_udpReceiveArgs, _success, _failure, _complete);
                UdpReceiveSuccessArgs success = (UdpReceiveSuccessArgs)_success.getValue();
                UdpReceiveFailureArgs failure = (UdpReceiveFailureArgs)_failure.getValue();
                UdpReceiveCompleteArgs complete = (UdpReceiveCompleteArgs)_complete.getValue();
                // A false result means the receive is pending and its callbacks will fire later. A
                // true result means it completed inline, so the event is raised here.
                if (!result) {
                    // Pending.
                    result = false;
                }
                else {
                    // Raise success or failure.
                    if (success != null) {
                        _udpReceiveSuccessEvent.invoke(success);
                    }
                    else {
                        _udpReceiveFailureEvent.invoke(failure);
                    }
                    result = true;
                }
            }
            else {
                // Virtual sockets always complete asynchronously, so the loop issues only one
                // receive.
                virtualUdpSocket.receiveAsync(_udpReceiveArgs);
                result = false;
            }
        }
        catch (Exception ex) {
            // Error occurred.
            if (Log.getIsDebugEnabled()) {
                Log.debug(fm.StringExtensions.format("Could not receive on server UDP socket. {0}",
                    ex.getMessage()));
            }
            // A receive error closes that listening socket, which also ends its loop.
            if (udpSocket != null) {
                udpSocket.close();
            }
            else {
                virtualUdpSocket.close();
            }
            result = false;
        }
        return result;
    }

    /**
     * Performs a server binded read/receive operation and, while receives
     * complete synchronously, executes the next read/receive operation.
     *
     * @param udpSocket The server socket for UDP.
     * @param virtualUdpSocket The virtual server socket for UDP.
     */
    private void doUdpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket) {
        // The loop continues only while receives complete synchronously. This keeps recursion off
        // the callback path.
        while ((udpSocket == null || !udpSocket.getIsClosed()) && (virtualUdpSocket == null || !virtualUdpSocket.getIsClosed()) && udpReceive(udpSocket, virtualUdpSocket)) {
            // Received synchronously, receive again.
        }
    }

    /**
     * Allocates a tcp socket, binds it to a port based on configured port
     * range, and checks for address errors.
     *
     * @param localAddress The local address.
     * @param remoteAddress The remote address.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     */
    private void allocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder serverSocket, Holder virtualServerSocket)
            throws IOException {
        // Keep trying until we succeed or every port in the range has been tried.
        int attempts = this.getRelayPortMax() - this.getRelayPortMin() + 1;
        while (!this.tryAllocateTcpSocket(localAddress, remoteAddress, serverSocket, virtualServerSocket)) {
            if (--attempts <= 0) {
                throw new IOException("Could not allocate a TCP relay socket.");
            }
        }
    }

    /**
     * Attempts to allocate a TCP socket on the next port.
     *
     * @param localAddress The local address.
     * @param remoteAddress The remote address.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     */
    private boolean tryAllocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder serverSocket, Holder virtualServerSocket)
            throws IOException {
        // Attempt to allocate.
        boolean result = false;
        {
            // Select next port.
            int port = 0;
            synchronized (_nextTcpPortLock) {
                // First choice?
                if (_nextTcpPort == 0) {
                    _nextTcpPort = this.getRelayPortMin();
                }

                // Roll back around?
                if (_nextTcpPort > this.getRelayPortMax()) {
                    _nextTcpPort = this.getRelayPortMin();
                }

                // Get.
                port = _nextTcpPort++;
            }

            // Create the socket.
            this.createTcpSocket(localAddress.getIPAddress(), port, serverSocket, virtualServerSocket);

            // Was socket or virtual socket retrieved?
            if (serverSocket.getValue() != null || virtualServerSocket.getValue() != null) {
                // Log.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("TCP socket allocated on port {0} for {1}.",
                        IntegerExtensions.toString(port), remoteAddress.toString());
                }

                // Allocation successful.
                result = true;
            }
            else {
                // Socket could not be allocated, try again.
                result = false;
            }
        }
        return result;
    }

    /**
     * Creates a tcp server socket at the specified port.
     *
     * @param localAddress The local address.
     * @param port The port.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     */
    private void createTcpSocket(String localAddress, int port, Holder serverSocket, Holder virtualServerSocket)
            throws IOException {
        // Try to create socket.
        if (_tcpSockets != null) {
            // Detect address type.
            AddressType addressType = LocalNetwork.getAddressType(localAddress);
            boolean ipv6 = addressType == null ? addressType == AddressType.IPv6 : addressType.equals(AddressType.IPv6);

            // Create socket.
            serverSocket.setValue(new TcpSocket(true, ipv6, false));
            virtualServerSocket.setValue(null);

            // Bind.
            boolean addressInUse = false;
            try {
                BooleanHolder _addressInUse = new BooleanHolder(false);
                ((TcpSocket)serverSocket.getValue()).bind(localAddress, port, _addressInUse);
                // When binding throws, addressInUse stays false and the socket is cleared in the
                // catch block.
                addressInUse = _addressInUse.getValue();
            }
            catch (Exception ex) {
                // Bind failed.
                Log.warn("Could not bind TCP relay socket.", ex);
                serverSocket.setValue(null);
            }

            // Check exception.
            if (addressInUse) {
                serverSocket.setValue(null);
            }
        }
        else {
            // No socket.
            serverSocket.setValue(null);
            // A virtual bind failure is not caught here, so it propagates to the caller.
            virtualServerSocket.setValue(new VirtualTcpSocket(this.getVirtualAdapter()));
            ((VirtualTcpSocket)virtualServerSocket.getValue()).bind(this.getVirtualAdapter().getIPAddress(), port);
        }
    }

    /**
     * Creates a udp server socket at the specified port.
     *
     * @param localAddress The local address.
     * @param port The port.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     */
    private void createUdpSocket(String localAddress, int port, Holder serverSocket, Holder virtualServerSocket) {
        // Try to create socket.
        if (_udpSockets != null) {
            // Detect address type.
            AddressType addressType = LocalNetwork.getAddressType(localAddress);
            boolean ipv6 = addressType == null ? addressType == AddressType.IPv6 : addressType.equals(AddressType.IPv6);

            // Create socket.
            serverSocket.setValue(new UdpSocket(ipv6));
            virtualServerSocket.setValue(null);

            // Bind.
            boolean addressInUse = false;
            try {
                BooleanHolder _addressInUse = new BooleanHolder(false);
                ((UdpSocket)serverSocket.getValue()).bind(localAddress, port, _addressInUse);
                // Both an in-use address and an exception leave serverSocket null, and the caller
                // then tries the next port.
                addressInUse = _addressInUse.getValue();
            }
            catch (Exception ex) {
                // Bind failed.
                Log.warn("Could not bind UDP relay socket.", ex);
                serverSocket.setValue(null);
            }

            // Check exception.
            if (addressInUse) {
                serverSocket.setValue(null);
            }
        }
        else {
            // No socket.
            serverSocket.setValue(null);
            // In virtual mode, a failure to bind propagates to the caller.
            virtualServerSocket.setValue(new VirtualUdpSocket(this.getVirtualAdapter()));
            ((VirtualUdpSocket)virtualServerSocket.getValue()).bind(this.getVirtualAdapter().getIPAddress(), port);
        }
    }

    /**
     * Allocates a udp socket, binds it to a port based on configured port
     * range, and checks for address errors.
     *
     * @param localAddress The local address.
     * @param evenPort The even port attribute.
     * @param remoteAddress The remote address.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     * @param reservationToken The reservation token.
     */
    private void allocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder serverSocket, Holder virtualServerSocket, Holder reservationToken) {
        // Keep trying until we succeed or every port in the range has been tried.
        int attempts = this.getRelayPortMax() - this.getRelayPortMin() + 1;
        while (!this.tryAllocateUdpSocket(localAddress, evenPort, remoteAddress, serverSocket,
            virtualServerSocket, reservationToken)) {
            if (--attempts <= 0) {
                throw throwUnchecked(new Exception("Could not allocate a UDP relay socket."));
            }
        }
    }

    /**
     * Attempts to allocate a UDP socket on the next port.
     *
     * @param localAddress The local address.
     * @param evenPort The even port attribute.
     * @param remoteAddress The remote address.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     * @param reservationToken The reservation token.
     */
    private boolean tryAllocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder serverSocket, Holder virtualServerSocket, Holder reservationToken) {
        // Attempt to allocate.
        boolean result = false;
        {
            // Select next port.
            int port = 0;
            synchronized (_nextUdpPortLock) {
                // First choice?
                if (_nextUdpPort == 0) {
                    _nextUdpPort = this.getRelayPortMin();
                }

                // Even port? Round up to next even port.
                if (evenPort != null && _nextUdpPort % 2 != 0) {
                    _nextUdpPort++;
                }

                // Roll back around?
                if (_nextUdpPort > this.getRelayPortMax()) {
                    // Wrapping to min can give an odd port if min is odd, even when an even port
                    // was requested.
                    _nextUdpPort = this.getRelayPortMin();
                }

                // Get.
                port = _nextUdpPort++;
            }

            // Create the socket.
            this.createUdpSocket(localAddress.getIPAddress(), port, serverSocket, virtualServerSocket);

            // No reservation token.
            reservationToken.setValue(null);

            // Was socket or virtual socket retrieved?
            if (serverSocket.getValue() != null || virtualServerSocket.getValue() != null) {
                // Log.
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("UDP socket allocated on port {0} for {1}.",
                        IntegerExtensions.toString(port), remoteAddress.toString());
                }

                // If next higher was requested.
                if (evenPort != null && evenPort._reserveNextHigher) {
                    // The reservation is taken on the port right after the allocated one. The
                    // counter has already advanced past that port, but a concurrent allocation can
                    // still take it.
                    port++;

                    // Attempt to allocate next higher.
                    result = this.tryAllocateUdpSocketReservation(localAddress, remoteAddress, port, (UdpSocket)serverSocket.getValue(),
                        (VirtualUdpSocket)virtualServerSocket.getValue(), reservationToken);
                }
                else {
                    // Allocation successful.
                    result = true;
                }
            }
            else {
                // Socket could not be allocated, try again.
                result = false;
            }
        }
        return result;
    }

    /**
     * Tries to allocate a udp socket reservation. If successful, creates a
     * reservation token.
     *
     * @param localAddress The local address.
     * @param remoteAddress The remote address.
     * @param nextPort The port to bind to.
     * @param serverSocket The server socket.
     * @param virtualServerSocket The virtual server socket.
     * @param reservationToken The reservation token.
     */
    private boolean tryAllocateUdpSocketReservation(TransportAddress localAddress, TransportAddress remoteAddress, int nextPort, UdpSocket serverSocket, VirtualUdpSocket virtualServerSocket, Holder reservationToken) {
        // Try create.
        Holder _reservedServerSocket = new Holder(null);
        Holder _reservedVirtualServerSocket = new Holder(null);
        this.createUdpSocket(localAddress.getIPAddress(), nextPort, _reservedServerSocket, _reservedVirtualServerSocket);
        UdpSocket reservedServerSocket = (UdpSocket)_reservedServerSocket.getValue();
        VirtualUdpSocket reservedVirtualServerSocket = (VirtualUdpSocket)_reservedVirtualServerSocket.getValue();
        boolean result;
        if (reservedServerSocket == null && reservedVirtualServerSocket == null) {
            // Close other sockets.
            try {
                if (_udpSockets != null) {
                    // The port that was just allocated is closed, so the whole pair is retried.
                    serverSocket.close();
                }
                else {
                    virtualServerSocket.close();
                }
            }
            catch (Exception ex) {
            }

            // No reservation token.
            reservationToken.setValue(null);
            result = false;
        }
        else {
            // Create token.
            reservationToken.setValue(new byte[8]);
            LockedRandomizer.nextBytes((byte[])reservationToken.getValue());
            String reservationKey = Convert.toBase64String((byte[])reservationToken.getValue());

            // Log.
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("UDP socket reservation {0} created on port {1} for {2}.",
                    reservationKey, IntegerExtensions.toString(nextPort), remoteAddress.toString());
            }

            // Add reservation.
            synchronized (_reservationsLock) {
                if (_udpSockets != null) {
                    HashMapExtensions.getItem(_reservations).put(reservationKey, reservedServerSocket);
                }
                else {
                    HashMapExtensions.getItem(_virtualReservations).put(reservationKey, reservedVirtualServerSocket);
                }
            }

            // Start expiry.
            TimeoutTimer timer = new TimeoutTimer(
                new SingleAction<Object>() {
                    public void invoke(Object state) {
                        expireReservedUdpSocket(state);
                    }
                }
            , reservationKey);
            // An unclaimed reservation is released after 30 seconds.
            timer.start(30000);

            // Reservation was successful.
            result = true;
        }
        return result;
    }

    /**
     * Create udp socket reservation callback.
     *
     * @param state The state.
     */
    final void expireReservedUdpSocket(Object state) {
        // Get reservation.
        String reservationKey = (String)state;
        UdpSocket socket = null;
        VirtualUdpSocket virtualSocket = null;

        // Fetch and remove.
        synchronized (_reservationsLock) {
            // Lookup reservation.
            if (_udpSockets != null) {
                // A missing key means the token was already claimed, or the reservation was
                // already removed.
                Holder _socket = new Holder(socket);
                boolean hasReservation = HashMapExtensions.tryGetValue(_reservations, reservationKey, _socket);
                socket = (UdpSocket)_socket.getValue();

                // If got socket, remove reservation.
                if (hasReservation) {
                    HashMapExtensions.remove(_reservations, reservationKey);
                }
            }
            else {
                Holder _virtualSocket = new Holder(virtualSocket);
                boolean hasReservation = HashMapExtensions.tryGetValue(_virtualReservations, reservationKey, _virtualSocket);
                virtualSocket = (VirtualUdpSocket)_virtualSocket.getValue();

                // If got socket, remove reservation.
                if (hasReservation) {
                    HashMapExtensions.remove(_virtualReservations, reservationKey);
                }
            }
        }

        // If reservation was found, clear.
        if (socket != null || virtualSocket != null) {
            try {
                if (_udpSockets != null) {
                    socket.close();
                }
                else {
                    virtualSocket.close();
                }
            }
            catch (Exception e) {

            }
            finally {
                // Log.
                if (Log.getIsWarnEnabled()) {
                    Log.warnFormat("UDP socket reservation {0} has expired and been removed.", reservationKey);
                }
            }
        }
    }

    /**
     * Async TCP accept callback (on success).
     *
     * @param e The operation.
     */
    final void tcpAcceptSuccess(TcpAcceptSuccessArgs e) {
        try {
            // The connection object takes over the accepted socket and reads from it. Errors are
            // swallowed so that accepting continues.
            new TURNTcpConnection(this, e.getAcceptSocket(), TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e)).startListening();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Async TCP accept callback (on failure).
     *
     * @param e The operation.
     */
    final void tcpAcceptFailure(TcpAcceptFailureArgs e) {
    }

    /**
     * Async TCP accept callback (on complete).
     *
     * @param e The operation.
     */
    final void tcpAcceptComplete(TcpAcceptCompleteArgs e) {
        // If running, continue accepting.
        if (_running) {
            // The accept loop continues only while the server is running.
            this.doTcpAccept(e.getSocket(), TcpOutputArgsExtensions.getVirtualSocket(e));
        }
    }

    /**
     * Begins accepting on the specified socket.
     *
     * @param tcpSocket The socket.
     * @param virtualTcpSocket The virtual socket.
     */
    private void tcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket) {
        try {
            if (_tcpAcceptArgs == null) {
                // Create args.
                TcpAcceptArgs args = new TcpAcceptArgs(null);

                // Configure args.
                args.setOnSuccess(_tcpAcceptSuccessEvent);
                args.setOnFailure(_tcpAcceptFailureEvent);
                args.setOnComplete(_tcpAcceptCompleteEvent);

                // Assign.
                _tcpAcceptArgs = args;
            }
            if (tcpSocket != null) {
                tcpSocket.acceptAsync(_tcpAcceptArgs);
            }
            else {
                virtualTcpSocket.acceptAsync(_tcpAcceptArgs);
            }
        }
        catch (Exception ex) {
            // Error occurred.
            if (Log.getIsDebugEnabled()) {
                Log.debug(fm.StringExtensions.format("Could not accept on server TCP socket. {0}",
                    ex.getMessage()));
            }
            // An accept error closes that listener permanently.
            if (tcpSocket != null) {
                tcpSocket.close();
            }
            else {
                virtualTcpSocket.close();
            }
        }
    }

    /**
     * Performs a server binded accept operation if the socket is still open.
     *
     * @param tcpSocket The server socket for TCP.
     * @param virtualTcpSocket The virtual server socket for TCP.
     */
    private void doTcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket) {
        if ((tcpSocket == null || !tcpSocket.getIsClosed()) && (virtualTcpSocket == null || !virtualTcpSocket.getIsClosed())) {
            this.tcpAccept(tcpSocket, virtualTcpSocket);
        }
    }

    /**
     * Adds a tcp connection.
     *
     * @param connection The connection.
     */
    void addTcpConnection(TURNTcpConnection connection) {
        synchronized (_tcpConnectionsLock) {
            // This uses add rather than put, so a duplicate connection id may throw.
            HashMapExtensions.add(_tcpConnections, LongExtensions.toString(connection.getConnectionId()), connection);
        }
    }

    /**
     * Removes a tcp connection.
     *
     * @param connectionId The connection id.
     */
    void removeTcpConnection(long connectionId) {
        synchronized (_tcpConnectionsLock) {
            HashMapExtensions.remove(_tcpConnections, LongExtensions.toString(connectionId));
        }
    }

    /**
     * Tries to get an allocation.
     *
     * @param remoteAddress The remote address.
     * @param allocation The allocation.
     */
    private boolean tryGetAllocation(TransportAddress remoteAddress, Holder allocation) {
        allocation.setValue(null);
        synchronized (_allocationsLock) {
            // Lookup allocation.
            boolean result;
            if (HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), allocation)) {
                // If expired, discard allocation.
                if (((TURNAllocation)allocation.getValue()).getIsExpired()) {
                    this.removeAllocation((TURNAllocation)allocation.getValue());
                    if (Log.getIsWarnEnabled()) {
                        Log.warnFormat("Socket allocation for {0} has expired and been removed.",
                            remoteAddress.toString());
                    }
                    allocation.setValue(null);
                    result = false;
                }
                else {
                    result = true;
                }
            }
            else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Tries to get a tcp connection.
     *
     * @param connectionId The connection id.
     * @param connection The connection.
     */
    boolean tryGetTcpConnection(long connectionId, Holder connection) {
        synchronized (_tcpConnectionsLock) {
            return HashMapExtensions.tryGetValue(_tcpConnections, LongExtensions.toString(connectionId), connection);
        }
    }

    /**
     * Allocation expired callback.
     *
     * @param remoteAddress The remote address.
     */
    final void onAllocationExpired(TransportAddress remoteAddress) {
        // Try fetching allocation.
        synchronized (_allocationsLock) {
            // Lookup allocation.
            Holder allocation = new Holder(null);
            // The allocation is removed only if it is still in the map. Being called again after a
            // removal does nothing.
            boolean hasAllocation = HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), allocation);
            TURNAllocation allocation2 = (TURNAllocation)allocation.getValue();

            // If exists, remove.
            if (hasAllocation) {
                this.removeAllocation(allocation2);
                if (Log.getIsDebugEnabled()) {
                    Log.debugFormat("Socket allocation for {0} has expired and been removed.",
                        remoteAddress.toString());
                }
            }
        }
    }

    /**
     * Socket accepted callback.
     *
     * @param e The accepted socket arguments.
     */
    final void onSocketAccepted(TURNSocketAcceptedArgs e) throws IOException {
        // A peer connected to the relayed address; the allocation's control connection tells the
        // client (RFC 6062 5.3).
        ((TURNTcpAllocation)e.getAllocation()).getConnection().acceptPeer(e.getSocket(), e.getVirtualSocket());
    }

    /**
     * Removes an allocation.
     *
     * @param allocation The allocation.
     */
    private void removeAllocation(TURNAllocation allocation) {
        // Remove and close allocation.
        synchronized (_allocationsLock) {
            // The allocation is removed from the map before it is closed. Errors during close are
            // swallowed.
            HashMapExtensions.remove(_allocations, allocation.getClientAddress().toString());
            try {
                allocation.close();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Remove all allocations.
     */
    private void removeAllocations() {
        synchronized (_allocationsLock) {
            // The keys are copied first, because removeAllocation changes the map during the loop.
            ArrayList allocationHashKeys = new ArrayList();
            for (String key : (Set<String>)HashMapExtensions.getKeys(_allocations)) {
                allocationHashKeys.add(key);
            }
            for (String allocationHashKey : (ArrayList<String>) allocationHashKeys) {
                this.removeAllocation((TURNAllocation)HashMapExtensions.getItem(_allocations).get(allocationHashKey));
            }
        }
    }

    /**
     * Remove all reservations.
     */
    private void removeReservations() {
        synchronized (_reservationsLock) {
            // Close all reserved sockets.
            ArrayList reservationKeys = new ArrayList();
            for (String key : (Set<String>)HashMapExtensions.getKeys(_reservations)) {
                reservationKeys.add(key);
            }
            for (String reservationKey : (ArrayList<String>) reservationKeys) {
                try {
                    ((UdpSocket)HashMapExtensions.getItem(_reservations).get(reservationKey)).close();
                }
                catch (Exception e) {
                }
            }
            ArrayList virtualReservationKeys = new ArrayList();
            for (String key : (Set<String>)HashMapExtensions.getKeys(_virtualReservations)) {
                virtualReservationKeys.add(key);
            }
            for (String virtualReservationKey : (ArrayList<String>) virtualReservationKeys) {
                try {
                    ((VirtualUdpSocket)HashMapExtensions.getItem(_virtualReservations).get(virtualReservationKey)).close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Raise the before event.
     *
     * @param eventType The event type.
     * @param protocolType The protocol type.
     * @param eventArgs The event args.
     */
    boolean raiseBeforeEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs eventArgs) {
        // Set info.
        eventArgs.setEventType(eventType);
        eventArgs.setProtocolType(protocolType);

        // Raise events.
        SingleAction requestReceived = _requestReceived;
        if (requestReceived != null) {
            requestReceived.invoke(eventArgs);
        }

        // Return result.
        return !eventArgs.getCancelled();
    }

    /**
     * Raise the after event.
     *
     * @param eventType The event type.
     * @param protocolType The protocol type.
     * @param eventArgs The event args.
     */
    void raiseAfterEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs eventArgs) {
        // Set info.
        eventArgs.setEventType(eventType);
        eventArgs.setProtocolType(protocolType);

        // Raise event.
        SingleAction requestProcessed = _requestProcessed;
        if (requestProcessed != null) {
            requestProcessed.invoke(eventArgs);
        }
    }

    /**
     * UDP data received from a peer and filtered by the client (negotiated via
     * a permission).
     */
    final void onUdpDataReceived(TURNDataReceivedArgs e) throws IOException {
        // Only forward data from peers with permission.
        if (e.getAllocation().hasPermission(e.getRemoteAddress().getIPAddress())) {
            // Create data indication.
            STUNDataIndication msg = new STUNDataIndication();

            // Add peer address and data.
            msg.setXorPeerAddress(new STUNXorPeerAddressAttribute(e.getRemoteAddress().getIPAddress(),
                e.getRemoteAddress().getPort(), msg.getTransactionId()));
            msg.setData(new STUNDataAttribute(e.getData()));

            // Create event args.
            ServerEventArgs eventArgs = new ServerEventArgs(this, e.getRemoteAddress());
            eventArgs.setReceiveInfo(new ReceiveInfo(msg, e.getAllocation()));

            // Raise event.
            if (this.raiseBeforeEvent(EventType.BeforeReceive, ProtocolType.Udp, eventArgs)) {
                // Send it.
                if (((TURNUdpAllocation)e.getAllocation()).getServerSocket() != null) {
                    ((TURNUdpAllocation)e.getAllocation()).getServerSocket().send(msg.getBytes(),
                        e.getAllocation().getClientAddress().getIPAddress(), e.getAllocation().getClientAddress().getPort());
                }
                else {
                    ((TURNUdpAllocation)e.getAllocation()).getVirtualServerSocket().send(msg.getBytes(),
                        e.getAllocation().getClientAddress().getIPAddress(), e.getAllocation().getClientAddress().getPort());
                }

                // Raise event.
                this.raiseAfterEvent(EventType.AfterReceive, ProtocolType.Udp, eventArgs);
            }
        }
    }

    /**
     * Sends a response to a remote address.
     *
     * @param udpSocket The local socket.
     * @param virtualUdpSocket The local virtual socket.
     * @param responseMsg The response message.
     * @param remoteAddress The remote address.
     */
    private void sendResponse(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, STUNMessage responseMsg, TransportAddress remoteAddress)
            throws IOException {
        // Send the message on the socket that was used for binding.
        if (udpSocket != null) {
            udpSocket.send(responseMsg.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
        }
        else {
            virtualUdpSocket.send(responseMsg.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
        }
    }

    /**
     * Throws the given exception without declaring it.
     *
     * @param thrown The exception to throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, which lets a checked Exception escape without a throws
        // clause. The return type exists only so that callers can write "throw
        // throwUnchecked(...)".
        throw (T) thrown;
    }

}
