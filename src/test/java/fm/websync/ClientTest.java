/*
 * Exercises the WebSync client against a WebSyncServer that is started fresh for each test and
 * stopped afterwards along with every client the test connected. Callbacks are handed Events
 * queues, so each step blocks in next until its callback fires, and none shows that a callback did
 * not come. The static helpers connect, subscribe, publish and stop are shared with the chat and
 * subscriber-extension tests, which pass in their own server and client list. The tests cover
 * reconnect after the server drops its clients, publish and subscribe, binding, notify, service,
 * the WebSocket transport and connect failure with backoff.
 */
package fm.websync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fm.Guid;
import fm.SingleFunction;

import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import websync.WebSyncServer;

public class ClientTest
{
    private WebSyncServer server;
    /**
     * Only clients made through connect are added here for cleanup; the client in the wrong-URL
     * test is created directly and never connects.
     */
    private ArrayList<Client> clients = new ArrayList<Client>();

    @Before
    public void start() throws Exception
    {
        server = new WebSyncServer(0, 0, 1000);
    }

    @After
    public void stop() throws Exception
    {
        stop(server, clients);
    }

    public static void stop(WebSyncServer server, ArrayList<Client> clients) throws Exception
    {
        for (Client client : clients)
        {
            // A client that a test has already disconnected is skipped, so stop disconnects each
            // client at most once.
            if (client.getIsConnected())
            {
                client.disconnect();
            }
        }
        server.stop();
    }

    /**
     * Blocks until the connect succeeds, then checks the transport that was used. With webSocket
     * false, both URLs are the plain one and WebSockets are disabled, so long polling is asserted.
     * Callers pass null for streamFailures when they do not watch the stream.
     */
    public static Client connect(WebSyncServer server, ArrayList<Client> clients, boolean webSocket, Events streamFailures) throws Exception
    {
        Client client = new Client(server.getUrl(), webSocket ? server.getWebSocketUrl() : server.getUrl());
        client.setDisableWebSockets(!webSocket);
        Events connected = new Events();
        ConnectArgs args = new ConnectArgs();
        args.setOnSuccess(connected);
        args.setOnStreamFailure(streamFailures);
        client.connect(args);
        ConnectSuccessArgs success = connected.next();
        assertEquals(webSocket ? ConnectionType.WebSocket : ConnectionType.LongPolling, success.getConnectionType());
        clients.add(client);
        return client;
    }

    private Client connect() throws Exception
    {
        return connect(server, clients, false, null);
    }

    /**
     * Returns only once the server has confirmed the subscription, so a test can publish right
     * after it and expect the message on received.
     */
    public static SubscribeSuccessArgs subscribe(Client client, String channel, Events received) throws Exception
    {
        Events subscribed = new Events();
        SubscribeArgs args = new SubscribeArgs(channel);
        args.setOnReceive(received);
        args.setOnSuccess(subscribed);
        client.subscribe(args);
        return subscribed.next();
    }

    public static void publish(Client client, String channel, String dataJson) throws Exception
    {
        Events published = new Events();
        PublishArgs args = new PublishArgs(channel, dataJson);
        args.setOnSuccess(published);
        client.publish(args);
        // This waits for the publish success callback and then discards its args.
        published.<PublishSuccessArgs>next();
    }

    @Test
    public void reconnectsAndResubscribesAfterTheServerDropsItsClients() throws Exception
    {
        Events streamFailures = new Events();
        Client a = connect(server, clients, false, streamFailures);
        Events refused = new Events();
        ConnectArgs again = new ConnectArgs();
        again.setOnFailure(refused);
        // A second connect on a client that is already connected reports through its failure
        // callback instead of throwing; the message is checked below.
        a.connect(again);
        assertEquals("Client is already connected.", refused.<ConnectFailureArgs>next().getException().getMessage());
        Events reconnected = new Events();
        // The listener is added after the first connect, so only the reconnect is queued here;
        // resubscribed below works the same way for the resubscribe.
        a.addOnConnectSuccess(reconnected);
        Events received = new Events();
        subscribe(a, "/news", received);
        Events resubscribed = new Events();
        a.addOnSubscribeSuccess(resubscribed);
        Guid firstId = a.getClientId();

        // Dropping the clients makes the next request fail with a 401 stream failure. The client
        // then connects again under a new client id and resubscribes to /news without being asked.
        server.dropClients();
        assertTrue(streamFailures.<StreamFailureArgs>next().getException().getMessage().startsWith("401"));
        assertTrue(reconnected.<ConnectSuccessArgs>next().getIsReconnect());
        assertNotEquals(firstId, a.getClientId());

        assertTrue(resubscribed.<SubscribeSuccessArgs>next().getIsResubscribe());
        // A publication from a second client shows that the resubscribed channel delivers again.
        Client b = connect();
        publish(b, "/news", "{\"n\":1}");
        assertEquals("{\"n\":1}", received.<SubscribeReceiveArgs>next().getDataJson());

        Events disconnected = new Events();
        DisconnectArgs disconnect = new DisconnectArgs();
        disconnect.setOnComplete(disconnected);
        // Disconnecting with DisconnectArgs reports through onComplete, and getIsConnected is
        // false once that callback has fired.
        a.disconnect(disconnect);
        disconnected.<DisconnectCompleteArgs>next();
        assertFalse(a.getIsConnected());
    }

    @Test
    public void deliversPublicationsToSubscribersUntilTheyUnsubscribe() throws Exception
    {
        Client a = connect();
        Client b = connect();
        Events news = new Events();
        Events control = new Events();
        subscribe(a, "/news", news);
        subscribe(a, "/control", control);

        publish(b, "/news", "{\"n\":1}");
        SubscribeReceiveArgs receive = news.next();
        assertEquals("/news", receive.getChannel());
        assertEquals("{\"n\":1}", receive.getDataJson());
        // The publishing client's id is read through getValue so it can be compared with b's Guid.
        assertEquals(b.getClientId(), receive.getPublishingClient().getClientId().getValue());
        assertFalse(receive.getWasSentByMe());

        Events unsubscribed = new Events();
        UnsubscribeArgs unsubscribe = new UnsubscribeArgs("/news");
        unsubscribe.setOnSuccess(unsubscribed);
        a.unsubscribe(unsubscribe);
        assertEquals("/news", unsubscribed.<UnsubscribeSuccessArgs>next().getChannel());
        publish(b, "/news", "{\"n\":2}");
        // /control serves as a marker: once its message has arrived, the test takes it that a
        // /news delivery would have come by then, so none(100) checks the news queue.
        publish(b, "/control", "{\"n\":3}");
        control.<SubscribeReceiveArgs>next();
        news.none(100);
    }

    @Test
    public void boundRecordsTravelWithPublicationsUntilUnbound() throws Exception
    {
        Client a = connect();
        Client b = connect();
        Events bound = new Events();
        // The third Record argument, true, marks secret; the test expects it to be kept from
        // subscribers while name travels with publications. Values are JSON text, hence the quoted
        // "ann".
        BindArgs bind = new BindArgs(new Record[] { new Record("name", "\"ann\""), new Record("secret", "1", true) });
        bind.setOnSuccess(bound);
        a.bind(bind);
        assertEquals(2, bound.<BindSuccessArgs>next().getRecords().length);
        assertEquals("\"ann\"", ((Record)a.getBoundRecords().get("name")).getValueJson());

        Events received = new Events();
        subscribe(b, "/room", received);
        publish(a, "/room", "{}");
        PublishingClient publisher = received.<SubscribeReceiveArgs>next().getPublishingClient();
        assertEquals("\"ann\"", publisher.getBoundRecordValueJson("name"));
        assertEquals(null, publisher.getBoundRecordValueJson("secret"));

        Events unbound = new Events();
        UnbindArgs unbind = new UnbindArgs(new String[] { "name", "secret" });
        unbind.setOnSuccess(unbound);
        a.unbind(unbind);
        unbound.<UnbindSuccessArgs>next();
        // After both keys are unbound, the client's own record map is empty and later publications
        // carry no name.
        assertTrue(a.getBoundRecords().isEmpty());
        publish(a, "/room", "{}");
        assertEquals(null, received.<SubscribeReceiveArgs>next().getPublishingClient().getBoundRecordValueJson("name"));
    }

    @Test
    public void notifiesOneClientAndFailsForAnUnknownOne() throws Exception
    {
        Client a = connect();
        Client b = connect();
        Events notified = new Events();
        b.addOnNotify(notified);
        Events sent = new Events();
        NotifyArgs notify = new NotifyArgs(b.getClientId(), "{\"x\":1}", "greeting");
        notify.setOnSuccess(sent);
        a.notify(notify);
        sent.<NotifySuccessArgs>next();
        NotifyReceiveArgs receive = notified.next();
        assertEquals("{\"x\":1}", receive.getDataJson());
        assertEquals(a.getClientId(), receive.getNotifyingClient().getClientId().getValue());

        Events failed = new Events();
        // A freshly generated Guid matches no connected client, so the server answers through
        // onFailure with a message starting 404.
        notify = new NotifyArgs(Guid.newGuid(), "{}");
        notify.setOnFailure(failed);
        a.notify(notify);
        assertTrue(failed.<NotifyFailureArgs>next().getException().getMessage().startsWith("404"));
    }

    @Test
    public void serviceIsAnsweredWithoutReachingSubscribers() throws Exception
    {
        Client a = connect();
        Client b = connect();
        Events svc = new Events();
        Events control = new Events();
        subscribe(a, "/svc", svc);
        subscribe(a, "/control", control);

        Events answered = new Events();
        ServiceArgs service = new ServiceArgs("/svc", "{\"q\":1}");
        service.setOnSuccess(answered);
        b.service(service);
        ServiceSuccessArgs success = answered.next();
        assertEquals("/svc", success.getChannel());
        assertEquals("{\"q\":1}", success.getDataJson());
        publish(b, "/control", "{}");
        control.<SubscribeReceiveArgs>next();
        // The service call is answered to the caller with the same channel and data, while a's
        // /svc subscription receives nothing; /control again marks when it is safe to check.
        svc.none(100);
    }

    @Test
    public void deliversOverTheWebSocketStreamAndReopensItAfterTheServerDropsIt() throws Exception
    {
        Events streamFailures = new Events();
        Client a = connect(server, clients, true, streamFailures);
        Client b = connect(server, clients, true, null);
        Events reconnected = new Events();
        a.addOnConnectSuccess(reconnected);
        b.addOnConnectSuccess(reconnected);
        Events received = new Events();
        subscribe(a, "/news", received);
        Events resubscribed = new Events();
        a.addOnSubscribeSuccess(resubscribed);
        publish(b, "/news", "[1,2]");
        SubscribeReceiveArgs receive = received.next();
        assertEquals("[1,2]", receive.getDataJson());
        assertEquals(ConnectionType.WebSocket, receive.getConnectionType());

        server.dropClients();
        streamFailures.<StreamFailureArgs>next();
        // Dropping the clients ends both a's and b's sessions, so two reconnects arrive on the
        // shared queue, each over WebSocket.
        for (int i = 0; i < 2; i++)
        {
            ConnectSuccessArgs success = reconnected.next();
            assertTrue(success.getIsReconnect());
            assertEquals(ConnectionType.WebSocket, success.getConnectionType());
        }
        assertTrue(resubscribed.<SubscribeSuccessArgs>next().getIsResubscribe());
        publish(b, "/news", "[3]");
        assertEquals("[3]", received.<SubscribeReceiveArgs>next().getDataJson());
    }

    @Test
    public void aWrongServerUrlFailsThroughTheFailureCallbacksWithBackoff() throws Exception
    {
        Client client = new Client("http://127.0.0.1:1/websync");
        final ArrayList<String> backoffs = new ArrayList<String>();
        final Events failures = new Events();
        Events completes = new Events();
        ConnectArgs args = new ConnectArgs();
        // Each call logs retryCount/retryAttempt and asks for 20 before the next try. The expected
        // log "0/0, 1/20" shows that the second call's attempt value equals the 20 returned by the
        // first call.
        args.setRetryBackoff(new SingleFunction<BackoffArgs, Integer>()
        {
            public Integer invoke(BackoffArgs backoff)
            {
                backoffs.add(backoff.getRetryCount() + "/" + backoff.getRetryAttempt());
                return 20;
            }
        });
        args.setOnFailure(new fm.SingleAction<ConnectFailureArgs>()
        {
            public void invoke(ConnectFailureArgs failure)
            {
                failures.invoke(failure);
                // Retry stays on while fewer than two backoffs are logged. Failure 1 sees 0 and
                // retries, logging 0/0. Failure 2 sees 1 and retries, logging 1/20. Failure 3 sees
                // 2 and stops. That gives three failures and three completes.
                failure.setRetry(backoffs.size() < 2);
            }
        });
        args.setOnComplete(completes);
        client.connect(args);
        for (int i = 0; i < 3; i++)
        {
            failures.<ConnectFailureArgs>next();
            completes.<ConnectCompleteArgs>next();
        }
        failures.none(200);
        assertEquals("[0/0, 1/20]", backoffs.toString());
        assertFalse(client.getIsConnected());
    }
}
