package fm.websync;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.DateExtensions;
import fm.Deferrer;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.HttpTransfer;
import fm.HttpWebRequestTransfer;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.WebSocket;
import fm.WebSocketOpenFailureArgs;
import fm.WebSocketOpenSuccessArgs;
import fm.WebSocketStreamFailureArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A client for a WebSync server. It connects to the server, binds records, subscribes to
 * channels, publishes, notifies and makes service calls. Requests are queued and can be grouped
 * into batches with startBatch and endBatch. Request, response and end events are raised before
 * and after each operation.
 */
public class Client extends BaseClient
{
    /**
     * The URL used for stream requests.
     */
    private String streamRequestUrl;

    /**
     * The current connection type.
     */
    private ConnectionType connectionType = ConnectionType.LongPolling;

    /**
     * The transfer used for stream (connect) requests.
     */
    private MessageTransfer currentTransfer;

    /**
     * The HTTP transfer used for all other requests.
     */
    private MessageTransfer httpTransfer;

    /**
     * The current server timeout value.
     */
    private int serverTimeout;

    /**
     * The current advice interval.
     */
    private int adviceInterval = 0;

    /**
     * Whether requests are sent synchronously by default.
     */
    private NullableBoolean synchronous = new NullableBoolean();

    /**
     * Enables or disables use of WebSockets.
     */
    private boolean disableWebSockets;

    /**
     * The token appended to request URLs.
     */
    private String token;

    /**
     * The client id assigned by the server.
     */
    private Guid clientId;

    /**
     * A unique id that identifies this instance of the Client object.
     */
    private Guid instanceId;

    /**
     * The current session id.
     */
    private Guid sessionId;

    /**
     * Whether the client is connected to the server.
     */
    private boolean isConnected;

    /**
     * Whether the client is connecting to the server.
     */
    private boolean isConnecting;

    /**
     * Whether the client is disconnecting from the server.
     */
    private boolean isDisconnecting;

    /**
     * The reconnect advice received from the server.
     */
    private NullableReconnect reconnect = new NullableReconnect(null);

    /**
     * A counter incremented for the Id field of outgoing messages, used to match responses.
     */
    private int messageCounter = 0;

    /**
     * Locks the message counter.
     */
    private Object messageIdLock = new Object();

    /**
     * The backoff used for the last connect retry.
     */
    private int retryAttempt = 0;

    /**
     * The current number of connect retries.
     */
    private int retryCount = -1;

    /**
     * Counts callbacks in progress per thread.
     */
    private IntegerMap inFlightCounts = new IntegerMap();

    /**
     * Locks the in-flight counts.
     */
    private Object inFlightLock = new Object();

    /**
     * Called after each connect.
     */
    private static DoubleAction onConnectEnd;

    /**
     * The parameters used in the current connect request.
     */
    private ConnectArgs connectArgs = null;

    /**
     * The last successful handshake response.
     */
    private ClientEventArgs lastConnectResponse = null;

    /**
     * Locks the pending retries and their keys.
     */
    private Object retryLock = new Object();

    /**
     * Bind and subscribe arguments to send again after a reconnect.
     */
    private ArrayList pendingRetries = new ArrayList();

    /**
     * Bind arguments to send again, by record key.
     */
    private HashMap retryBindKeys = new HashMap();

    /**
     * Subscribe arguments to send again, by channel key.
     */
    private HashMap retrySubscribeKeys = new HashMap();

    /**
     * Locks the bound records.
     */
    private Object boundRecordsLock = new Object();

    /**
     * The records bound by this client, by key.
     */
    private HashMap boundRecords = new HashMap();

    /**
     * Locks the subscribed channels.
     */
    private Object subscriptionsLock = new Object();

    /**
     * The subscribed channels, by tag.
     */
    private HashMap subscribedChannels = new HashMap();

    /**
     * Locks the subscription handlers, their properties and the pending messages.
     */
    private Object handlersLock = new Object();

    /**
     * The receive callbacks by tag and channel.
     */
    private HashMap subscriptionHandlers = new HashMap();

    /**
     * The dynamic properties of each subscription, by channel key.
     */
    private HashMap subscriptionProperties = new HashMap();

    /**
     * Messages received for channels without a callback yet, by channel.
     */
    private HashMap pendingMessages = new HashMap();

    /**
     * Locks the custom receive callbacks.
     */
    private Object customReceiveLock = new Object();

    /**
     * The custom receive callbacks by tag and channel.
     */
    private HashMap customOnReceiveMap = new HashMap();

    /**
     * Locks the connection state flags.
     */
    private Object stateLock = new Object();

    /**
     * Locks the pending requests.
     */
    private Object requestsLock = new Object();

    /**
     * Whether queued requests may be sent.
     */
    private boolean flushPending = false;

    /**
     * The queued requests, grouped by timeout, synchronicity and URL.
     */
    private HashMap pendingRequests = new HashMap();

    /**
     * The version of the Bayeux protocol.
     */
    private static String protocolVersion = "1.0";

    /**
     * The minimum version of the Bayeux protocol.
     */
    private static String minimumVersion = "1.0";

    /**
     * The connection types supported by the client.
     */
    private ConnectionType [] supportedTypes = new ConnectionType[0];

    /**
     * The current batch depth.
     */
    private int batchDepth = 0;

    /**
     * Locks the batch depth.
     */
    private Object batchLock = new Object();

    /**
     * Whether a WebSocket has opened for the current connection.
     */
    private boolean webSocketOpened = false;

    /**
     * A key used to associate method parameters with request objects.
     */
    private static String argsKey = "fm.args";

    /**
     * A key used to associate state objects with request objects.
     */
    private static String stateKey = "fm.state";

    /**
     * A cache of the URLs with query parameters appended.
     */
    private static HashMap urlCache = new HashMap();

    /**
     * Locks the URL cache.
     */
    private static Object urlCacheLock = new Object();

    /**
     * Called after each connect.
     */
    private SingleAction onConnectComplete;

    /**
     * Called before connect is retried.
     */
    private SingleAction onConnectFailure;

    /**
     * Called after a successful connect.
     */
    private SingleAction onConnectSuccess;

    /**
     * Called after a disconnect has completed.
     */
    private SingleAction onDisconnectComplete;

    /**
     * Called when a notification is received from the server.
     */
    private SingleAction onNotify;

    /**
     * Called after each notification.
     */
    private SingleAction onNotifyComplete;

    /**
     * Called before notify is retried.
     */
    private SingleAction onNotifyFailure;

    /**
     * Called after a successful notification.
     */
    private SingleAction onNotifySuccess;

    /**
     * Called after each publish.
     */
    private SingleAction onPublishComplete;

    /**
     * Called before publish is retried.
     */
    private SingleAction onPublishFailure;

    /**
     * Called after a successful publish.
     */
    private SingleAction onPublishSuccess;

    /**
     * Called after each service call.
     */
    private SingleAction onServiceComplete;

    /**
     * Called before service retried.
     */
    private SingleAction onServiceFailure;

    /**
     * Called after a successful service call.
     */
    private SingleAction onServiceSuccess;

    /**
     * Called after each subscribe.
     */
    private SingleAction onSubscribeComplete;

    /**
     * Called before subscribe is retried.
     */
    private SingleAction onSubscribeFailure;

    /**
     * Called after a successful subscribe.
     */
    private SingleAction onSubscribeSuccess;

    /**
     * Called after each unsubscribe.
     */
    private SingleAction onUnsubscribeComplete;

    /**
     * Called before unsubscribe is retried.
     */
    private SingleAction onUnsubscribeFailure;

    /**
     * Called after a successful unsubscribe.
     */
    private SingleAction onUnsubscribeSuccess;

    /**
     * Called after each bind.
     */
    private SingleAction onBindComplete;

    /**
     * Called before bind is retried.
     */
    private SingleAction onBindFailure;

    /**
     * Called after a successful bind.
     */
    private SingleAction onBindSuccess;

    /**
     * Called after each unbind.
     */
    private SingleAction onUnbindComplete;

    /**
     * Called before unbind is retried.
     */
    private SingleAction onUnbindFailure;

    /**
     * Called after a successful unbind.
     */
    private SingleAction onUnbindSuccess;

    /**
     * Called before the connection is automatically recovered.
     */
    private SingleAction onStreamFailure;

    /**
     * Called before a connect method is called.
     */
    private static DoubleAction onConnectRequest;

    /**
     * Called after connect's asynchronous request was completed.
     */
    private static DoubleAction onConnectResponse;

    /**
     * Called before each bind.
     */
    private static DoubleAction onBindRequest;

    /**
     * Called after each bind's asynchronous request was completed.
     */
    private static DoubleAction onBindResponse;

    /**
     * Called before each unbind.
     */
    private static DoubleAction onUnbindRequest;

    /**
     * Called after each unbind's asynchronous request was completed.
     */
    private static DoubleAction onUnbindResponse;

    /**
     * Called before each publish.
     */
    private static DoubleAction onPublishRequest;

    /**
     * Called after each publish's asynchronous request was completed.
     */
    private static DoubleAction onPublishResponse;

    /**
     * Called before each notification.
     */
    private static DoubleAction onNotifyRequest;

    /**
     * Called after each notification's asynchronous request was completed.
     */
    private static DoubleAction onNotifyResponse;

    /**
     * Called before each service call.
     */
    private static DoubleAction onServiceRequest;

    /**
     * Called after each service call's asynchronous request was completed.
     */
    private static DoubleAction onServiceResponse;

    /**
     * Called before each subscribe.
     */
    private static DoubleAction onSubscribeRequest;

    /**
     * Called after each subscribe's asynchronous request was completed.
     */
    private static DoubleAction onSubscribeResponse;

    /**
     * Called before each unsubscribe.
     */
    private static DoubleAction onUnsubscribeRequest;

    /**
     * Called after each unsubscribe's asynchronous request was completed.
     */
    private static DoubleAction onUnsubscribeResponse;

    /**
     * Called before each disconnect.
     */
    private static DoubleAction onDisconnectRequest;

    /**
     * Called after each disconnect's asynchronous request was completed.
     */
    private static DoubleAction onDisconnectResponse;

    /**
     * Called when the server binds records to the client.
     */
    private SingleAction onServerBind;

    /**
     * Called when the server subscribes the client; returns the receive callback.
     */
    private SingleFunction onServerSubscribe;

    /**
     * Called when the server unbinds records from the client.
     */
    private SingleAction onServerUnbind;

    /**
     * Called when the server unsubscribes the client.
     */
    private SingleAction onServerUnsubscribe;

    /**
     * Called after each unsubscribe.
     */
    private static DoubleAction onUnsubscribeEnd;

    /**
     * Called after each unbind.
     */
    private static DoubleAction onUnbindEnd;

    /**
     * Called after each subscribe.
     */
    private static DoubleAction onSubscribeEnd;

    /**
     * Called after each service call.
     */
    private static DoubleAction onServiceEnd;

    /**
     * Called after each publish.
     */
    private static DoubleAction onPublishEnd;

    /**
     * Called after each notification.
     */
    private static DoubleAction onNotifyEnd;

    /**
     * Called after each disconnect.
     */
    private static DoubleAction onDisconnectEnd;

    /**
     * Called after each bind.
     */
    private static DoubleAction onBindEnd;

    /**
     * Executes a bind operation against the server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client bind(BindArgs args)
    {
        try
        {
            //Validate params
            if (args.getRecords() == null || ArrayExtensions.getLength(args.getRecords()) == 0)
            {
                throw new Exception("records cannot be null.");
            }

            //Validate records
            for (Record record : args.getRecords())
            {
                if (record.getKey() == null)
                {
                    throw new Exception("key cannot be null.");
                }
                if (record.getValueJson() == null)
                {
                    throw new Exception("valueJson cannot be null.");
                }
            }

            //Send bind
            sendBind(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Determines whether to execute the operation synchronously.
     * @param value The value from the args object.
     * @return Whether or not to execute the operation synchronously.
     */
    boolean resolveSynchronous (NullableBoolean value)
    {
        if (value.getHasValue() == true)
        {
            return value.getValue();
        }
        else if (this.getSynchronous().getHasValue() == true)
        {
            return this.getSynchronous().getValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Clears all bound records.
     */
    private void clearBoundRecords()
    {
        //Clear thread-safe
        synchronized (boundRecordsLock)
        {
            boundRecords.clear();
        }
    }

    /**
     * Clears all subscriptions and custom receive callbacks.
     */
    private void clearSubscriptions()
    {
        synchronized (subscriptionsLock)
        {
            subscribedChannels.clear();
        }

        synchronized (customReceiveLock)
        {
            customOnReceiveMap.clear();
        }
    }

    /**
     * Creates a new Client object.
     * @param requestUrl The URL used for requests and stream requests.
     */
    public Client(String requestUrl)
    {
        this(requestUrl, requestUrl);
    }

    /**
     * Creates a new Client object.
     * @param requestUrl The URL used for requests.
     * @param streamRequestUrl The URL used for stream requests.
     */
    public Client(String requestUrl, String streamRequestUrl)
    {
        super(requestUrl);

        //Configure
        configureStream(streamRequestUrl);
    }

    /**
     * Opens a connection to the stream server.
     * @return The current client object for method chaining.
     */
    public Client connect()
    {
        return connect(new ConnectArgs());
    }

    /**
     * Opens a connection to the stream server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client connect(ConnectArgs args)
    {
        //Send the connect
        sendConnect(args);

        //Return the client object
        return this;
    }

    /**
     * Disconnects from the server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client disconnect(DisconnectArgs args)
    {
        //Send disconnect
        sendDisconnect(args);

        //Return the client object
        return this;
    }

    /**
     * Disconnects from the server.
     * @return The current client object for method chaining.
     */
    public Client disconnect()
    {
        return disconnect(new DisconnectArgs());
    }

    /**
     * Switches the connection to long polling.
     */
    private void switchToLongPolling()
    {
        connectionType = ConnectionType.LongPolling;
        currentTransfer = MessageTransferFactory.getHttpMessageTransfer();
        finishConnect(connectArgs, lastConnectResponse);
    }

    /**
     * Ends a batch started with startBatch. When the outermost batch ends, the queued requests
     * are sent.
     */
    public Client endBatch()
    {
        boolean flush = false;

        //Decrement the batch depth
        synchronized (batchLock)
        {
            batchDepth--;
            // Unbalanced endBatch calls clamp the depth at zero instead of going negative, so a
            // later startBatch still opens a batch.
            if (batchDepth <= 0)
            {
                batchDepth = 0;
                flush = true;
            }
        }

        //Flush requests
        if (flush) flushPendingRequests(false);

        //Return the client object
        return this;
    }

    /**
     * Fires the connect success, complete and end events, then starts the stream.
     */
    private void finishConnect(final ConnectArgs connectArgs, final ClientEventArgs args)
    {
        //Fire success and completion events
        fireConnectSuccess(this.connectArgs, lastConnectResponse);
        fireConnectComplete(this.connectArgs, lastConnectResponse);

        //Fire the end event
        ClientConnectEndArgs eventArgs = new ClientConnectEndArgs();
        eventArgs.setMethodArgs(connectArgs);
        fireEndEvent(onConnectEnd, eventArgs, "OnConnectEnd", args);

        //Flush requests now
        flushPendingRequests(true);

        //Start long poll
        sendLongPollConnect(this.connectArgs, false);
    }

    /**
     * Stores local copies of records so that it's easy to determine if the server unbound one of
     * them.
     */
    private void storeRecords(final Record [] records)
    {
        //Add in a thread-safe fashion
        synchronized (boundRecordsLock)
        {
            for (final Record record : records)
            {
                HashMapExtensions.getItem(boundRecords).put(record.getKey(), record);
            }
        }
    }

    /**
     * Called after each bind.
     */
    public void addOnBindComplete(SingleAction value)
    {
        onBindComplete = (SingleAction)Delegate.combine(onBindComplete, value);
    }

    /**
     * Called after each bind.
     */
    public static void addOnBindEnd(DoubleAction value)
    {
        onBindEnd = (DoubleAction)Delegate.combine(onBindEnd, value);
    }

    /**
     * Called before bind is retried.
     */
    public void addOnBindFailure(SingleAction value)
    {
        onBindFailure = (SingleAction)Delegate.combine(onBindFailure, value);
    }

    /**
     * Called before each bind.
     */
    public static void addOnBindRequest(DoubleAction value)
    {
        onBindRequest = (DoubleAction)Delegate.combine(onBindRequest, value);
    }

    /**
     * Called after each bind's asynchronous request was completed, but before bind is
     * complete.
     */
    public static void addOnBindResponse(DoubleAction value)
    {
        onBindResponse = (DoubleAction)Delegate.combine(onBindResponse, value);
    }

    /**
     * Called after a successful bind.
     */
    public void addOnBindSuccess(SingleAction value)
    {
        onBindSuccess = (SingleAction)Delegate.combine(onBindSuccess, value);
    }

    /**
     * Called after each connect.
     */
    public void addOnConnectComplete(SingleAction value)
    {
        onConnectComplete = (SingleAction)Delegate.combine(onConnectComplete, value);
    }

    /**
     * Called after each connect.
     */
    public static void addOnConnectEnd(DoubleAction value)
    {
        onConnectEnd = (DoubleAction)Delegate.combine(onConnectEnd, value);
    }

    /**
     * Called before connect is retried.
     */
    public void addOnConnectFailure(SingleAction value)
    {
        onConnectFailure = (SingleAction)Delegate.combine(onConnectFailure, value);
    }

    /**
     * Called before each connect.
     */
    public static void addOnConnectRequest(DoubleAction value)
    {
        onConnectRequest = (DoubleAction)Delegate.combine(onConnectRequest, value);
    }

    /**
     * Called after connect's asynchronous request was completed, but before connect is complete.
     */
    public static void addOnConnectResponse(DoubleAction value)
    {
        onConnectResponse = (DoubleAction)Delegate.combine(onConnectResponse, value);
    }

    /**
     * Called after a successful connect.
     */
    public void addOnConnectSuccess(SingleAction value)
    {
        onConnectSuccess = (SingleAction)Delegate.combine(onConnectSuccess, value);
    }

    /**
     * Called after each disconnect.
     */
    public void addOnDisconnectComplete(SingleAction value)
    {
        onDisconnectComplete = (SingleAction)Delegate.combine(onDisconnectComplete, value);
    }

    /**
     * Called after each disconnect.
     */
    public static void addOnDisconnectEnd(DoubleAction value)
    {
        onDisconnectEnd = (DoubleAction)Delegate.combine(onDisconnectEnd, value);
    }

    /**
     * Called before each disconnect.
     */
    public static void addOnDisconnectRequest(DoubleAction value)
    {
        onDisconnectRequest = (DoubleAction)Delegate.combine(onDisconnectRequest, value);
    }

    /**
     * Called after a disconnect's asynchronous request was completed, but before the
     * disconnect is complete.
     */
    public static void addOnDisconnectResponse(DoubleAction value)
    {
        onDisconnectResponse = (DoubleAction)Delegate.combine(onDisconnectResponse, value);
    }

    /**
     * Called when a notification is received from the server.
     */
    public void addOnNotify(SingleAction value)
    {
        onNotify = (SingleAction)Delegate.combine(onNotify, value);
    }

    /**
     * Called after each notification.
     */
    public void addOnNotifyComplete(SingleAction value)
    {
        onNotifyComplete = (SingleAction)Delegate.combine(onNotifyComplete, value);
    }

    /**
     * Called after each notification.
     */
    public static void addOnNotifyEnd(DoubleAction value)
    {
        onNotifyEnd = (DoubleAction)Delegate.combine(onNotifyEnd, value);
    }

    /**
     * Called before notify is retried.
     */
    public void addOnNotifyFailure(SingleAction value)
    {
        onNotifyFailure = (SingleAction)Delegate.combine(onNotifyFailure, value);
    }

    /**
     * Called before each notification.
     */
    public static void addOnNotifyRequest(DoubleAction value)
    {
        onNotifyRequest = (DoubleAction)Delegate.combine(onNotifyRequest, value);
    }

    /**
     * Called after each notification's asynchronous request was completed, but before the
     * notification is complete.
     */
    public static void addOnNotifyResponse(DoubleAction value)
    {
        onNotifyResponse = (DoubleAction)Delegate.combine(onNotifyResponse, value);
    }

    /**
     * Called after a successful notification.
     */
    public void addOnNotifySuccess(SingleAction value)
    {
        onNotifySuccess = (SingleAction)Delegate.combine(onNotifySuccess, value);
    }

    /**
     * Called after each publish.
     */
    public void addOnPublishComplete(SingleAction value)
    {
        onPublishComplete = (SingleAction)Delegate.combine(onPublishComplete, value);
    }

    /**
     * Called after each publish.
     */
    public static void addOnPublishEnd(DoubleAction value)
    {
        onPublishEnd = (DoubleAction)Delegate.combine(onPublishEnd, value);
    }

    /**
     * Called before publish is retried.
     */
    public void addOnPublishFailure(SingleAction value)
    {
        onPublishFailure = (SingleAction)Delegate.combine(onPublishFailure, value);
    }

    /**
     * Called before each publish.
     */
    public static void addOnPublishRequest(DoubleAction value)
    {
        onPublishRequest = (DoubleAction)Delegate.combine(onPublishRequest, value);
    }

    /**
     * Called after each publish's asynchronous request was completed, but before the
     * publish is complete.
     */
    public static void addOnPublishResponse(DoubleAction value)
    {
        onPublishResponse = (DoubleAction)Delegate.combine(onPublishResponse, value);
    }

    /**
     * Called after a successful publish.
     */
    public void addOnPublishSuccess(SingleAction value)
    {
        onPublishSuccess = (SingleAction)Delegate.combine(onPublishSuccess, value);
    }

    /**
     * Called when the server binds records to the client.
     */
    public void addOnServerBind(SingleAction value)
    {
        onServerBind = (SingleAction)Delegate.combine(onServerBind, value);
    }

    /**
     * Called when the server subscribes the client to channels.
     */
    public void addOnServerSubscribe(SingleFunction value)
    {
        onServerSubscribe = (SingleFunction)Delegate.combine(onServerSubscribe, value);
    }

    /**
     * Called when the server unbinds records from the client.
     */
    public void addOnServerUnbind(SingleAction value)
    {
        onServerUnbind = (SingleAction)Delegate.combine(onServerUnbind, value);
    }

    /**
     * Called when the server unsubscribes the client from channels.
     */
    public void addOnServerUnsubscribe(SingleAction value)
    {
        onServerUnsubscribe = (SingleAction)Delegate.combine(onServerUnsubscribe, value);
    }

    /**
     * Called after each service call.
     */
    public void addOnServiceComplete(SingleAction value)
    {
        onServiceComplete = (SingleAction)Delegate.combine(onServiceComplete, value);
    }

    /**
     * Called after each service call.
     */
    public static void addOnServiceEnd(DoubleAction value)
    {
        onServiceEnd = (DoubleAction)Delegate.combine(onServiceEnd, value);
    }

    /**
     * Called before service is retried.
     */
    public void addOnServiceFailure(SingleAction value)
    {
        onServiceFailure = (SingleAction)Delegate.combine(onServiceFailure, value);
    }

    /**
     * Called before each service call.
     */
    public static void addOnServiceRequest(DoubleAction value)
    {
        onServiceRequest = (DoubleAction)Delegate.combine(onServiceRequest, value);
    }

    /**
     * Called after each service call's asynchronous request was completed, but before
     * the service call is complete.
     */
    public static void addOnServiceResponse(DoubleAction value)
    {
        onServiceResponse = (DoubleAction)Delegate.combine(onServiceResponse, value);
    }

    /**
     * Called after a successful service call.
     */
    public void addOnServiceSuccess(SingleAction value)
    {
        onServiceSuccess = (SingleAction)Delegate.combine(onServiceSuccess, value);
    }

    /**
     * Called before the connection is automatically recovered.
     */
    public void addOnStreamFailure(SingleAction value)
    {
        onStreamFailure = (SingleAction)Delegate.combine(onStreamFailure, value);
    }

    /**
     * Called after each subscribe.
     */
    public void addOnSubscribeComplete(SingleAction value)
    {
        onSubscribeComplete = (SingleAction)Delegate.combine(onSubscribeComplete, value);
    }

    /**
     * Called after each subscribe.
     */
    public static void addOnSubscribeEnd(DoubleAction value)
    {
        onSubscribeEnd = (DoubleAction)Delegate.combine(onSubscribeEnd, value);
    }

    /**
     * Called before subscribe is retried.
     */
    public void addOnSubscribeFailure(SingleAction value)
    {
        onSubscribeFailure = (SingleAction)Delegate.combine(onSubscribeFailure, value);
    }

    /**
     * Called before each subscribe.
     */
    public static void addOnSubscribeRequest(DoubleAction value)
    {
        onSubscribeRequest = (DoubleAction)Delegate.combine(onSubscribeRequest, value);
    }

    /**
     * Called after each subscribe's asynchronous request was completed, but before the
     * subscribe is complete.
     */
    public static void addOnSubscribeResponse(DoubleAction value)
    {
        onSubscribeResponse = (DoubleAction)Delegate.combine(onSubscribeResponse, value);
    }

    /**
     * Called after a successful subscribe.
     */
    public void addOnSubscribeSuccess(SingleAction value)
    {
        onSubscribeSuccess = (SingleAction)Delegate.combine(onSubscribeSuccess, value);
    }

    /**
     * Called after each unbind.
     */
    public void addOnUnbindComplete(SingleAction value)
    {
        onUnbindComplete = (SingleAction)Delegate.combine(onUnbindComplete, value);
    }

    /**
     * Called after each unbind.
     */
    public static void addOnUnbindEnd(DoubleAction value)
    {
        onUnbindEnd = (DoubleAction)Delegate.combine(onUnbindEnd, value);
    }

    /**
     * Called before unbind is retried.
     */
    public void addOnUnbindFailure(SingleAction value)
    {
        onUnbindFailure = (SingleAction)Delegate.combine(onUnbindFailure, value);
    }

    /**
     * Called before each unbind.
     */
    public static void addOnUnbindRequest(DoubleAction value)
    {
        onUnbindRequest = (DoubleAction)Delegate.combine(onUnbindRequest, value);
    }

    /**
     * Called after each unbind's asynchronous request was completed, but before the
     * unbind is complete.
     */
    public static void addOnUnbindResponse(DoubleAction value)
    {
        onUnbindResponse = (DoubleAction)Delegate.combine(onUnbindResponse, value);
    }

    /**
     * Called after a successful unbind.
     */
    public void addOnUnbindSuccess(SingleAction value)
    {
        onUnbindSuccess = (SingleAction)Delegate.combine(onUnbindSuccess, value);
    }

    /**
     * Called after each unsubscribe.
     */
    public void addOnUnsubscribeComplete(SingleAction value)
    {
        onUnsubscribeComplete = (SingleAction)Delegate.combine(onUnsubscribeComplete, value);
    }

    /**
     * Called after each unsubscribe.
     */
    public static void addOnUnsubscribeEnd(DoubleAction value)
    {
        onUnsubscribeEnd = (DoubleAction)Delegate.combine(onUnsubscribeEnd, value);
    }

    /**
     * Called before unsubscribe is retried.
     */
    public void addOnUnsubscribeFailure(SingleAction value)
    {
        onUnsubscribeFailure = (SingleAction)Delegate.combine(onUnsubscribeFailure, value);
    }

    /**
     * Called before each unsubscribe.
     */
    public static void addOnUnsubscribeRequest(DoubleAction value)
    {
        onUnsubscribeRequest = (DoubleAction)Delegate.combine(onUnsubscribeRequest, value);
    }

    /**
     * Called after each unsubscribe's asynchronous request was completed, but before the
     * unsubscribe is complete.
     */
    public static void addOnUnsubscribeResponse(DoubleAction value)
    {
        onUnsubscribeResponse = (DoubleAction)Delegate.combine(onUnsubscribeResponse, value);
    }

    /**
     * Called after a successful unsubscribe.
     */
    public void addOnUnsubscribeSuccess(SingleAction value)
    {
        onUnsubscribeSuccess = (SingleAction)Delegate.combine(onUnsubscribeSuccess, value);
    }

    /**
     * Adds a set of subscriptions.
     */
    private void addSubscriptions (String tag, String [] channels)
    {
        //Add in a thread-safe fashion
        synchronized (subscriptionsLock)
        {
            //Obtain set of channels
            Holder channelsHolder = new Holder(null);
            boolean channelSubscribed = HashMapExtensions.tryGetValue(subscribedChannels, tag, channelsHolder);
            ArrayList list = (ArrayList)channelsHolder.getValue();
            if (!channelSubscribed)
            {
                list = new ArrayList();
                HashMapExtensions.getItem(subscribedChannels).put(tag, list);
            }

            //Add new channels
            for (String channel : channels)
            {
                if (!list.contains(channel))
                {
                    list.add(channel);
                }
            }
        }
    }

    /**
     * Registers a set of subscriptions.
     */
    private int registerSubscriptions(String tag, String [] channels, SingleAction onReceive,
        HashMap dynamicProperties, int advice)
    {
        //Add in a thread-safe fashion
        synchronized (handlersLock)
        {
            //Obtain set of channels
            Holder channelsHolder = new Holder(null);
            boolean channelSubscribed = HashMapExtensions.tryGetValue(subscriptionHandlers, tag, channelsHolder);
            HashMap onReceiveMap = (HashMap)channelsHolder.getValue();
            if (!channelSubscribed)
            {
                onReceiveMap = new HashMap();
                HashMapExtensions.getItem(subscriptionHandlers).put(tag, onReceiveMap);
            }

            //Add new channels
            for (String channel : channels)
            {
                HashMapExtensions.getItem(onReceiveMap).put(channel, onReceive);
                HashMapExtensions.getItem(subscriptionProperties).put(channelKey(channel, tag), dynamicProperties);
            }

            //Deliver messages received before the callback was registered
            return flushPendingMessages(channels, advice);
        }
    }

    /**
     * Queues a request to be sent to the server. No requests are sent while a batch is open.
     * @param request The request being queued.
     * @param requestUrl Overrides the default request URL.
     * @param synchronous Whether to execute the operation synchronously.
     * @param requestTimeout Overrides the default request timeout.
     */
    private void queueRequest(PendingRequest request, String requestUrl, boolean synchronous,
        int requestTimeout)
    {
        //Create the key
        String resolvedUrl = requestUrl == null  ? getRequestUrl() : requestUrl;
        // Requests queued with the same timeout, synchronicity and URL share a key and go out
        // together in one sendRequest. flushPendingRequests parses this exact format, so the two
        // must change together.
        String key = StringExtensions.format(
            "{0}|{1}{2}",
            IntegerExtensions.toString(requestTimeout),
            synchronous ? "1" : "0",
            resolvedUrl
        );

        //Queue the request in a thread-safe fashion
        synchronized (requestsLock)
        {
            //Add a new list if needed
            if (pendingRequests.containsKey(key) == false)
            {
                HashMapExtensions.getItem(pendingRequests).put(key, new ArrayList());
            }

            //Append to the correct group
            ((ArrayList)HashMapExtensions.getItem(pendingRequests).get(key)).add(request);
        }
    }

    /**
     * Sends a single request without queueing it.
     */
    private void queueSingleRequest(PendingRequest request, String requestUrl, boolean synchronous,
        int requestTimeout)
    {
        sendRequest(new PendingRequest[]{ request }, requestUrl, synchronous, requestTimeout);
    }

    /**
     * Sets all configuration parameters.
     * @param streamRequestUrl The URL used to send stream requests.
     */
    private void configureStream(String streamRequestUrl)
    {
        try
        {
            //Validate params
            if (streamRequestUrl == null)
            {
                throw new Exception("streamRequestUrl cannot be null.");
            }

            //Replace wildcards
            setStreamRequestUrl(HttpTransfer.replaceWildcards(streamRequestUrl));

            //Define default options
            setSynchronous(new NullableBoolean(false));

            //Define attribute values
            setToken(generateToken());
            setInstanceId(Guid.newGuid());
            setDisableWebSockets(!WebSocket.getExists());

            //Set the HTTP message transfer object
            httpTransfer = MessageTransferFactory.getHttpMessageTransfer();
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Generates a token from the current UTC time.
     */
    public static String generateToken()
    {
        String ticks = LongExtensions.toString(Long.valueOf(DateExtensions.getTicks(DateExtensions.getUtcNow())));
        // This takes 8 digits, starting 12 digits from the end of the tick count. A 19-digit ticks
        // string gives the digits at positions 7 through 14, which change over time while dropping
        // the fastest-moving low digits.
        return StringExtensions.substring(ticks, StringExtensions.getLength(ticks) - 12, 8);
    }

    /**
     * Gets copies of the records bound by this client, by key.
     */
    public HashMap getBoundRecords()
    {
        HashMap records = new HashMap();
        synchronized (boundRecordsLock)
        {
            for (String key : (Set<String>)HashMapExtensions.getKeys(boundRecords))
            {
                HashMapExtensions.getItem(records).put(key, ((Record)HashMapExtensions.getItem(boundRecords).get(key)).duplicate());
            }
            return records;
        }
    }

    private static String resolveChannel(Message message, PublishArgs args)
    {
        return message == null ? args.channel : message.getChannel() == null ? args.channel : message.getChannel();
    }

    private static String resolveChannel(Message message, ServiceArgs args)
    {
        return message == null ? args.channel : message.getChannel() == null ? args.channel : message.getChannel();
    }

    private static String[] resolveChannels(Message message, SubscribeArgs args)
    {
        return message == null ? args.__channels
            : message.getChannels() == null ? args.__channels : message.getChannels();
    }

    private static String[] resolveChannels(Message message, UnsubscribeArgs args)
    {
        return message == null ? args.__channels
            : message.getChannels() == null ? args.__channels : message.getChannels();
    }

    private static byte[] resolveDataBytes(Message message, NotifyArgs args)
    {
        return message == null ? args.dataBytes : message.getDataBytes() == null ? args.dataBytes : message.getDataBytes();
    }

    private static byte[] resolveDataBytes(Message message, PublishArgs args)
    {
        return message == null ? args.dataBytes : message.getDataBytes() == null ? args.dataBytes : message.getDataBytes();
    }

    private static byte[] resolveDataBytes(Message message, ServiceArgs args)
    {
        return message == null ? args.dataBytes : message.getDataBytes() == null ? args.dataBytes : message.getDataBytes();
    }

    private static String resolveDataJson(Message message, NotifyArgs args)
    {
        return message == null ? args.dataJson : message.getDataJson() == null ? args.dataJson : message.getDataJson();
    }

    private static String resolveDataJson(Message message, PublishArgs args)
    {
        return message == null ? args.dataJson : message.getDataJson() == null ? args.dataJson : message.getDataJson();
    }

    private static String resolveDataJson(Message message, ServiceArgs args)
    {
        return message == null ? args.dataJson : message.getDataJson() == null ? args.dataJson : message.getDataJson();
    }

    private static Extensions resolveExtensions(Message message, Extensible extensible)
    {
        return message != null ? message.getExtensions() : extensible.getExtensions();
    }

    private static Record[] resolveRecords(Message message, BindArgs args)
    {
        return message == null ? args.records : message.getRecords() == null ? args.records : message.getRecords();
    }

    private static Record[] resolveRecords(Message message, UnbindArgs args)
    {
        return message == null ? args.boundRecords : message.getRecords() == null ? args.boundRecords : message.getRecords();
    }

    private static NullableDate resolveTimestamp(Message message)
    {
        return message != null ? message.getTimestamp() : new NullableDate(null);
    }

    /**
     * Builds the key of a channel within a tag.
     */
    private static String channelKey(String channel, String tag)
    {
        // The tag length is put in front so that different tag and channel splits cannot produce
        // the same key. For example, tag "ab" with channel "/c" gives "2|ab/c", while tag "a" with
        // channel "b/c" gives "1|ab/c". A null tag uses "-1", which no real length can produce.
        return tag == null ? StringExtensions.format("-1|{0}", channel)
            : StringExtensions.format("{0}|{1}{2}",
                IntegerExtensions.toString(Integer.valueOf(StringExtensions.getLength(tag))), tag, channel);
    }

    public Guid getClientId()
    {
        return clientId;
    }

    /**
     * Gets a custom receive callback.
     */
    public SingleAction getCustomOnReceive(String channel)
    {
        return getCustomOnReceiveWithTag(channel, StringExtensions.empty);
    }

    /**
     * Gets a custom receive callback.
     */
    public SingleAction getCustomOnReceiveWithTag(String channel, String tag)
    {
        try
        {
            //Validate arguments
            if (channel == null)
            {
                throw new Exception("channel cannot be null.");
            }
            if (tag == null)
            {
                tag = StringExtensions.empty;
            }

            //Synchronize for thread-safety
            synchronized (customReceiveLock)
            {
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(customOnReceiveMap, tag, recordHolder);
                HashMap onReceiveMap = (HashMap)recordHolder.getValue();
                SingleAction onReceive;
                if (!recordContained)
                {
                    onReceive = null;
                }
                else
                {
                    Holder onReceiveHolder = new Holder(null);
                    boolean onReceiveContained = HashMapExtensions.tryGetValue(onReceiveMap, channel, onReceiveHolder);
                    onReceive = (SingleAction)onReceiveHolder.getValue();
                    if (!onReceiveContained)
                    {
                        onReceive = null;
                    }
                }
                return onReceive;
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    public boolean getDisableWebSockets()
    {
        return disableWebSockets;
    }

    public Guid getInstanceId()
    {
        return instanceId;
    }

    public boolean getIsConnected()
    {
        return isConnected;
    }

    public boolean getIsConnecting()
    {
        return isConnecting;
    }

    public boolean getIsDisconnecting()
    {
        return isDisconnecting;
    }

    public int getServerTimeout()
    {
        return serverTimeout;
    }

    public Guid getSessionId()
    {
        return sessionId;
    }

    /**
     * Gets the timeout for stream requests: the request timeout plus the server timeout.
     */
    public int getStreamRequestTimeout()
    {
        return getRequestTimeout() + getServerTimeout();
    }

    public String getStreamRequestUrl()
    {
        return streamRequestUrl;
    }

    /**
     * Gets all subscribed channels.
     */
    public String[] getSubscribedChannels()
    {
        ArrayList channels = new ArrayList();
        synchronized (subscriptionsLock)
        {
            for (String tag : (Set<String>)HashMapExtensions.getKeys(subscribedChannels))
            {
                ArrayListExtensions.addRange(channels, (Iterable)HashMapExtensions.getItem(subscribedChannels).get(tag));
            }
        }
        return (String[])channels.toArray(new String[0]);
    }

    /**
     * Gets the channels subscribed with the given tag.
     */
    public String[] getSubscribedChannels(String tag)
    {
        ArrayList channels;
        synchronized (subscriptionsLock)
        {
            Holder channelsHolder = new Holder(null);
            boolean channelsContained = HashMapExtensions.tryGetValue(subscribedChannels, tag, channelsHolder);
            channels = (ArrayList)channelsHolder.getValue();
            if (!channelsContained)
            {
                channels = null;
            }
        }
        return (String[])(channels == null ? new ArrayList() : channels).toArray(new String[0]);
    }

    public NullableBoolean getSynchronous()
    {
        return synchronous;
    }

    /**
     * Gets the id of the current thread.
     */
    private String currentThreadId()
    {
        return ManagedThread.currentThreadId();
    }

    public String getToken()
    {
        return token;
    }

    /**
     * Gets whether a batch is open.
     */
    public boolean inBatch()
    {
        synchronized (batchLock)
        {
            return batchDepth > 0;
        }
    }

    /**
     * Gets whether the current thread is inside a callback.
     */
    private boolean isThreadInFlight()
    {
        String threadId = currentThreadId();
        synchronized (inFlightLock)
        {
            return inFlightCounts.containsKey(threadId)
                && ((Integer)HashMapExtensions.getItem(inFlightCounts).get(threadId)).intValue() > 0;
        }
    }

    /**
     * Notifies the server with a given message.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client notify(NotifyArgs args)
    {
        try
        {
            //Validate params
            if (StringExtensions.isNullOrEmpty(args.getDataJson()) == true)
            {
                throw new Exception("dataJson cannot be null.");
            }

            //Send notification
            sendNotify(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Sends a bind.
     */
    private void sendBind(BindArgs args)
    {
        //Determine whether to automatically rebind when the client reconnects
        if (args.getAutoRebind().getHasValue() == false)
        {
            // A bind made from inside a client callback is not rebound automatically by default.
            // Callbacks mark their thread as in flight, and rebinds issued on reconnect would
            // otherwise be stored again as retries.
            args.setAutoRebind(new NullableBoolean(!isThreadInFlight()));
        }

        //Raise the request event
        ClientBindRequestArgs eventArgs = new ClientBindRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onBindRequest, eventArgs,"OnBindRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/bind");
        message.setValidate(false);
        message.setRecords(args.getRecords());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new BindResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a bind request.
     */
    void handleBindResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        BindArgs args = (BindArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientBindResponseArgs eventArgs = new ClientBindResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onBindResponse, eventArgs, "OnBindResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireBindFailure(args, clientEventArgs, false);

            //Fire completion
            fireBindComplete(args, clientEventArgs);

            //Fire the end event
            ClientBindEndArgs endArgs = new ClientBindEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onBindEnd, endArgs, "OnBindEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                bind(args);
            }
            
            return;
        }

        //Store retries
        if (args.getAutoRebind().hasValue() && args.getAutoRebind().getValue())
        {
            //Store within the thread-safe collection
            synchronized (retryLock)
            {
                //Add pending retries
                pendingRetries.add(args);
                for (Record record : clientEventArgs.getResponse().getRecords())
                {
                    HashMapExtensions.getItem(retryBindKeys).put(record.getKey(), args);
                }
            }
        }

        //Store records
        storeRecords(clientEventArgs.getResponse().getRecords());

        //Fire the success callback
        fireBindSuccess(args, clientEventArgs);

        //Fire the completion event
        fireBindComplete(args, clientEventArgs);

        //Fire the end event
        ClientBindEndArgs endArgs = new ClientBindEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onBindEnd, endArgs, "OnBindEnd", clientEventArgs);
    }

    /**
     * Sends a connect.
     */
    private void sendConnect(ConnectArgs args)
    {
        //Raise the request event
        ClientConnectRequestArgs eventArgs = new ClientConnectRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onConnectRequest, eventArgs,"OnConnectRequest") == false)
        {
            return;
        }

        //Make sure the client isn't already connecting or connected
        synchronized (stateLock)
        {
            if (getIsConnecting() == true || getIsConnected() == true)
            {
                String error = getIsConnecting() ?
                    "Client is already connecting." : "Client is already connected.";

                //Configure event args
                ClientEventArgs clientEventArgs = new ClientEventArgs();
                clientEventArgs.setDynamicProperties(args.getDynamicProperties());
                Message message = new Message("/meta/handshake");
                message.setExtensions(args.getExtensions());
                message.setTimestamp(new NullableDate(DateExtensions.getUtcNow()));
                message.setSuccessful(false);
                message.setError(error);
                clientEventArgs.setMessage(message);
                clientEventArgs.setException(new Exception(error));

                //Fire the response event
                ClientConnectResponseArgs connectResponseArgs = new ClientConnectResponseArgs();
                connectResponseArgs.setMethodArgs(args);
                fireResponseEvent(
                    onConnectResponse,
                    connectResponseArgs,
                    "OnConnectResponse",
                    clientEventArgs
                );

                //Fire the failure event
                fireConnectFailure(args, clientEventArgs, false);

                //Fire onComplete events
                fireConnectComplete(args, clientEventArgs);
                ClientConnectEndArgs endArgs = new ClientConnectEndArgs();
                endArgs.setMethodArgs(args);
                fireEndEvent(onConnectEnd, endArgs, "OnConnectEnd", clientEventArgs);

                //Return here
                return;
            }
            // The flag is set under the lock, so a concurrent second connect sees it and fails
            // with "already connecting".
            setIsConnecting(true);
        }
        
        //Store the connect args
        connectArgs = args;

        //Determine what connection types are supported
        ArrayList types = new ArrayList();
        if (getDisableWebSockets() == false)
        {
            types.add(ConnectionType.WebSocket);
        }
        types.add(ConnectionType.LongPolling);
        supportedTypes = (ConnectionType [])types.toArray(new ConnectionType[0]);

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/handshake");
        message.setVersion(protocolVersion);
        message.setMinimumVersion(minimumVersion);
        message.setSupportedConnectionTypes(supportedTypes);
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new HandshakeResponseForwarder(this, this));

        //Add recovery
        if (args.getLastClientId().getHasValue() && args.getLastSessionId().getHasValue())
        {
            pendingRequest.getMessage().setLastClientId(args.getLastClientId());
            pendingRequest.getMessage().setLastSessionId(args.getLastSessionId());
        }
        pendingRequest.setDynamicValue(argsKey, args);

        //Send the request as a one-off connect
        queueSingleRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
    }

    /**
     * Handles a response to a connect request.
     */
    void handleConnectResponse(final ClientEventArgs clientEventArgs)
    {
        //Get method parameters
        ConnectArgs args = (ConnectArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientConnectResponseArgs eventArgs = new ClientConnectResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onConnectResponse, eventArgs,"OnConnectResponse", clientEventArgs);

        //Was the handshake successful?
        if (clientEventArgs.getException() == null)
        {
            //Persist the new client id
            setClientId2(clientEventArgs.getResponse().getClientId().getValue());

            //Update the session id
            NullableGuid sessionId = clientEventArgs.getResponse().getSessionId();
            if (sessionId.getHasValue() == true)
            {
                setSessionId2(sessionId.getValue());
            }

            //Update the server timeout
            NullableInteger serverTimeout = clientEventArgs.getResponse().getServerTimeout();
            if (serverTimeout.getHasValue() == true)
            {
                setServerTimeout(serverTimeout.getValue());
            }
            else
            {
                // When the server gives no timeout, 25000 is used. Stream requests then wait for
                // the request timeout plus this value.
                setServerTimeout(25000);
            }

            //Find the most preferred transport that the server supports
            int preferredIndex = Integer.MAX_VALUE;
            // This picks the supported type that has the lowest index in the client's own
            // preference order, not in the server's order. WebSocket comes first when it is
            // enabled.
            for (ConnectionType checkType : clientEventArgs.getResponse().getSupportedConnectionTypes())
            {
                //Find the index of the connection type checkType in the preferred transports
                for (int index = 0; index < ArrayExtensions.getLength(supportedTypes); index++)
                {
                    ConnectionType type = supportedTypes[index];
                    if (type == null ? type == checkType : type.equals(checkType))
                    {
                        //Swap in the preferred transport type
                        if (index < preferredIndex)
                        {
                            preferredIndex = index;
                        }
                        break;
                    }
                }
            }

            //Retrieve the preferred transport
            if (preferredIndex >= 0 && preferredIndex <= ArrayExtensions.getLength(supportedTypes))
            {
                connectionType = supportedTypes[preferredIndex];
            }
            else
            {
                clientEventArgs.setException(new Exception("Could not negotiate a connection type with the server."));
            }
        }

        //Was the connection successful?
        if (clientEventArgs.getException() == null)
        {
            //Reset the retry counter
            retryCount = -1;
            retryAttempt = 0;

            //Take the pending retries
            ArrayList records = new ArrayList();
            // The pending retries are taken and cleared under the lock before bind and subscribe
            // run again. A successful rebind adds its args back, so the lists must be empty first.
            synchronized (retryLock)
            {
                ArrayListExtensions.addRange(records, pendingRetries);
                pendingRetries.clear();
                retryBindKeys.clear();
                retrySubscribeKeys.clear();
            }

            //Rebind and resubscribe
            for (Extensible record : (ArrayList<Extensible>)records)
            {
                BindArgs bindArgs = (BindArgs)Global.tryCast(record, BindArgs.class);
                if (bindArgs != null)
                {
                    bindArgs.setIsRetry(false);
                    bindArgs.setIsRebind(true);
                    bind(bindArgs);
                    continue;
                }
                SubscribeArgs subscribeArgs = (SubscribeArgs)Global.tryCast(record, SubscribeArgs.class);
                if (subscribeArgs != null)
                {
                    subscribeArgs.setIsRetry(false);
                    subscribeArgs.setIsResubscribe(true);
                    subscribe(subscribeArgs);
                }
            }

            //Mark the client as connected
            synchronized (stateLock)
            {
                setIsConnecting(false);
                setIsConnected(true);
            }

            //Store the connect response data
            lastConnectResponse = clientEventArgs;

            //Start listening for messages based on the connection type
            ConnectionType type = connectionType;
            if ((type == null ? type != ConnectionType.WebSocket : !type.equals(ConnectionType.WebSocket))
                || getDisableWebSockets() == true)
            {
                // The active connection type is not WebSockets
                switchToLongPolling();
            }
            else if (tryOpenWebSocket() == false)
            {
                //WebSocket failed to open
                switchToLongPolling();
            }
        }
        else
        {
            //Mark the client as no longer connecting
            synchronized (stateLock)
            {
                setIsConnecting(false);
            }

            //Determine whether to retry
            ConnectRetryMode retryMode = args.getRetryMode();
            boolean retry;
            if (retryMode == ConnectRetryMode.Aggressive)
            {
                retry = true;
            }
            else if (retryMode == ConnectRetryMode.Intelligent)
            {
                // In Intelligent mode, a status in the range 800 to 899 stops the retry. Every
                // other status retries.
                retry = clientEventArgs.getStatus() < 800 || clientEventArgs.getStatus() > 899;
            }
            else
            {
                retry = false;
            }

            //Fire onFailure and onComplete events
            retry = fireConnectFailure(args, clientEventArgs, retry);
            fireConnectComplete(args, clientEventArgs);

            //Fire end event
            ClientConnectEndArgs endArgs = new ClientConnectEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onConnectEnd, endArgs, "OnConnectEnd", clientEventArgs);

            //Retry
            if (retry)
            {
                //Determine the back-off
                int backoff = 0;

                //Obtain custom backoff interval
                if (args.getRetryBackoff() != null)
                {
                    BackoffArgs backoffArgs = new BackoffArgs();
                    backoffArgs.setRetryCount(retryCount + 1);
                    backoffArgs.setRetryAttempt(retryAttempt);
                    backoff = args.getRetryBackoff().invoke(backoffArgs);
                }

                //Retry after a pause
                if (backoff > 0)
                {
                    ConnectState state = new ConnectState();
                    state.setConnectArgs(args);
                    state.setStatus(backoff);
                    Deferrer.defer(new ConnectRetryForwarder(this,this), backoff, state);
                }
                else
                {
                    //Retry immediately
                    retryConnect(args, backoff);
                }
            }
        }
    }

    /**
     * Sends a disconnect.
     * @param args The args object.
     */
    private void sendDisconnect(DisconnectArgs args)
    {
        //Raise the request event
        ClientDisconnectRequestArgs eventArgs = new ClientDisconnectRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onDisconnectRequest, eventArgs,"OnDisconnectRequest") == false)
        {
            return;
        }

        //Make sure the client isn't already disconnected
        synchronized (stateLock)
        {
            if (getIsDisconnecting() == true || getIsConnected() == false)
            {
                String error = getIsDisconnecting() ?
                    "Client is already disconnecting." : "Client is already disconnected.";

                //Configure event args
                ClientEventArgs clientEventArgs = new ClientEventArgs();
                clientEventArgs.setDynamicProperties(args.getDynamicProperties());
                Message message = new Message("/meta/handshake");
                message.setExtensions(args.getExtensions());
                message.setTimestamp(new NullableDate(DateExtensions.getUtcNow()));
                message.setSuccessful(false);
                message.setError(error);
                clientEventArgs.setMessage(message);
                clientEventArgs.setException(new Exception(error));

                //Fire the response event
                ClientDisconnectResponseArgs responseArgs = new ClientDisconnectResponseArgs();
                responseArgs.setMethodArgs(args);
                fireResponseEvent(
                    onDisconnectResponse,
                    responseArgs,
                    "OnDisonnectResponse",
                    clientEventArgs
                );

                //Fire onComplete events
                fireDisconnectComplete(args, clientEventArgs);
                ClientDisconnectEndArgs endArgs = new ClientDisconnectEndArgs();
                endArgs.setMethodArgs(args);
                fireEndEvent(onDisconnectEnd, endArgs, "OnDisconnectEnd", clientEventArgs);

                //Return here
                return;
            }
            // Set under the lock, so a repeated disconnect fails at once instead of sending a
            // second request.
            setIsDisconnecting(true);
        }
        
        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/disconnect");
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new DisconnectResponseForwarder(this,this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a disconnect request.
     */
    void handleDisconnectResponse(final ClientEventArgs clientEventArgs)
    {
        //Get the method arguments
        DisconnectArgs args = (DisconnectArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientDisconnectResponseArgs eventArgs = new ClientDisconnectResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onDisconnectResponse, eventArgs, "OnDisconnectResponse", clientEventArgs);

        //Unsubscribe and unbind all records
        unsubscribeAll(args, clientEventArgs);
        unbindAll(args, clientEventArgs);

        //Mark the client as disconnected
        synchronized (stateLock)
        {
            //Reset state
            clearBoundRecords();
            clearSubscriptions();

            //Reset flags
            setIsDisconnecting(false);
            setIsConnected(false);
            webSocketOpened = false;
        }

        //Shut down the message transfer objects
        try
        {
            if (httpTransfer != null)
            {
                httpTransfer.shutdown();
            }
            if (currentTransfer != null)
            {
                currentTransfer.shutdown();
            }
        }
        catch (Exception ex)
        {
            //Ignore closing errors...
        }

        //Fire onComplete events
        fireDisconnectComplete(args, clientEventArgs);
        // After a disconnect, queued requests are held until the next connect sets flushPending
        // again.
        synchronized (requestsLock)
        {
            flushPending = false;
        }
        ClientDisconnectEndArgs endArgs = new ClientDisconnectEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onDisconnectEnd, endArgs, "OnDisconnectEnd", clientEventArgs);
    }

    /**
     * Sends a notification.
     */
    private void sendNotify(NotifyArgs args)
    {
        //Raise the request event
        ClientNotifyRequestArgs eventArgs = new ClientNotifyRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onNotifyRequest, eventArgs,"OnNotifyRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/notify");
        message.setValidate(false);
        message.setDataJson(args.getDataJson());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new NotifyResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a notify request.
     */
    void handleNotifyResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        NotifyArgs args = (NotifyArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientNotifyResponseArgs eventArgs = new ClientNotifyResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onNotifyResponse, eventArgs, "OnNotifyResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireNotifyFailure(args, clientEventArgs, false);

            //Fire completion
            fireNotifyComplete(args, clientEventArgs);

            //Fire the end event
            ClientNotifyEndArgs endArgs = new ClientNotifyEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onNotifyEnd, endArgs, "OnNotifyEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                notify(args);
            }

            return;
        }

        //Fire completion events
        fireNotifySuccess(args, clientEventArgs);
        fireNotifyComplete(args, clientEventArgs);
        ClientNotifyEndArgs endArgs = new ClientNotifyEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onNotifyEnd, endArgs, "OnNotifyEnd", clientEventArgs);
    }

    /**
     * Sends a publish.
     */
    private void sendPublish(PublishArgs args)
    {
        //Raise the request event
        ClientPublishRequestArgs eventArgs = new ClientPublishRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onPublishRequest, eventArgs,"OnPublishRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message(args.getChannel());
        message.setValidate(false);
        message.setDataJson(args.getDataJson());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new PublishResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a publish request.
     */
    void handlePublishResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        PublishArgs args = (PublishArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientPublishResponseArgs eventArgs = new ClientPublishResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onPublishResponse, eventArgs, "OnPublishResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = firePublishFailure(args, clientEventArgs, false);

            //Fire completion
            firePublishComplete(args, clientEventArgs);

            //Fire the end event
            ClientPublishEndArgs endArgs = new ClientPublishEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onPublishEnd, endArgs, "OnPublishEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                publish(args);
            }

            return;
        }

        //Fire completion events
        firePublishSuccess(args, clientEventArgs);
        firePublishComplete(args, clientEventArgs);
        ClientPublishEndArgs endArgs = new ClientPublishEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onPublishEnd, endArgs, "OnPublishEnd", clientEventArgs);
    }

    /**
     * Sends a service call.
     */
    private void sendService(ServiceArgs args)
    {
        //Raise the request event
        ClientServiceRequestArgs eventArgs = new ClientServiceRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onServiceRequest, eventArgs,"OnServiceRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message(MetaChannels.convertChannelToServiced(args.getChannel()));
        message.setValidate(false);
        message.setDataJson(args.getDataJson());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new ServiceResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a service request.
     */
    final void handleServiceResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        ServiceArgs args = (ServiceArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientServiceResponseArgs eventArgs = new ClientServiceResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onServiceResponse, eventArgs, "OnServiceResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireServiceFailure(args, clientEventArgs, false);

            //Fire completion
            fireServiceComplete(args, clientEventArgs);

            //Fire the end event
            ClientServiceEndArgs endArgs = new ClientServiceEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onServiceEnd, endArgs, "OnServiceEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                service(args);
            }

            return;
        }

        //Fire completion events
        fireServiceSuccess(args, clientEventArgs);
        fireServiceComplete(args, clientEventArgs);
        ClientServiceEndArgs endArgs = new ClientServiceEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onServiceEnd, endArgs, "OnServiceEnd", clientEventArgs);
    }

    /**
     * Sends a subscribe.
     */
    private void sendSubscribe(SubscribeArgs args)
    {
        //Determine whether to automatically resubscribe when the client reconnects
        if (args.getAutoResubscribe().getHasValue() == false)
        {
            // As with bind, a subscribe issued from inside a callback does not resubscribe on
            // reconnect unless asked to.
            args.setAutoResubscribe(new NullableBoolean(!isThreadInFlight()));
        }

        //Raise the request event
        ClientSubscribeRequestArgs eventArgs = new ClientSubscribeRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onSubscribeRequest, eventArgs,"OnSubscribeRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/subscribe");
        message.setValidate(false);
        message.setChannels(args.getChannels());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new SubscribeResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to a subscribe request.
     */
    final void handleSubscribeResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        SubscribeArgs args = (SubscribeArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientSubscribeResponseArgs eventArgs = new ClientSubscribeResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onSubscribeResponse, eventArgs, "OnSubscribeResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireSubscribeFailure(args, clientEventArgs, false);

            //Fire completion
            fireSubscribeComplete(args, clientEventArgs);

            //Fire the end event
            ClientSubscribeEndArgs endArgs = new ClientSubscribeEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onSubscribeEnd, endArgs, "OnSubscribeEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                subscribe(args);
            }

            return;
        }

        //Store retries
        if (args.getAutoResubscribe().hasValue() && args.getAutoResubscribe().getValue())
        {
            //Store within the thread-safe collection
            synchronized (retryLock)
            {
                //Add pending retries
                pendingRetries.add(args);
                for (String channel : clientEventArgs.getResponse().getChannels())
                {
                    HashMapExtensions.getItem(retrySubscribeKeys).put(channelKey(channel, args.getTag()), args);
                }
            }
        }

        //Store properties
        synchronized (handlersLock)
        {
            for (String channel : clientEventArgs.getResponse().getChannels())
            {
                HashMapExtensions.getItem(subscriptionProperties).put(
                    channelKey(channel, args.getTag()),
                    args.getDynamicProperties()
                );
            }
        }

        //Store channels
        addSubscriptions(clientEventArgs.getResponse().getTag(), clientEventArgs.getResponse().getChannels());

        //Fire completion events
        fireSubscribeSuccess(args, clientEventArgs);
        fireSubscribeComplete(args, clientEventArgs);

        //Register events
        registerSubscriptions(
            clientEventArgs.getResponse().getTag(),
            clientEventArgs.getResponse().getChannels(),
            args.getOnReceive(),
            args.getDynamicProperties(),
            adviceInterval
        );
        ClientSubscribeEndArgs endArgs = new ClientSubscribeEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onSubscribeEnd, endArgs, "OnSubscribeEnd", clientEventArgs);
    }

    /**
     * Sends an unbind.
     */
    private void sendUnbind(UnbindArgs args)
    {
        //Raise the request event
        ClientUnbindRequestArgs eventArgs = new ClientUnbindRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onUnbindRequest, eventArgs,"OnUnbindRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/unbind");
        message.setValidate(false);
        message.setRecords(args.getRecords());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new UnbindResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to an unbind request.
     */
    final void handleUnbindResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        UnbindArgs args = (UnbindArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientUnbindResponseArgs eventArgs = new ClientUnbindResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onUnbindResponse, eventArgs, "OnUnbindResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireUnbindFailure(args, clientEventArgs, false);

            //Fire completion
            fireUnbindComplete(args, clientEventArgs, false);

            //Fire the end event
            ClientUnbindEndArgs endArgs = new ClientUnbindEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onUnbindEnd, endArgs, "OnUnbindEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                unbind(args);
            }

            return;
        }

        //Remove keys from records
        synchronized (retryLock)
        {
            for (Record record : clientEventArgs.getResponse().getRecords())
            {
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(retryBindKeys, record.getKey(), recordHolder);
                BindArgs existingArgs = (BindArgs)recordHolder.getValue();
                if (!recordContained)
                {
                    existingArgs = null;
                }

                //Remove record
                if (existingArgs != null)
                {
                    //Find index
                    ArrayList list = ArrayListExtensions.createArray(existingArgs.getRecords());
                    for (int index = 0; index < ArrayListExtensions.getCount(list); index++)
                    {
                        String key = ((Record)ArrayListExtensions.getItem(list).get(index)).getKey();
                        if (key == null ? key == record.getKey() : key.equals(record.getKey()))
                        {
                            //Remove
                            ArrayListExtensions.removeAt(list, index);
                            index--;
                        }
                    }

                    //Set records
                    existingArgs.setRecords((Record[])list.toArray(new Record[0]));

                    //Remove the key
                    HashMapExtensions.remove(retryBindKeys, record.getKey());

                    //Remove the pending retry
                    if (!retryBindKeys.containsValue(existingArgs))
                    {
                        pendingRetries.remove(existingArgs);
                    }
                }
            }
        }

        //Remove records
        removeRecords(clientEventArgs.getResponse().getRecords());

        //Fire completion events
        fireUnbindSuccess(args, clientEventArgs, false);
        fireUnbindComplete(args, clientEventArgs, false);
        ClientUnbindEndArgs endArgs = new ClientUnbindEndArgs();
        endArgs.setMethodArgs(args);
        fireEndEvent(onUnbindEnd, endArgs, "OnUnbindEnd", clientEventArgs);
    }

    /**
     * Sends an unsubscribe.
     */
    private void sendUnsubscribe(UnsubscribeArgs args)
    {
        //Raise the request event
        ClientUnsubscribeRequestArgs eventArgs = new ClientUnsubscribeRequestArgs();
        eventArgs.setMethodArgs(args);
        if (invokeRequestEvent(onUnsubscribeRequest, eventArgs,"OnUnsubscribeRequest") == false)
        {
            return;
        }

        //Determine request synchronicity
        boolean synchronous = resolveSynchronous(args.getSynchronous());

        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/unsubscribe");
        message.setValidate(false);
        message.setChannels(args.getChannels());
        message.setExtensions(args.getExtensions());
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new UnsubscribeResponseForwarder(this, this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Queue the request
        queueRequest(
            pendingRequest,
            args.getRequestUrl(),
            synchronous,
            args.getRequestTimeout().getHasValue() ? args.getRequestTimeout().getValue() : 0
        );
        flushPendingRequests(false);
    }

    /**
     * Handles a response to an unsubscribe request.
     */
    final void handleUnsubscribeResponse(final ClientEventArgs clientEventArgs)
    {
        //Get original params
        UnsubscribeArgs args = (UnsubscribeArgs)clientEventArgs.getDynamicValue(argsKey);

        //Fire the response event
        ClientUnsubscribeResponseArgs eventArgs = new ClientUnsubscribeResponseArgs();
        eventArgs.setMethodArgs(args);
        fireResponseEvent(onUnsubscribeResponse, eventArgs, "OnUnsubscribeResponse", clientEventArgs);

        //Set callback
        if (clientEventArgs.getException() != null)
        {
            //Determine whether to retry
            boolean retry = fireUnsubscribeFailure(args, clientEventArgs, false);

            //Fire completion
            fireUnsubscribeComplete(args, clientEventArgs, false);

            //Fire the end event
            ClientUnsubscribeEndArgs endArgs = new ClientUnsubscribeEndArgs();
            endArgs.setMethodArgs(args);
            fireEndEvent(onUnsubscribeEnd, endArgs, "OnUnsubscribeEnd", clientEventArgs);

            //Handle results
            if (retry == true)
            {
                args.setIsRetry(true);
                unsubscribe(args);
            }

            return;
        }

        //Remove retries
        synchronized (retryLock)
        {
            for (String channel : clientEventArgs.getResponse().getChannels())
            {
                String key = channelKey(channel, args.getTag());

                //Obtain existing args
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(retrySubscribeKeys, key, recordHolder);
                SubscribeArgs existingArgs = (SubscribeArgs)recordHolder.getValue();
                if (!recordContained)
                {
                    existingArgs = null;
                }

                //Remove record
                if (existingArgs != null)
                {
                    //Remove channel
                    ArrayList list = ArrayListExtensions.createArray(existingArgs.getChannels());
                    list.remove(channel);
                    existingArgs.setChannels((String[])list.toArray(new String[0]));

                    //Remove the key
                    HashMapExtensions.remove(retrySubscribeKeys, key);

                    //Remove the pending retry
                    if (!retrySubscribeKeys.containsValue(existingArgs))
                    {
                        pendingRetries.remove(existingArgs);
                    }
                }
            }
        }

        //Remove subscriptions
        removeSubscriptions(clientEventArgs.getResponse().getTag(), clientEventArgs.getResponse().getChannels());
        removeCustomSubscriptions(clientEventArgs.getResponse().getTag(), clientEventArgs.getResponse().getChannels());

        //Fire completion events
        fireUnsubscribeSuccess(args, clientEventArgs, false);
        fireUnsubscribeComplete(args, clientEventArgs, false);
        ClientUnsubscribeEndArgs unsubscribeEndArgs = new ClientUnsubscribeEndArgs();
        unsubscribeEndArgs.setMethodArgs(args);
        fireEndEvent(onUnsubscribeEnd, unsubscribeEndArgs, "OnUnsubscribeEnd", clientEventArgs);
    }

    /**
     * Decrements the count of callbacks in progress on a thread.
     */
    private void decrementInFlight(String threadId)
    {
        ConcurrencyMode concurrencyMode = getConcurrencyMode();
        // In Low concurrency mode, the entry is removed when its count reaches zero, so the map
        // does not grow with thread ids. In other modes the entry is kept at 0.
        if ((concurrencyMode == null ?
            concurrencyMode == ConcurrencyMode.Low :
            concurrencyMode.equals(ConcurrencyMode.Low)) == true)
        {
            //Remove the entry when it drops to zero
            synchronized (inFlightLock)
            {
                int inFlight = (Integer)HashMapExtensions.getItem(inFlightCounts).get(threadId);
                if (inFlight == 1)
                {
                    HashMapExtensions.remove(inFlightCounts, threadId);
                }
                else
                {
                    HashMapExtensions.getItem(inFlightCounts).put(threadId, inFlight - 1);
                }
            }
        }
        else
        {
            //Decrement the count
            synchronized (inFlightLock)
            {
                int inFlight = (Integer)HashMapExtensions.getItem(inFlightCounts).get(threadId);
                HashMapExtensions.getItem(inFlightCounts).put(threadId, inFlight - 1);
            }
        }
    }

    /**
     * Increments the count of callbacks in progress on a thread.
     */
    private void incrementInFlight(String threadId)
    {
        synchronized (inFlightLock)
        {
            //Get the current in-flight value
            int inFlight = 0;
            if (inFlightCounts.containsKey(threadId))
            {
                inFlight = (Integer)HashMapExtensions.getItem(inFlightCounts).get(threadId);
            }
            
            //Increment the count
            HashMapExtensions.getItem(inFlightCounts).put(threadId, inFlight + 1);
        }
    }

    /**
     * Applies the specified advice to the current configuration of this object.
     */
    private void applyAdvice(BaseAdvice advice)
    {
        //Handle interval change
        if (advice.getInterval().getHasValue() == true)
        {
            adviceInterval = advice.getInterval().getValue();
        }

        //Handle reconnect mode
        if (advice.getReconnect().getHasValue() == true)
        {
            reconnect = advice.getReconnect();
        }
    }

    /**
     * Dispatches messages that were received for the specified channels before a callback
     * was registered for them.
     */
    private int flushPendingMessages (String [] channels, int advice)
    {
        //Access in a thread-safe fashion
        synchronized (handlersLock)
        {
            //Process each channel
            for (String channel : channels)
            {
                //Obtain the set of messages pending
                Holder messagesHolder = new Holder(null);
                boolean messagesContained = HashMapExtensions.tryGetValue(pendingMessages, channel, messagesHolder);
                ArrayList messages = (ArrayList)messagesHolder.getValue();
                if (messagesContained)
                {
                    HashMapExtensions.remove(pendingMessages, channel);
                }
                if (messages == null)
                {
                    continue;
                }

                //Process each message
                for (Message message : (ArrayList<Message>)messages)
                {
                    //Handle the message received
                    advice = dispatchNotify(message, advice);
                }
            }
            return advice;
        }
    }

    /**
     * Processes pending requests that were queued.
     * @param flush Allow queued requests to be sent from now on.
     */
    private void flushPendingRequests(boolean flush)
    {
        //Access in a thread-safe fashion
        synchronized (requestsLock)
        {
            //Determine flush behavior
            if (flush)
            {
                flushPending = true;
            }
            // Nothing is sent until a connect has finished (flushPending is set) or while a batch
            // is open. Requests stay queued and go out on the next flush that passes this check.
            if (!flushPending || inBatch())
            {
                return;
            }

            //Swap in pending requests
            HashMap workingRequests = pendingRequests;
            // The map is swapped out under the lock, so requests queued while these are being sent
            // land in the new map and are not lost or sent twice.
            pendingRequests = new HashMap();

            //Send requests
            for (String key : (Set<String>)HashMapExtensions.getKeys(workingRequests))
            {
                //Split out the timeout
                int pos = StringExtensions.indexOf(key, "|");
                String timeoutString = StringExtensions.substring(key, 0, pos);
                String remaining = key.substring(pos + 1);

                //Extract values
                int timeout = ParseAssistant.parseIntegerValue(timeoutString);
                String synchronousFlag = StringExtensions.substring(remaining, 0, 1);
                boolean synchronous = synchronousFlag == null ? synchronousFlag == "1" : synchronousFlag.equals("1");
                String requestUrl = remaining.substring(1);

                //Send the request
                sendRequest(
                    (PendingRequest [])((ArrayList)HashMapExtensions.getItem(workingRequests).get(key)).toArray(new PendingRequest[0]),
                    requestUrl,
                    synchronous,
                    timeout
                );
            }
        }
    }

    /**
     * Computes the URL to use with a WebSync server.
     */
    private String buildRequestUrl(String requestUrl)
    {
        //Fall back to the default request URL
        if (StringExtensions.isNullOrEmpty(requestUrl) == true)
        {
            requestUrl = getRequestUrl();
        }

        //Check cache
        boolean cached = false;
        String resolvedUrl = null;
        ConcurrencyMode concurrencyMode = getConcurrencyMode();
        // URLs are cached only in High concurrency mode. The cache is static and is keyed by the
        // raw URL alone, so the token of whichever client built the entry first is reused.
        if ((concurrencyMode == null ? concurrencyMode == ConcurrencyMode.High :
            concurrencyMode.equals(ConcurrencyMode.High)) == true)
        {
            //Check the cache for existing results
            synchronized (urlCacheLock)
            {
                Holder resolvedUrlHolder = new Holder(null);
                cached = HashMapExtensions.tryGetValue(urlCache, requestUrl, resolvedUrlHolder);
                resolvedUrl = (String)resolvedUrlHolder.getValue();
            }
        }

        //Build if necessary
        if (cached == false)
        {
            //Determine resolved URL
            resolvedUrl = HttpTransfer.addQueryToUrl(requestUrl, "token", getToken());
            resolvedUrl = HttpTransfer.addQueryToUrl(resolvedUrl, "src", HttpWebRequestTransfer.getPlatformCode());
            resolvedUrl = HttpTransfer.addQueryToUrl(resolvedUrl, "AspxAutoDetectCookieSupport", "1");

            //Save to the cache
            ConcurrencyMode cacheConcurrencyMode = getConcurrencyMode();
            if ((cacheConcurrencyMode == null ? cacheConcurrencyMode == ConcurrencyMode.High :
                cacheConcurrencyMode.equals(ConcurrencyMode.High)) == true)
            {
                synchronized (urlCacheLock)
                {
                    HashMapExtensions.getItem(urlCache).put(requestUrl, resolvedUrl);
                }
            }
        }

        //Return the URL
        return resolvedUrl;
    }

    /**
     * Dispatches a server action (bind, unbind, subscribe or unsubscribe).
     * @param message The message to be dispatched.
     * @return The new reconnectAfter value.
     */
    private int dispatchMessage(Message message, int advice)
    {
        try
        {
            String bayeuxChannel = message.getBayeuxChannel();
            if (bayeuxChannel == null ? bayeuxChannel == "/meta/bind" : bayeuxChannel.equals("/meta/bind"))
            {
                //Store the bind locally, then callback
                storeRecords(message.getRecords());
                fireServerBind(message);
            }
            else if (bayeuxChannel == null ? bayeuxChannel == "/meta/unbind" : bayeuxChannel.equals("/meta/unbind"))
            {
                //Remove the local bind, then callback
                removeRecords(message.getRecords());
                fireServerUnbind(message);
            }
            else if (bayeuxChannel == null ? bayeuxChannel == "/meta/subscribe" : bayeuxChannel.equals("/meta/subscribe"))
            {
                //Store and register channels
                addSubscriptions(message.getTag(), message.getChannels());
                SingleAction onReceive = resolveServerSubscribe(message);
                // A server subscribe with no callback throws instead of quietly dropping the
                // messages for those channels.
                if (onReceive == null)
                {
                    throw new Exception(StringExtensions.format(
                        "The server subscribed the client to [{0}], but the client did not " +
                        "supply a callback to handle received messages. A callback must be specified " +
                        "in the client's OnServerSubscribe event.",
                        StringExtensions.join(", ", message.getChannels())
                    ));
                }
                advice = registerSubscriptions(
                    message.getTag(),
                    message.getChannels(),
                    onReceive,
                    message.getDynamicProperties(),
                    advice
                );
            }
            else if (bayeuxChannel == null ? bayeuxChannel == "/meta/unsubscribe" : bayeuxChannel.equals("/meta/unsubscribe"))
            {
                //Remove and unregister channels
                removeSubscriptions(message.getTag(), message.getChannels());
                fireServerUnsubscribe(message);
                removeCustomSubscriptions(message.getTag(), message.getChannels());
            }

            return advice;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Executes a publish operation against the server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client publish(PublishArgs args)
    {
        try
        {
            //Validate params
            if (StringExtensions.isNullOrEmpty(args.getChannel()) == true)
            {
                throw new Exception("channel cannot be null.");
            }
            if (StringExtensions.isNullOrEmpty(args.getDataJson()) == true)
            {
                throw new Exception("dataJson cannot be null.");
            }

            //Send publication
            sendPublish(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Calls any event without allowing event-generated exceptions to be thrown in the current
     * thread.
     */
    private void invokeSafely(SingleAction action, Object args, String eventName)
    {
        invokeSafely(action, args, eventName, false);
    }

    /**
     * Calls any event without allowing event-generated exceptions to be thrown in the current
     * thread. Unless customCallback is set, the thread is marked as in flight during the call.
     */
    private void invokeSafely(SingleAction action, Object args, String eventName,
        boolean customCallback)
    {
        // Custom callbacks, which are receive handlers, do not mark the thread as in flight. Binds
        // and subscribes made from them therefore keep their default automatic retry on reconnect.
        if (customCallback == true)
        {
            try
            {
                action.invoke(args);
            }
            catch (Exception ex)
            {
                //Check for resolution
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, eventName);
                }
            }
        }
        else
        {
            //Mark it as in flight
            String threadId = currentThreadId();
            // The in-flight mark is decremented in finally, so a throwing handler still leaves the
            // count balanced.
            incrementInFlight(threadId);
            try
            {
                action.invoke(args);
            }
            catch (Exception ex)
            {
                //Check for resolution
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, eventName);
                }
            }
            finally
            {
                //Decrement the in-flight count
                decrementInFlight(threadId);
            }
        }
    }

    /**
     * Fires a BindComplete event.
     */
    private void fireBindComplete(final BindArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        BindCompleteArgs eventArgs = new BindCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsRebind(args.getIsRebind());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onBindComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnBindComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Bind -> OnComplete");
        }
    }

    /**
     * Fires a "bind failed" event.
     */
    private boolean fireBindFailure(final BindArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        BindFailureArgs eventArgs = new BindFailureArgs();
        eventArgs.records = resolveRecords(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsRebind(args.getIsRebind());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onBindFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnBindFailure");
        }
        if (args.getOnFailure() != null)
        {
            // The per-call failure handler decides the retry. It starts from the given default,
            // and the global handler cannot change it.
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs, "Client -> Bind -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "bind succeeded" event.
     */
    private void fireBindSuccess(final BindArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        BindSuccessArgs eventArgs = new BindSuccessArgs();
        eventArgs.records = resolveRecords(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsRebind(args.getIsRebind());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onBindSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnBindSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs, "Client -> Bind -> OnSuccess");
        }
    }

    /**
     * Fires an end event.
     * @param action The method to invoke.
     * @param args The event arguments.
     * @param eventName The name of the event.
     * @param clientEvent The event args from an asynchronous operation.
     */
    private void fireEndEvent(DoubleAction action, final BaseClientEndEventArgs args,
        String eventName, final ClientEventArgs clientEvent)
    {
        //Copy over args
        args.setException(clientEvent.getException());
        args.setResponse(clientEvent.getResponse());

        //Fire the event
        invokeDoubleAction(action, args, eventName);
    }

    /**
     * Fires a "connect complete" event.
     */
    private void fireConnectComplete(final ConnectArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        ConnectCompleteArgs eventArgs = new ConnectCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), args));
        eventArgs.setIsReconnect(args.getIsReconnect());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onConnectComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnConnectComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Connect -> OnComplete");
        }
    }

    /**
     * Fires a "connect failed" event.
     */
    private boolean fireConnectFailure(final ConnectArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        ConnectFailureArgs eventArgs = new ConnectFailureArgs();
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), args));
        eventArgs.setIsReconnect(args.getIsReconnect());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onConnectFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnConnectFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs, "Client -> Connect -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "connect succeeded" event.
     */
    private void fireConnectSuccess(final ConnectArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        ConnectSuccessArgs eventArgs = new ConnectSuccessArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), args));
        eventArgs.setConnectionType(connectionType);
        eventArgs.setIsReconnect(args.getIsReconnect());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onConnectSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnConnectSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs, "Client -> Connect -> OnSuccess");
        }
    }

    /**
     * Fires a "disconnect complete" event.
     */
    private void fireDisconnectComplete(final DisconnectArgs args,
        final ClientEventArgs clientEvent)
    {
        //Create args
        DisconnectCompleteArgs eventArgs = new DisconnectCompleteArgs();
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onDisconnectComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnDisconnectComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Disconnect -> OnComplete");
        }
    }

    /**
     * Safely invokes a DoubleAction that represents a client event.
     */
    private void invokeDoubleAction(DoubleAction action, BaseClientEventArgs eventArgs,
        String eventName)
    {
        //Append client
        eventArgs.setClient(this);

        //Fire the event
        if (action != null)
        {
            try
            {
                action.invoke(this, eventArgs);
            }
            catch (Exception ex)
            {
                //Check for resolution
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, StringExtensions.format("Client -> {0}", eventName));
                }
            }
        }
    }

    /**
     * Fires unbind events for all bound records.
     */
    private void unbindAll(BaseInputArgs args, ClientEventArgs clientEvent)
    {
        ArrayList unbindArgsList = new ArrayList();

        //Synchronize with the bound records
        synchronized (boundRecordsLock)
        {
            //Loop through all keys in bound records
            for (String key : (Set<String>)HashMapExtensions.getKeys(boundRecords))
            {
                UnbindArgs unbindArgs = new UnbindArgs(
                    new Record[]{ (Record)HashMapExtensions.getItem(boundRecords).get(key) }
                );
                unbindArgs.setRequestUrl(args.getRequestUrl());
                unbindArgs.setSynchronous(args.getSynchronous());
                unbindArgs.setIsRetry(args.getIsRetry());
                unbindArgs.setExtensions(
                    resolveExtensions(clientEvent.getResponse(), (Extensible)args)
                );
                unbindArgs.setDynamicProperties(args.getDynamicProperties());
                unbindArgsList.add(unbindArgs);
            }
        }

        //Fire callbacks
        for (UnbindArgs unbindArgs : (ArrayList<UnbindArgs>)unbindArgsList)
        {
            //Fire callback for any listening events
            fireUnbindSuccess(unbindArgs, clientEvent, true);
            fireUnbindComplete(unbindArgs, clientEvent, true);
        }
    }

    /**
     * Fires unsubscribe events for all subscribed channels.
     */
    private void unsubscribeAll(BaseInputArgs args, ClientEventArgs clientEvent)
    {
        //Synchronize with the subscriptions
        ArrayList unsubscribeArgsList = new ArrayList();
        synchronized (subscriptionsLock)
        {
            //Loop through all tags
            for (String tag : (Set<String>)HashMapExtensions.getKeys(subscribedChannels))
            {
                //Loop through all channels within the tag
                for (String channel : (ArrayList<String>)HashMapExtensions.getItem(subscribedChannels).get(tag))
                {
                    UnsubscribeArgs unsubscribeArgs = new UnsubscribeArgs(
                        new String[]{ channel }, tag
                    );
                    unsubscribeArgs.setRequestUrl(args.getRequestUrl());
                    unsubscribeArgs.setSynchronous(args.getSynchronous());
                    unsubscribeArgs.setIsRetry(args.getIsRetry());
                    unsubscribeArgs.setExtensions(
                        resolveExtensions(clientEvent.getResponse(), (Extensible)args));
                    unsubscribeArgs.setDynamicProperties(args.getDynamicProperties());
                    unsubscribeArgsList.add(unsubscribeArgs);
                }
            }
        }

        //Fire callbacks
        for (UnsubscribeArgs unsubscribeArgs
             : (ArrayList<UnsubscribeArgs>)unsubscribeArgsList)
        {
            //Fire callback for any listening events
            fireUnsubscribeSuccess(unsubscribeArgs, clientEvent, true);
            fireUnsubscribeComplete(unsubscribeArgs, clientEvent, true);
        }
    }

    /**
     * Calls any function without allowing generated exceptions to be thrown in the current
     * thread.
     */
    private Object invokeFunction(SingleFunction action, Object args, String eventName)
    {
        return invokeFunction(action, args, eventName, false);
    }

    /**
     * Calls any function without allowing generated exceptions to be thrown in the current
     * thread. Unless customCallback is set, the thread is marked as in flight during the call.
     */
    private Object invokeFunction(SingleFunction action, Object args, String eventName,
        boolean customCallback)
    {
        Object result = null;
        if (customCallback == true)
        {
            try
            {
                result = action.invoke(args);
            }
            catch (Exception ex)
            {
                //Check for resolution
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, eventName);
                }
            }
        }
        else
        {
            //Mark it as in flight
            String threadId = currentThreadId();
            incrementInFlight(threadId);
            try
            {
                result = action.invoke(args);
            }
            catch (Exception ex)
            {
                //Check for resolution
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, eventName);
                }
            }
            finally
            {
                //Decrement the in-flight count
                decrementInFlight(threadId);
            }
        }

        //Return the result
        return result;
    }

    /**
     * Fires a NotifyComplete event.
     */
    private void fireNotifyComplete(final NotifyArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        NotifyCompleteArgs eventArgs = new NotifyCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onNotifyComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnNotifyComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Notify -> OnComplete");
        }
    }

    /**
     * Fires a notify receive event.
     */
    private int fireNotify(SingleAction action, Message message, int advice)
    {
        //Create args
        NotifyReceiveArgs eventArgs = new NotifyReceiveArgs(
            message.payload,
            message.metadata,
            connectionType,
            advice
        );
        eventArgs.setExtensions(message.getExtensions());
        eventArgs.setTimestamp(resolveTimestamp(message));
        eventArgs.setClient(this);

        //Call events
        if (action != null)
        {
            invokeSafely(action, eventArgs, "Client -> OnNotify", true);
        }

        //Return the reconnectAfter value
        return eventArgs.getReconnectAfter();
    }

    /**
     * Fires a "notify failed" event.
     */
    private boolean fireNotifyFailure(final NotifyArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        NotifyFailureArgs eventArgs = new NotifyFailureArgs();
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onNotifyFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnNotifyFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs,"Client -> Notify -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "notify succeeded" event.
     */
    private void fireNotifySuccess(final NotifyArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        NotifySuccessArgs eventArgs = new NotifySuccessArgs();
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onNotifySuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnNotifySuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs,"Client -> Notify -> OnSuccess");
        }
    }

    /**
     * Fires a PublishComplete event.
     */
    private void firePublishComplete(final PublishArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        PublishCompleteArgs eventArgs = new PublishCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onPublishComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnPublishComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Publish -> OnComplete");
        }
    }

    /**
     * Fires a "publish failed" event.
     */
    private boolean firePublishFailure(final PublishArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        PublishFailureArgs eventArgs = new PublishFailureArgs();
        eventArgs.channel = resolveChannel(clientEvent.getResponse(), args);
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onPublishFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnPublishFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs,"Client -> Publish -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "publish succeeded" event.
     */
    private void firePublishSuccess(final PublishArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        PublishSuccessArgs eventArgs = new PublishSuccessArgs();
        eventArgs.channel = resolveChannel(clientEvent.getResponse(), args);
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onPublishSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnPublishSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs,"Client -> Publish -> OnSuccess");
        }
    }

    /**
     * Fires a generic request event.
     */
    private boolean invokeRequestEvent(DoubleAction action, BaseClientRequestEventArgs requestArgs,
        String eventName)
    {
        //Fire the event
        invokeDoubleAction(action, requestArgs, eventName);

        //Return whether the operation may proceed
        return !requestArgs.getCancel();
    }

    /**
     * Fires a generic response event.
     */
    private void fireResponseEvent(DoubleAction action,
        final BaseClientResponseEventArgs responseArgs, String eventName,
        final ClientEventArgs clientEvent)
    {
        //Copy exceptions and responses
        responseArgs.setException(clientEvent.getException());
        responseArgs.setResponse(clientEvent.getResponse());

        //Fire the event
        invokeDoubleAction(action, responseArgs, eventName);
    }

    /**
     * Invokes a failure callback and returns whether to retry.
     */
    private boolean invokeFailureAction(SingleAction retryAction, boolean retryDefault,
        BaseFailureArgs args, String eventName)
    {
        //Fire the event
        args.setRetry(retryDefault);
        // The failure args carry the retry decision. The handler changes it through setRetry, and
        // the result is read back afterward.
        invokeSafely(retryAction, args, eventName);

        //Return whether to retry
        return args.getRetry();
    }

    /**
     * Fails all requests of a context with the given error.
     */
    private void failPending(RequestContext context, final Exception error)
    {
        for (PendingRequest request : context.getRequests())
        {
            ClientEventArgs clientEventArgs = new ClientEventArgs();
            clientEventArgs.setDynamicProperties(request.getDynamicProperties());
            clientEventArgs.setException(error);
            request.getResponseHandler().invoke(clientEventArgs);
        }
    }

    /**
     * Fires server bind events.
     */
    private void fireServerBind(Message message)
    {
        SingleAction handler = onServerBind;
        if (handler != null)
        {
            //Fire callback
            ServerBindArgs eventArgs = new ServerBindArgs();
            eventArgs.records = message.getRecords();
            eventArgs.setExtensions(message.getExtensions());
            eventArgs.setTimestamp(message.getTimestamp());
            eventArgs.setClient(this);
            invokeSafely(handler, eventArgs,"Client -> OnServerBind");
        }
    }

    /**
     * Fires server subscribe events and returns the result.
     */
    private SingleAction resolveServerSubscribe(Message message)
    {
        SingleFunction handler = onServerSubscribe;
        if (handler != null)
        {
            //Fire callback and return the result
            ServerSubscribeArgs eventArgs = new ServerSubscribeArgs();
            eventArgs.channels = message.getChannels();
            eventArgs.setExtensions(message.getExtensions());
            eventArgs.setTimestamp(message.getTimestamp());
            eventArgs.setClient(this);
            return (SingleAction)invokeFunction(handler, eventArgs,"Client -> OnServerSubscribe");
        }
        else
        {
            return null;
        }
    }

    /**
     * Fires server unbind events.
     */
    private void fireServerUnbind(Message message)
    {
        SingleAction handler = onServerUnbind;
        if (handler != null)
        {
            //Fire callback
            ServerUnbindArgs eventArgs = new ServerUnbindArgs();
            eventArgs.records = message.getRecords();
            eventArgs.setExtensions(message.getExtensions());
            eventArgs.setTimestamp(message.getTimestamp());
            eventArgs.setClient(this);
            invokeSafely(handler, eventArgs,"Client -> OnServerUnbind");
        }
    }

    /**
     * Fires server unsubscribe events.
     */
    private void fireServerUnsubscribe(Message message)
    {
        SingleAction handler = onServerUnsubscribe;
        if (handler != null)
        {
            //Fire callback
            ServerUnsubscribeArgs eventArgs = new ServerUnsubscribeArgs();
            eventArgs.channels = message.getChannels();
            eventArgs.setExtensions(message.getExtensions());
            eventArgs.setTimestamp(message.getTimestamp());
            eventArgs.setClient(this);
            invokeSafely(handler, eventArgs,"Client -> OnServerUnsubscribe");
        }
    }

    /**
     * Fires a ServiceComplete event.
     */
    private void fireServiceComplete(final ServiceArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        ServiceCompleteArgs eventArgs = new ServiceCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onServiceComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnServiceComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Service -> OnComplete");
        }
    }

    /**
     * Fires a "service call failed" event.
     */
    private boolean fireServiceFailure(final ServiceArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        ServiceFailureArgs eventArgs = new ServiceFailureArgs();
        eventArgs.channel = resolveChannel(clientEvent.getResponse(), args);
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onServiceFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnServiceFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs, "Client -> Service -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "service call succeeded" event.
     */
    private void fireServiceSuccess(final ServiceArgs args, final ClientEventArgs clientEvent)
    {
        //Create args
        ServiceSuccessArgs eventArgs = new ServiceSuccessArgs();
        eventArgs.channel = resolveChannel(clientEvent.getResponse(), args);
        eventArgs.dataJson = resolveDataJson(clientEvent.getResponse(), args);
        eventArgs.dataBytes = resolveDataBytes(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onServiceSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnServiceSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs, "Client -> Service -> OnSuccess");
        }
    }

    /**
     * Fires a stream failure event and returns whether to reconnect.
     */
    private boolean fireStreamFailure(ConnectArgs args, ClientEventArgs clientEvent, boolean retry,
        Holder newArgs)
    {
        //Create args
        StreamFailureArgs eventArgs = new StreamFailureArgs();
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setConnectArgs(args);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Fire event then return retry
        SingleAction handler = onStreamFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnStreamFailure");
        }
        if (args.getOnStreamFailure() != null)
        {
            retry = invokeFailureAction(args.getOnStreamFailure(), retry, eventArgs,"Client -> Connect -> OnStreamFailure");
        }
        newArgs.setValue(eventArgs.getConnectArgs());

        //Return retry
        return retry;
    }

    /**
     * Fires a SubscribeComplete event.
     */
    private void fireSubscribeComplete(final SubscribeArgs args,
        final ClientEventArgs clientEvent)
    {
        //Create args
        SubscribeCompleteArgs eventArgs = new SubscribeCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsResubscribe(args.getIsResubscribe());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onSubscribeComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnSubscribeComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Subscribe -> OnComplete");
        }
    }

    /**
     * Fires a subscribe receive event.
     */
    private int fireSubscribeReceive(SingleAction action, HashMap dynamicProperties, Message message, int advice)
    {
        //Create args
        SubscribeReceiveArgs eventArgs = new SubscribeReceiveArgs(
            message.getBayeuxChannel(),
            message.payload,
            message.metadata,
            connectionType,
            advice
        );
        eventArgs.setExtensions(message.getExtensions());
        eventArgs.setTimestamp(resolveTimestamp(message));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(dynamicProperties);

        //Call events
        if (action != null)
        {
            invokeSafely(action, eventArgs,"Client -> Subscribe -> OnReceive", true);
        }

        //Return the reconnectAfter value
        return eventArgs.getReconnectAfter();
    }

    /**
     * Fires a "subscribe failed" event.
     */
    private boolean fireSubscribeFailure(final SubscribeArgs args,
        final ClientEventArgs clientEvent, boolean retry)
    {
        //Create args
        SubscribeFailureArgs eventArgs = new SubscribeFailureArgs();
        eventArgs.channels = resolveChannels(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsResubscribe(args.getIsResubscribe());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onSubscribeFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnSubscribeFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs,"Client -> Subscribe -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires a "subscribe succeeded" event.
     */
    private void fireSubscribeSuccess(final SubscribeArgs args,
        final ClientEventArgs clientEvent)
    {
        //Create args
        SubscribeSuccessArgs eventArgs = new SubscribeSuccessArgs();
        eventArgs.channels = resolveChannels(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setIsResubscribe(args.getIsResubscribe());
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onSubscribeSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnSubscribeSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs,"Client -> Subscribe -> OnSuccess");
        }
    }

    /**
     * Fires an UnbindComplete event.
     */
    private void fireUnbindComplete(final UnbindArgs args, final ClientEventArgs clientEvent,
        boolean isGlobal)
    {
        //Create args
        UnbindCompleteArgs eventArgs = new UnbindCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());
        eventArgs.forced = isGlobal;

        //Call events
        SingleAction handler = onUnbindComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnUnbindComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Unbind -> OnComplete");
        }
    }

    /**
     * Fires an "unbind failed" event.
     */
    private boolean fireUnbindFailure(final UnbindArgs args, final ClientEventArgs clientEvent,
        boolean retry)
    {
        //Create args
        UnbindFailureArgs eventArgs = new UnbindFailureArgs();
        eventArgs.records = resolveRecords(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onUnbindFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnUnbindFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs,"Client -> Unbind -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires an "unbind succeeded" event.
     */
    private void fireUnbindSuccess(final UnbindArgs args, final ClientEventArgs clientEvent,
        boolean isGlobal)
    {
        //Create args
        UnbindSuccessArgs eventArgs = new UnbindSuccessArgs();
        eventArgs.records = resolveRecords(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());
        eventArgs.forced = isGlobal;

        //Call events
        SingleAction handler = onUnbindSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnUnbindSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs,"Client -> Unbind -> OnSuccess");
        }
    }

    /**
     * Fires an UnsubscribeComplete event.
     */
    private void fireUnsubscribeComplete(final UnsubscribeArgs args,
        final ClientEventArgs clientEvent, boolean isGlobal)
    {
        //Create args
        UnsubscribeCompleteArgs eventArgs = new UnsubscribeCompleteArgs();
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());
        eventArgs.forced = isGlobal;

        //Call events
        SingleAction handler = onUnsubscribeComplete;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs, "Client -> OnUnsubscribeComplete");
        }
        if (args.getOnComplete() != null)
        {
            invokeSafely(args.getOnComplete(), eventArgs, "Client -> Unsubscribe -> OnComplete");
        }
    }

    /**
     * Fires an "unsubscribe failed" event.
     */
    private boolean fireUnsubscribeFailure(final UnsubscribeArgs args,
        final ClientEventArgs clientEvent, boolean retry)
    {
        //Create args
        UnsubscribeFailureArgs eventArgs = new UnsubscribeFailureArgs();
        eventArgs.channels = resolveChannels(clientEvent.getResponse(), args);
        eventArgs.setException(clientEvent.getException());
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());

        //Call events
        SingleAction handler = onUnsubscribeFailure;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnUnsubscribeFailure");
        }
        if (args.getOnFailure() != null)
        {
            retry = invokeFailureAction(args.getOnFailure(), retry, eventArgs,"Client -> Unsubscribe -> OnFailure");
        }
        return retry;
    }

    /**
     * Fires an "unsubscribe succeeded" event.
     */
    private void fireUnsubscribeSuccess(final UnsubscribeArgs args,
        final ClientEventArgs clientEvent, boolean isGlobal)
    {
        //Create args
        UnsubscribeSuccessArgs eventArgs = new UnsubscribeSuccessArgs();
        eventArgs.channels = resolveChannels(clientEvent.getResponse(), args);
        eventArgs.setExtensions(resolveExtensions(clientEvent.getResponse(), (Extensible)args));
        eventArgs.setTimestamp(resolveTimestamp(clientEvent.getResponse()));
        eventArgs.setClient(this);
        eventArgs.setDynamicProperties(args.getDynamicProperties());
        eventArgs.forced = isGlobal;

        //Call events
        SingleAction handler = onUnsubscribeSuccess;
        if (handler != null)
        {
            invokeSafely(handler, eventArgs,"Client -> OnUnsubscribeSuccess");
        }
        if (args.getOnSuccess() != null)
        {
            invokeSafely(args.getOnSuccess(), eventArgs,"Client -> Unsubscribe -> OnSuccess");
        }
    }

    /**
     * Dispatches a message received from the server to the notify or receive callbacks.
     * Messages for channels without a callback are kept until one is registered.
     * @param message The message to be dispatched.
     */
    private int dispatchNotify(Message message, int advice)
    {
        //Handle notifications
        String bayeuxChannel = message.getBayeuxChannel();
        if (bayeuxChannel == null ? bayeuxChannel == "/meta/notify" : bayeuxChannel.equals("/meta/notify"))
        {
            //Check for a wrapped server action
            String tag = message.getTag();
            // Notifications tagged "fm.server" carry a server action as JSON and are dispatched as
            // bind, unbind, subscribe or unsubscribe instead of being passed to onNotify.
            if (tag == null ? tag == "fm.server" : tag.equals("fm.server"))
            {
                advice = dispatchMessage(Message.fromJson(message.getDataJson()), advice);
            }
            else
            {
                //Dispatch onNotify
                SingleAction handler = onNotify;
                if (handler != null)
                {
                    advice = fireNotify(handler, message, advice);
                }
            }
            return advice;
        }

        //Collect the callbacks for the channel
        ArrayList onReceives = new ArrayList();
        ArrayList dynamicPropertiesSet = new ArrayList();
        // Callbacks are gathered under the locks and invoked after the locks are released, so a
        // handler can call back into the client without deadlocking.
        synchronized (customReceiveLock)
        {
            for (String tag : (Set<String>)HashMapExtensions.getKeys(customOnReceiveMap))
            {
                //Match channels
                HashMap onReceiveMap = (HashMap)HashMapExtensions.getItem(customOnReceiveMap).get(tag);
                for (String channel : (Set<String>)HashMapExtensions.getKeys(onReceiveMap))
                {
                    if (channel == null ? channel == message.getChannel() : channel.equals(message.getChannel()))
                    {
                        //Add onReceive if matched
                        onReceives.add(HashMapExtensions.getItem(onReceiveMap).get(channel));
                        // An empty property map is added for each custom callback, keeping
                        // dynamicPropertiesSet aligned index for index with onReceives.
                        dynamicPropertiesSet.add(new HashMap());
                    }
                }
            }
        }
        synchronized (handlersLock)
        {
            for (String tag : (Set<String>)HashMapExtensions.getKeys(subscriptionHandlers))
            {
                //Match channels
                HashMap onReceiveMap = (HashMap)HashMapExtensions.getItem(subscriptionHandlers).get(tag);
                for (String channel : (Set<String>)HashMapExtensions.getKeys(onReceiveMap))
                {
                    if (channel == null ? channel == message.getChannel() : channel.equals(message.getChannel()))
                    {
                        //Add onReceive if matched
                        onReceives.add(HashMapExtensions.getItem(onReceiveMap).get(channel));

                        //Add the subscription's properties
                        Holder dynamicPropertiesHolder = new Holder(null);
                        boolean dynamicPropertiesFound = HashMapExtensions.tryGetValue(subscriptionProperties, channelKey(channel, tag), dynamicPropertiesHolder);
                        HashMap properties = (HashMap)dynamicPropertiesHolder.getValue();
                        if (!dynamicPropertiesFound)
                        {
                            properties = new HashMap();
                        }
                        dynamicPropertiesSet.add(properties);
                    }
                }
            }

            //Keep the message if there is no callback yet
            if (ArrayListExtensions.getCount(onReceives) == 0)
            {
                //Append to existing
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(pendingMessages, message.getChannel(), recordHolder);
                ArrayList pendingList = (ArrayList)recordHolder.getValue();
                if (!recordContained)
                {
                    pendingList = new ArrayList();
                    HashMapExtensions.getItem(pendingMessages).put(message.getChannel(), pendingList);
                }

                //Add message to pending queue
                pendingList.add(message);
                return advice;
            }
        }

        //Call each method outside of the thread-safe block
        for (int index = 0; index < ArrayListExtensions.getCount(onReceives); index++)
        {
            advice = fireSubscribeReceive(
                (SingleAction)ArrayListExtensions.getItem(onReceives).get(index),
                index < ArrayListExtensions.getCount(dynamicPropertiesSet) ?
                    (HashMap)ArrayListExtensions.getItem(dynamicPropertiesSet).get(index) : null,
                message,
                advice
            );
        }
        return advice;
    }

    /**
     * Fires stream failure events, drops all local bindings and subscriptions and reconnects
     * if a retry is requested.
     */
    private void recoverConnection(ConnectArgs connectArgs, ClientEventArgs clientEvent)
    {
        //Fire the stream failure
        Holder recoverArgsHolder = new Holder(null);
        // A stream failure retries by default. Handlers may turn the retry off and may replace the
        // connect args through the holder.
        boolean retry = fireStreamFailure(connectArgs, clientEvent, true, recoverArgsHolder);

        //Record unbound/unsubscribed events
        unsubscribeAll(connectArgs, clientEvent);
        unbindAll(connectArgs, clientEvent);

        //Reset state
        synchronized (stateLock)
        {
            clearBoundRecords();
            clearSubscriptions();
            setIsConnected(false);
        }
        synchronized (requestsLock)
        {
            flushPending = false;
        }

        //Build and fire a retry
        if (retry == true)
        {
            //Configure connect args
            ConnectArgs recoverArgs = recoverArgsHolder.getValue() != null ? (ConnectArgs)recoverArgsHolder.getValue() : connectArgs;
            recoverArgs.setIsReconnect(true);
            recoverArgs.setLastClientId(new NullableGuid(getClientId()));
            recoverArgs.setLastSessionId(new NullableGuid(getSessionId()));

            //Perform reconnect
            connect(recoverArgs);
        }
    }

    /**
     * Removes bound records from local storage.
     */
    private void removeRecords(final Record [] records)
    {
        //Remove in a thread-safe fashion
        synchronized (boundRecordsLock)
        {
            for (final Record record : records)
            {
                HashMapExtensions.remove(boundRecords, record.getKey());
            }
        }
    }

    /**
     * Called after each bind.
     */
    public void removeOnBindComplete(SingleAction value)
    {
        onBindComplete = (SingleAction)Delegate.remove(onBindComplete, value);
    }

    /**
     * Called after each bind.
     */
    public static void removeOnBindEnd(DoubleAction value)
    {
        onBindEnd = (DoubleAction)Delegate.remove(onBindEnd, value);
    }

    /**
     * Called before bind is retried.
     */
    public void removeOnBindFailure(SingleAction value)
    {
        onBindFailure = (SingleAction)Delegate.remove(onBindFailure, value);
    }

    /**
     * Called before each bind.
     */
    public static void removeOnBindRequest(DoubleAction value)
    {
        onBindRequest = (DoubleAction)Delegate.remove(onBindRequest, value);
    }

    /**
     * Called after each bind's asynchronous request was completed.
     */
    public static void removeOnBindResponse(DoubleAction value)
    {
        onBindResponse = (DoubleAction)Delegate.remove(onBindResponse, value);
    }

    /**
     * Called after a successful bind.
     */
    public void removeOnBindSuccess(SingleAction value)
    {
        onBindSuccess = (SingleAction)Delegate.remove(onBindSuccess, value);
    }

    /**
     * Called after each connect.
     */
    public void removeOnConnectComplete(SingleAction value)
    {
        onConnectComplete = (SingleAction)Delegate.remove(onConnectComplete, value);
    }

    /**
     * Called after each connect.
     */
    public static void removeOnConnectEnd(DoubleAction value)
    {
        onConnectEnd = (DoubleAction)Delegate.remove(onConnectEnd, value);
    }

    /**
     * Called before connect is retried.
     */
    public void removeOnConnectFailure(SingleAction value)
    {
        onConnectFailure = (SingleAction)Delegate.remove(onConnectFailure, value);
    }

    /**
     * Called before each connect.
     */
    public static void removeOnConnectRequest(DoubleAction value)
    {
        onConnectRequest = (DoubleAction)Delegate.remove(onConnectRequest, value);
    }

    /**
     * Called after connect's asynchronous request was completed.
     */
    public static void removeOnConnectResponse(DoubleAction value)
    {
        onConnectResponse = (DoubleAction)Delegate.remove(onConnectResponse, value);
    }

    /**
     * Called after a successful connect.
     */
    public void removeOnConnectSuccess(SingleAction value)
    {
        onConnectSuccess = (SingleAction)Delegate.remove(onConnectSuccess, value);
    }

    /**
     * Called after each disconnect.
     */
    public void removeOnDisconnectComplete(SingleAction value)
    {
        onDisconnectComplete = (SingleAction)Delegate.remove(onDisconnectComplete, value);
    }

    /**
     * Called after each disconnect.
     */
    public static void removeOnDisconnectEnd(DoubleAction value)
    {
        onDisconnectEnd = (DoubleAction)Delegate.remove(onDisconnectEnd, value);
    }

    /**
     * Called before each disconnect.
     */
    public static void removeOnDisconnectRequest(DoubleAction value)
    {
        onDisconnectRequest = (DoubleAction)Delegate.remove(onDisconnectRequest, value);
    }

    /**
     * Called after each disconnect's asynchronous request was completed.
     */
    public static void removeOnDisconnectResponse(DoubleAction value)
    {
        onDisconnectResponse = (DoubleAction)Delegate.remove(onDisconnectResponse, value);
    }

    /**
     * Called when a notification is received from the server.
     */
    public void removeOnNotify(SingleAction value)
    {
        onNotify = (SingleAction)Delegate.remove(onNotify, value);
    }

    /**
     * Called after each notification.
     */
    public void removeOnNotifyComplete(SingleAction value)
    {
        onNotifyComplete = (SingleAction)Delegate.remove(onNotifyComplete, value);
    }

    /**
     * Called after each notification.
     */
    public static void removeOnNotifyEnd(DoubleAction value)
    {
        onNotifyEnd = (DoubleAction)Delegate.remove(onNotifyEnd, value);
    }

    /**
     * Called before notify is retried.
     */
    public void removeOnNotifyFailure(SingleAction value)
    {
        onNotifyFailure = (SingleAction)Delegate.remove(onNotifyFailure, value);
    }

    /**
     * Called before each notification.
     */
    public static void removeOnNotifyRequest(DoubleAction value)
    {
        onNotifyRequest = (DoubleAction)Delegate.remove(onNotifyRequest, value);
    }

    /**
     * Called after each notification's asynchronous request was completed.
     */
    public static void removeOnNotifyResponse(DoubleAction value)
    {
        onNotifyResponse = (DoubleAction)Delegate.remove(onNotifyResponse, value);
    }

    /**
     * Called after a successful notification.
     */
    public void removeOnNotifySuccess(SingleAction value)
    {
        onNotifySuccess = (SingleAction)Delegate.remove(onNotifySuccess, value);
    }

    /**
     * Called after each publish.
     */
    public void removeOnPublishComplete(SingleAction value)
    {
        onPublishComplete = (SingleAction)Delegate.remove(onPublishComplete, value);
    }

    /**
     * Called after each publish.
     */
    public static void removeOnPublishEnd(DoubleAction value)
    {
        onPublishEnd = (DoubleAction)Delegate.remove(onPublishEnd, value);
    }

    /**
     * Called before publish is retried.
     */
    public void removeOnPublishFailure(SingleAction value)
    {
        onPublishFailure = (SingleAction)Delegate.remove(onPublishFailure, value);
    }

    /**
     * Called before each publish.
     */
    public static void removeOnPublishRequest(DoubleAction value)
    {
        onPublishRequest = (DoubleAction)Delegate.remove(onPublishRequest, value);
    }

    /**
     * Called after each publish's asynchronous request was completed.
     */
    public static void removeOnPublishResponse(DoubleAction value)
    {
        onPublishResponse = (DoubleAction)Delegate.remove(onPublishResponse, value);
    }

    /**
     * Called after a successful publish.
     */
    public void removeOnPublishSuccess(SingleAction value)
    {
        onPublishSuccess = (SingleAction)Delegate.remove(onPublishSuccess, value);
    }

    /**
     * Called when the server binds records to the client.
     */
    public void removeOnServerBind(SingleAction value)
    {
        onServerBind = (SingleAction)Delegate.remove(onServerBind, value);
    }

    /**
     * Called when the server subscribes the client to channels.
     */
    public void removeOnServerSubscribe(SingleFunction value)
    {
        onServerSubscribe = (SingleFunction)Delegate.remove(onServerSubscribe, value);
    }

    /**
     * Called when the server unbinds records from the client.
     */
    public void removeOnServerUnbind(SingleAction value)
    {
        onServerUnbind = (SingleAction)Delegate.remove(onServerUnbind, value);
    }

    /**
     * Called when the server unsubscribes the client from channels.
     */
    public void removeOnServerUnsubscribe(SingleAction value)
    {
        onServerUnsubscribe = (SingleAction)Delegate.remove(onServerUnsubscribe, value);
    }

    /**
     * Called after each service call.
     */
    public void removeOnServiceComplete(SingleAction value)
    {
        onServiceComplete = (SingleAction)Delegate.remove(onServiceComplete, value);
    }

    /**
     * Called after each service call.
     */
    public static void removeOnServiceEnd(DoubleAction value)
    {
        onServiceEnd = (DoubleAction)Delegate.remove(onServiceEnd, value);
    }

    /**
     * Called before service is retried.
     */
    public void removeOnServiceFailure(SingleAction value)
    {
        onServiceFailure = (SingleAction)Delegate.remove(onServiceFailure, value);
    }

    /**
     * Called before each service call.
     */
    public static void removeOnServiceRequest(DoubleAction value)
    {
        onServiceRequest = (DoubleAction)Delegate.remove(onServiceRequest, value);
    }

    /**
     * Called after each service call's asynchronous request was completed.
     */
    public static void removeOnServiceResponse(DoubleAction value)
    {
        onServiceResponse = (DoubleAction)Delegate.remove(onServiceResponse, value);
    }

    /**
     * Called after a successful service call.
     */
    public void removeOnServiceSuccess(SingleAction value)
    {
        onServiceSuccess = (SingleAction)Delegate.remove(onServiceSuccess, value);
    }

    /**
     * Called before the connection is automatically recovered.
     */
    public void removeOnStreamFailure(SingleAction value)
    {
        onStreamFailure = (SingleAction)Delegate.remove(onStreamFailure, value);
    }

    /**
     * Called after each subscribe.
     */
    public void removeOnSubscribeComplete(SingleAction value)
    {
        onSubscribeComplete = (SingleAction)Delegate.remove(onSubscribeComplete, value);
    }

    /**
     * Called after each subscribe.
     */
    public static void removeOnSubscribeEnd(DoubleAction value)
    {
        onSubscribeEnd = (DoubleAction)Delegate.remove(onSubscribeEnd, value);
    }

    /**
     * Called before subscribe is retried.
     */
    public void removeOnSubscribeFailure(SingleAction value)
    {
        onSubscribeFailure = (SingleAction)Delegate.remove(onSubscribeFailure, value);
    }

    /**
     * Called before each subscribe.
     */
    public static void removeOnSubscribeRequest(DoubleAction value)
    {
        onSubscribeRequest = (DoubleAction)Delegate.remove(onSubscribeRequest, value);
    }

    /**
     * Called after each subscribe's asynchronous request was completed.
     */
    public static void removeOnSubscribeResponse(DoubleAction value)
    {
        onSubscribeResponse = (DoubleAction)Delegate.remove(onSubscribeResponse, value);
    }

    /**
     * Called after a successful subscribe.
     */
    public void removeOnSubscribeSuccess(SingleAction value)
    {
        onSubscribeSuccess = (SingleAction)Delegate.remove(onSubscribeSuccess, value);
    }

    /**
     * Called after each unbind.
     */
    public void removeOnUnbindComplete(SingleAction value)
    {
        onUnbindComplete = (SingleAction)Delegate.remove(onUnbindComplete, value);
    }

    /**
     * Called after each unbind.
     */
    public static void removeOnUnbindEnd(DoubleAction value)
    {
        onUnbindEnd = (DoubleAction)Delegate.remove(onUnbindEnd, value);
    }

    /**
     * Called before unbind is retried.
     */
    public void removeOnUnbindFailure(SingleAction value)
    {
        onUnbindFailure = (SingleAction)Delegate.remove(onUnbindFailure, value);
    }

    /**
     * Called before each unbind.
     */
    public static void removeOnUnbindRequest(DoubleAction value)
    {
        onUnbindRequest = (DoubleAction)Delegate.remove(onUnbindRequest, value);
    }

    /**
     * Called after each unbind's asynchronous request was completed.
     */
    public static void removeOnUnbindResponse(DoubleAction value)
    {
        onUnbindResponse = (DoubleAction)Delegate.remove(onUnbindResponse, value);
    }

    /**
     * Called after a successful unbind.
     */
    public void removeOnUnbindSuccess(SingleAction value)
    {
        onUnbindSuccess = (SingleAction)Delegate.remove(onUnbindSuccess, value);
    }

    /**
     * Called after each unsubscribe.
     */
    public void removeOnUnsubscribeComplete(SingleAction value)
    {
        onUnsubscribeComplete = (SingleAction)Delegate.remove(onUnsubscribeComplete, value);
    }

    /**
     * Called after each unsubscribe.
     */
    public static void removeOnUnsubscribeEnd(DoubleAction value)
    {
        onUnsubscribeEnd = (DoubleAction)Delegate.remove(onUnsubscribeEnd, value);
    }

    /**
     * Called before unsubscribe is retried.
     */
    public void removeOnUnsubscribeFailure(SingleAction value)
    {
        onUnsubscribeFailure = (SingleAction)Delegate.remove(onUnsubscribeFailure, value);
    }

    /**
     * Called before each unsubscribe.
     */
    public static void removeOnUnsubscribeRequest(DoubleAction value)
    {
        onUnsubscribeRequest = (DoubleAction)Delegate.remove(onUnsubscribeRequest, value);
    }

    /**
     * Called after each unsubscribe's asynchronous request was completed.
     */
    public static void removeOnUnsubscribeResponse(DoubleAction value)
    {
        onUnsubscribeResponse = (DoubleAction)Delegate.remove(onUnsubscribeResponse, value);
    }

    /**
     * Called after a successful unsubscribe.
     */
    public void removeOnUnsubscribeSuccess(SingleAction value)
    {
        onUnsubscribeSuccess = (SingleAction)Delegate.remove(onUnsubscribeSuccess, value);
    }

    /**
     * Removes a set of subscriptions.
     */
    private void removeSubscriptions (String tag, String [] channels)
    {
        //Remove in a thread-safe fashion
        synchronized (subscriptionsLock)
        {
            //Obtain set of channels
            Holder channelsHolder = new Holder(null);
            boolean channelsContained = HashMapExtensions.tryGetValue(subscribedChannels, tag, channelsHolder);
            ArrayList existingChannels = (ArrayList)channelsHolder.getValue();

            //Remove the channels
            if (channelsContained)
            {
                for (String channel : channels)
                {
                    existingChannels.remove(channel);
                }
                if (ArrayListExtensions.getCount(existingChannels) == 0)
                {
                    //No channels left; remove the tag
                    HashMapExtensions.remove(subscribedChannels, tag);
                }
            }
        }
    }

    /**
     * Removes the receive callbacks and properties of a set of subscriptions.
     */
    private void removeCustomSubscriptions (String tag, String [] channels)
    {
        //Remove in a thread-safe fashion
        synchronized (handlersLock)
        {
            //Obtain set of channels
            Holder handlersHolder = new Holder(null);
            boolean handlersContained = HashMapExtensions.tryGetValue(subscriptionHandlers, tag, handlersHolder);
            HashMap onReceiveMap = (HashMap)handlersHolder.getValue();
            if (handlersContained)
            {
                for (String channel : channels)
                {
                    HashMapExtensions.remove(onReceiveMap, channel);
                    HashMapExtensions.remove(subscriptionProperties, channelKey(channel, tag));
                }
                if (HashMapExtensions.getCount(onReceiveMap) == 0)
                {
                    //No channels left; remove the tag
                    HashMapExtensions.remove(subscriptionHandlers, tag);
                }
            }
        }
    }

    /**
     * Sends the next connect request, now or after the advised delay.
     * @param connectArgs The parameters from the connect operation that spawned this connect.
     * @param connected Whether to acknowledge received messages.
     */
    private void scheduleConnect(ConnectArgs connectArgs, boolean connected, int advice)
    {
        //Validate connection period
        if (advice < adviceInterval)
        {
            // The advised interval acts as a floor. A handler's reconnectAfter can raise the delay
            // but cannot make it shorter.
            advice = adviceInterval;
        }

        //Connect now or later based on delay value
        ConcurrencyMode concurrencyMode = getConcurrencyMode();
        // Only Low concurrency mode defers the next long poll. Other modes, or a delay of zero or
        // less, send it immediately.
        if ((concurrencyMode == null ? concurrencyMode == ConcurrencyMode.Low :
            concurrencyMode.equals(ConcurrencyMode.Low)) == false || advice <= 0)
        {
            sendLongPollConnect(connectArgs, connected);
        }
        else
        {
            ConnectResult args = new ConnectResult();
            args.setConnectArgs(connectArgs);
            args.setConnected(connected);
            Deferrer.defer(new ConnectDeferredForwarder(this,this), advice, args);
        }
    }

    /**
     * Retries a connect.
     */
    private void retryConnect(ConnectArgs args, int backoff)
    {
        retryCount++;
        retryAttempt = backoff;
        args.setIsRetry(true);
        connect(args);
    }

    /**
     * Handles a deferred connect retry.
     */
    void handleDeferredBind(Object state)
    {
        ConnectState args = (ConnectState)state;
        retryConnect(args.getConnectArgs(), args.getStatus());
    }

    /**
     * Handles the response to sent requests and passes each message to its request's handler.
     */
    void handleMessageResponse(MessageResponseArgs args)
    {
        RequestContext context = (RequestContext)args.getRequestArgs().getDynamicValue(stateKey);
        args.getRequestArgs().unsetDynamicValue(stateKey);
        if (args.getException() != null)
        {
            failPending(context, args.getException());
        }
        else if (args.getMessages() != null && ArrayExtensions.getLength(args.getMessages()) != 0)
        {
            ArrayList streamMessages = new ArrayList();
            ClientEventArgs connectEventArgs = null;
            for (Message message : args.getMessages())
            {
                //Apply advice
                Advice advice = message.getAdvice();
                if (advice != null)
                {
                    applyAdvice(advice);
                    ConnectionType type = connectionType;
                    if (type == ConnectionType.WebSocket)
                    {
                        if (advice.getWebSocket() != null)
                        {
                            applyAdvice(advice.getWebSocket());
                        }
                    }
                    else if (type == ConnectionType.LongPolling)
                    {
                        if (advice.getLongPolling() != null)
                        {
                            applyAdvice(advice.getLongPolling());
                        }
                    }
                    else if (type == ConnectionType.CallbackPolling && advice.getCallbackPolling() != null)
                    {
                        applyAdvice(advice.getCallbackPolling());
                    }
                }

                //Stream responses collect all non-connect messages
                String bayeuxChannel = message.getBayeuxChannel();
                // A stream response may carry channel messages along with the connect reply. These
                // go as one batch to the connect handler instead of being matched by id.
                if (context.isConnect() && (bayeuxChannel == null ? bayeuxChannel != "/meta/connect"
                    : !bayeuxChannel.equals("/meta/connect")))
                {
                    streamMessages.add(message);
                }
                else
                {
                    // A message without an id, or whose id does not match a request, fails every
                    // request in the context, and processing stops there.
                    if (StringExtensions.isNullOrEmpty(message.getId()))
                    {
                        failPending(context, new Exception(message.getError()));
                        return;
                    }

                    //Find the matching request
                    Holder requestHolder = new Holder(null);
                    boolean requestFound = HashMapExtensions.tryGetValue(context.getRequestsById(), message.getId(), requestHolder);
                    PendingRequest request = (PendingRequest)requestHolder.getValue();
                    if (!requestFound)
                    {
                        failPending(context, new Exception(message.getError()));
                        return;
                    }
                    ClientEventArgs clientEventArgs = new ClientEventArgs();
                    clientEventArgs.setDynamicProperties(request.getDynamicProperties());
                    clientEventArgs.setMessage(message);
                    clientEventArgs.setException(message.getSuccessful() ? null : new Exception(message.getError()));
                    if (context.isConnect() && message.getSuccessful())
                    {
                        connectEventArgs = clientEventArgs;
                    }
                    else
                    {
                        request.getResponseHandler().invoke(clientEventArgs);
                    }
                }
            }
            if (ArrayListExtensions.getCount(streamMessages) > 0)
            {
                ClientEventArgs clientEventArgs = new ClientEventArgs();
                // A connect context always holds exactly one request, so index 0 is the stream
                // request.
                clientEventArgs.setDynamicProperties(context.getRequests()[0].getDynamicProperties());
                clientEventArgs.setMessages((Message[])streamMessages.toArray(new Message[0]));
                context.getRequests()[0].getResponseHandler().invoke(clientEventArgs);
            }
            else if (connectEventArgs != null)
            {
                context.getRequests()[0].getResponseHandler().invoke(connectEventArgs);
            }

            //Run server actions
            Message[] messages = args.getMessages();
            for (Message message : messages)
            {
                Message[] serverActions = message.getServerActions();
                if (serverActions != null)
                {
                    for (Message serverAction : serverActions)
                    {
                        dispatchMessage(serverAction, adviceInterval);
                    }
                }
            }
        }
        else
        {
            failPending(context, new Exception("Invalid response received from server."));
        }
    }

    /**
     * Sends requests to the server.
     * @param requests The requests to send.
     * @param requestUrl Overrides the default request URL.
     * @param synchronous Whether to execute the operation synchronously.
     * @param requestTimeout Overrides the default request timeout.
     */
    private void sendRequest(PendingRequest [] requests, String requestUrl, boolean synchronous,
        int requestTimeout)
    {
        //Check for streaming
        boolean connect = true;
        // Only a lone /meta/connect request is treated as a stream request. It gets the stream
        // timeout and the current transfer instead of the HTTP one.
        if (ArrayExtensions.getLength(requests) == 1)
        {
            String bayeuxChannel = requests[0].getMessage().getBayeuxChannel();
            connect = bayeuxChannel == null ? bayeuxChannel == "/meta/connect" : bayeuxChannel.equals("/meta/connect");
        }
        else
        {
            connect = false;
        }

        //Calculate method parameters
        HashMap requestsById = new HashMap();
        ArrayList messages = new ArrayList();
        for (PendingRequest request : requests)
        {
            //Handshake messages get no client id
            Guid clientId = getClientId();
            // Handshake messages go out without client and session ids, since the client has none
            // until the server assigns them.
            if ((clientId == null ? clientId != Guid.empty : !clientId.equals(Guid.empty))
                && !request.getMessage().isConnect())
            {
                request.getMessage().setClientId(new NullableGuid(getClientId()));
                request.getMessage().setSessionId(new NullableGuid(getSessionId()));
            }

            //Apply client-specific options
            if (getDisableBinary())
            {
                request.getMessage().setDisableBinary(new NullableBoolean(getDisableBinary()));
            }

            //Fill out the Id field
            synchronized (messageIdLock)
            {
                messageCounter++;
                request.getMessage().setId(IntegerExtensions.toString(messageCounter));
            }
            messages.add(request.getMessage());
            HashMapExtensions.getItem(requestsById).put(request.getMessage().getId(), request);
        }

        //Create the frame URL
        String frameUrl = buildRequestUrl(requestUrl);
        String resolvedRequestUrl = buildRequestUrl(requestUrl);

        //Calculate timeout
        if (connect)
        {
            requestTimeout = getStreamRequestTimeout();
        }
        else if (requestTimeout == 0)
        {
            requestTimeout = getRequestTimeout();
        }

        //Determine the transfer layer
        MessageTransfer messageTransfer;
        if (connect)
        {
            messageTransfer = currentTransfer;
        }
        else
        {
            messageTransfer = httpTransfer;
        }

        //Build the request
        MessageRequestArgs requestArgs = new MessageRequestArgs(createHeaders());
        requestArgs.setMessages((Message [])messages.toArray(new Message[0]));
        requestArgs.setOnRequestCreated(new MessageRequestCreatedForwarder(this,this));
        requestArgs.setOnResponseReceived(new MessageResponseReceivedForwarder(this,this));
        requestArgs.setOnHttpRequestCreated(new HttpRequestCreatedForwarder(this,this));
        requestArgs.setOnHttpResponseReceived(new HttpResponseReceivedForwarder(this,this));
        requestArgs.setSender(this);
        requestArgs.setTimeout(requestTimeout);
        requestArgs.setUrl(resolvedRequestUrl);
        requestArgs.setDynamicValue("frameUrl", frameUrl);

        //Add the requests
        RequestContext context = new RequestContext();
        context.setRequests(requests);
        context.setRequestsById(requestsById);
        context.setConnect(connect);
        requestArgs.setDynamicValue(stateKey, context);

        //Send the request in a synchronous/asynchronous mode
        if (synchronous == true)
        {
            handleMessageResponse(messageTransfer.send(requestArgs));
        }
        else
        {
            messageTransfer.sendAsync(
                requestArgs,
                new MessageSendCallback(this,this)
            );
        }
    }

    /**
     * Executes a service operation against the server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client service(ServiceArgs args)
    {
        try
        {
            //Validate params
            if (StringExtensions.isNullOrEmpty(args.getChannel()) == true)
            {
                throw new Exception("channel cannot be null.");
            }

            //Send service
            sendService(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Set the clientId.
     * @param value The value assigned to the property.
     */
    private void setClientId2(Guid value)
    {
        this.clientId = value;
    }

    /**
     * Registers a custom receive callback.
     */
    public void setCustomOnReceive(String channel,
        SingleAction onReceive)
    {
        setCustomOnReceiveWithTag(channel, StringExtensions.empty, onReceive);
    }

    /**
     * Registers a custom receive callback.
     */
    public void setCustomOnReceiveWithTag(String channel, String tag,
        SingleAction onReceive)
    {
        try
        {
            //Validate arguments
            if (channel == null)
            {
                throw new Exception("channel cannot be null.");
            }
            if (onReceive == null)
            {
                throw new Exception("onReceive cannot be null.");
            }
            if (tag == null)
            {
                tag = StringExtensions.empty;
            }

            //Synchronize for thread-safety
            synchronized (customReceiveLock)
            {
                //Obtain set of channels
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(customOnReceiveMap, tag, recordHolder);
                HashMap onReceiveMap = (HashMap)recordHolder.getValue();
                if (!recordContained)
                {
                    onReceiveMap = new HashMap();
                    HashMapExtensions.getItem(customOnReceiveMap).put(tag, onReceiveMap);
                }

                //Store onReceive
                HashMapExtensions.getItem(onReceiveMap).put(channel, onReceive);
            }

            //Deliver messages received before the callback was registered
            flushPendingMessages(new String [] { channel }, adviceInterval);
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Set the disableWebSockets.
     * @param value The value assigned to the property.
     */
    public void setDisableWebSockets(boolean value)
    {
        this.disableWebSockets = value;
    }

    /**
     * Set the instanceId.
     * @param value The value assigned to the property.
     */
    private void setInstanceId(Guid value)
    {
        this.instanceId = value;
    }

    /**
     * Set the isConnected.
     * @param value The value assigned to the property.
     */
    private void setIsConnected(boolean value)
    {
        this.isConnected = value;
    }

    /**
     * Set the isConnecting.
     * @param value The value assigned to the property.
     */
    private void setIsConnecting(boolean value)
    {
        this.isConnecting = value;
    }

    /**
     * Set the isDisconnecting.
     * @param value The value assigned to the property.
     */
    private void setIsDisconnecting(boolean value)
    {
        this.isDisconnecting = value;
    }

    /**
     * Set the serverTimeout.
     * @param value The value assigned to the property.
     */
    private void setServerTimeout(int value)
    {
        this.serverTimeout = value;
    }

    /**
     * Set the sessionId.
     * @param value The value assigned to the property.
     */
    private void setSessionId2(Guid value)
    {
        this.sessionId = value;
    }

    /**
     * Set the streamRequestUrl.
     * @param value The value assigned to the property.
     */
    public void setStreamRequestUrl(String value)
    {
        this.streamRequestUrl = value;
    }

    /**
     * Set the synchronous.
     * @param value The value assigned to the property.
     */
    public void setSynchronous(NullableBoolean value)
    {
        this.synchronous = value;
    }

    /**
     * Set the token.
     * @param value The value assigned to the property.
     */
    public void setToken(String value)
    {
        this.token = value;
    }

    /**
     * Begins a batch. Requests are queued until the matching call to endBatch, and are then
     * sent together.
     */
    public Client startBatch()
    {
        synchronized (batchLock)
        {
            batchDepth++;
            return this;
        }
    }

    /**
     * Sends a connect request to receive the next messages from the server.
     */
    private void sendLongPollConnect(ConnectArgs args, boolean ack)
    {
        //Create the pending request
        PendingRequest pendingRequest = new PendingRequest();
        Message message = new Message("/meta/connect");
        message.setConnectionType(new NullableConnectionType(connectionType));
        message.setAcknowledgement(new NullableBoolean(ack));
        pendingRequest.setMessage(message);
        pendingRequest.setResponseHandler(new ConnectResponseForwarder(this,this));
        pendingRequest.setDynamicValue(argsKey, args);

        //Send the connect
        queueSingleRequest(pendingRequest, getStreamRequestUrl(), false, 0);
    }

    /**
     * Handles a response to a stream (connect) request.
     */
    final void handleStreamResponse(final ClientEventArgs clientEventArgs)
    {
        //Get method parameters
        ConnectArgs args = (ConnectArgs)clientEventArgs.getDynamicValue(argsKey);

        //Are we in the connected state?
        if (getIsConnected() == false || getIsConnecting() == true || getIsDisconnecting() == true)
        {
            //Exit silently
            return;
        }

        //Check for errors
        if (clientEventArgs.getException() != null)
        {
            if (clientEventArgs.getMessages() != null)
            {
                // Determine whether to fire a retry or a reconnect
                Reconnect reconnectValue = reconnect.getValue();
                // When the server advises Retry, the next poll is scheduled and the connection is
                // not torn down. Failures without messages always recover the connection.
                if (reconnect.getHasValue() && (reconnectValue == null ?
                    reconnectValue == Reconnect.Retry : reconnectValue.equals(Reconnect.Retry)) == true)
                {
                    // Retry using last known interval
                    scheduleConnect(args, false, adviceInterval);
                    return;
                }
            }

            // Recover the connection
            recoverConnection(args, clientEventArgs);
            return;
        }

        //Only the connect response itself?
        String bayeuxChannel = clientEventArgs.getMessages()[0].getBayeuxChannel();
        if ((ArrayExtensions.getLength(clientEventArgs.getMessages()) == 1)
            && (bayeuxChannel == null ? bayeuxChannel == "/meta/connect"
            : bayeuxChannel.equals("/meta/connect")))
        {
            scheduleConnect(args, false, adviceInterval);
            return;
        }

        //Dispatch the received messages
        int reconnectAfter = adviceInterval;
        String threadId = currentThreadId();
        // Dispatch runs with the thread marked as in flight, so binds and subscribes made during
        // dispatch do not get automatic retry.
        incrementInFlight(threadId);
        try
        {
            for (Message message : clientEventArgs.getMessages())
            {
                reconnectAfter = dispatchNotify(message, reconnectAfter);
            }
        }
        finally
        {
            decrementInFlight(threadId);
        }

        //Send the next long poll
        scheduleConnect(args, true, reconnectAfter);
    }

    /**
     * Handles a deferred connect attempt.
     */
    void handleDeferredConnect(Object state)
    {
        //Attempt to connect now
        ConnectResult args = (ConnectResult)state;
        sendLongPollConnect(args.getConnectArgs(), args.isConnected());
    }

    /**
     * Subscribes to a channel.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client subscribe(SubscribeArgs args)
    {
        try
        {
            //Validate params
            if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0)
            {
                throw new Exception("channels cannot be null.");
            }
            if (args.getOnReceive() == null)
            {
                throw new Exception("onReceive cannot be null.");
            }
            if (args.getTag() == null)
            {
                args.setTag(StringExtensions.empty);
            }

            //Send subscribe
            sendSubscribe(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Attempts to start an asynchronous WebSocket open operation.
     */
    private boolean tryOpenWebSocket()
    {
        try
        {
            //Create the web socket connection
            WebSocketMessageTransfer transfer = MessageTransferFactory.getWebSocketMessageTransfer(
                buildRequestUrl(getStreamRequestUrl())
            );
            transfer.setHandshakeTimeout(getRequestTimeout());
            transfer.setStreamTimeout(getStreamRequestTimeout());
            transfer.setOnRequestCreated(new WebSocketRequestCreatedForwarder(this,this));
            transfer.setOnResponseReceived(
                new WebSocketResponseReceivedForwarder(this,this)
            );
            transfer.setOnOpenSuccess(
                new WebSocketOpenSuccessForwarder(this,this)
            );
            transfer.setOnOpenFailure(
                new WebSocketOpenFailureForwarder(this,this)
            );
            transfer.setOnStreamFailure(
                new WebSocketStreamFailureForwarder(this,this)
            );
            transfer.setSender(this);

            //Save the connection type
            connectionType = ConnectionType.WebSocket;
            currentTransfer = transfer;

            //Send the open request asynchronously
            transfer.open(createHeaders());
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Unbinds records from the server.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client unbind(UnbindArgs args)
    {
        try
        {
            //Validate params
            if (args.getRecords() == null || ArrayExtensions.getLength(args.getRecords()) == 0)
            {
                throw new Exception("records cannot be null.");
            }

            //Validate records
            for (Record record : args.getRecords())
            {
                if (record.getKey() == null)
                {
                    throw new Exception("key cannot be null.");
                }
            }

            //Send unbind
            sendUnbind(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Unregisters a custom receive callback.
     */
    public boolean unsetCustomOnReceive(String channel)
    {
        return unsetCustomOnReceiveWithTag(channel, StringExtensions.empty);
    }

    /**
     * Unregisters a custom receive callback.
     */
    public boolean unsetCustomOnReceiveWithTag(String channel, String tag)
    {
        try
        {
            //Validate arguments
            if (channel == null)
            {
                throw new Exception("channel cannot be null.");
            }
            if (tag == null)
            {
                tag = StringExtensions.empty;
            }

            //Synchronize for thread-safety
            synchronized (customReceiveLock)
            {
                //Obtain set of channels
                Holder recordHolder = new Holder(null);
                boolean recordContained = HashMapExtensions.tryGetValue(customOnReceiveMap, tag, recordHolder);
                HashMap onReceiveMap = (HashMap)recordHolder.getValue();
                if (recordContained)
                {
                    //Remove onReceive
                    if (HashMapExtensions.remove(onReceiveMap, channel))
                    {
                        if (HashMapExtensions.getCount(onReceiveMap) == 0)
                        {
                            HashMapExtensions.remove(customOnReceiveMap, tag);
                        }
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Unsubscribes from a channel.
     * @param args The args object.
     * @return The current client object for method chaining.
     */
    public Client unsubscribe(UnsubscribeArgs args)
    {
        try
        {
            //Validate params
            if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0)
            {
                throw new Exception("channels cannot be null.");
            }
            if (args.getTag() == null)
            {
                args.setTag(StringExtensions.empty);
            }

            //Send unsubscribe
            sendUnsubscribe(args);

            //Return the client object
            return this;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * When a WebSocket cannot be opened, tries again if WebSockets worked before, and otherwise
     * falls back to long-polling.
     */
    void onWebSocketOpenFailure(WebSocketOpenFailureArgs args)
    {
        //Were WebSockets previously working?
        if (webSocketOpened == true)
        {
            //Retry
            if (tryOpenWebSocket() == false)
            {
                switchToLongPolling();
            }
        }
        else
        {
            //Switch to long polling
            switchToLongPolling();
        }
    }

    /**
     * When a WebSocket opens successfully, finishes the connect.
     */
    void onWebSocketOpenSuccess(final WebSocketOpenSuccessArgs args)
    {
        webSocketOpened = true;

        //Fire the connect events and send the first connect request
        finishConnect(connectArgs, lastConnectResponse);
    }

    /**
     * When a WebSocket stream error occurs, handles it as a failed stream response.
     */
    void onWebSocketStreamFailure(WebSocketStreamFailureArgs args)
    {
        ClientEventArgs eventArgs = new ClientEventArgs();
        // This assumes a handshake has succeeded, since lastConnectResponse is set before any
        // WebSocket is opened.
        eventArgs.setDynamicProperties(lastConnectResponse.getDynamicProperties());
        eventArgs.setException(
            new Exception(StringExtensions.format("WebSocket stream error. {0}", args.getException().getMessage()))
        );
        handleStreamResponse(eventArgs);
    }

    /**
     * Rethrows any throwable, including checked exceptions, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets checked exceptions escape without being declared. The return
        // type exists only so callers can write "throw rethrow(ex)".
        throw (T) thrown;
    }
}
