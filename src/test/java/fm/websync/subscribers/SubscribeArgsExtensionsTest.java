/*
 * Tests the subscribers extensions, which add client-subscribe and client-unsubscribe callbacks to
 * a subscription and a map of present subscribers to its success args. Both clients subscribe to
 * /room through one helper: a, the first, finds nobody there, b finds a, and a's joins queue gets
 * b. When b unsubscribes, a's leaves queue gets b and its joins queue gets nothing more.
 */
package fm.websync.subscribers;

import static org.junit.Assert.assertEquals;

import fm.websync.Client;
import fm.websync.ClientTest;
import fm.websync.Events;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnsubscribeArgs;
import fm.websync.UnsubscribeSuccessArgs;

import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import websync.WebSyncServer;

public class SubscribeArgsExtensionsTest
{
    private WebSyncServer server;
    private ArrayList<Client> clients = new ArrayList<Client>();

    @After
    public void stop() throws Exception
    {
        ClientTest.stop(server, clients);
    }

    private static SubscribeSuccessArgs subscribe(Client client, Events joins, Events leaves) throws Exception
    {
        Events subscribed = new Events();
        SubscribeArgs args = new SubscribeArgs("/room");
        args.setOnReceive(new Events());
        args.setOnSuccess(subscribed);
        SubscribeArgsExtensions.setOnClientSubscribe(args, joins);
        SubscribeArgsExtensions.setOnClientUnsubscribe(args, leaves);
        client.subscribe(args);
        return subscribed.next();
    }

    @Test
    public void aSubscriberLearnsWhoIsThereAndWhoJoinsAndLeaves() throws Exception
    {
        server = new WebSyncServer(0, 0, 1000);
        Client a = ClientTest.connect(server, clients, false, null);
        Client b = ClientTest.connect(server, clients, false, null);
        Events joins = new Events();
        Events leaves = new Events();
        SubscribeSuccessArgs first = subscribe(a, joins, leaves);
        assertEquals("/room", first.getChannel());
        assertEquals(1, first.getChannels().length);
        // The map is keyed by channel, and when nobody else is subscribed the test expects an
        // empty array under /room rather than a missing key.
        assertEquals(0, SubscribeSuccessArgsExtensions.getSubscribedClients(first).get("/room").length);

        // b's own joins and leaves queues are never read; only a's are checked.
        SubscribedClient[] present = SubscribeSuccessArgsExtensions.getSubscribedClients(subscribe(b, new Events(), new Events())).get("/room");
        assertEquals(a.getClientId(), present[0].getClientId());
        ClientSubscribeArgs joined = joins.next();
        assertEquals("/room", joined.getChannel());
        assertEquals(b.getClientId(), joined.getSubscribedClient().getClientId());

        Events unsubscribed = new Events();
        UnsubscribeArgs unsubscribe = new UnsubscribeArgs("/room");
        unsubscribe.setOnSuccess(unsubscribed);
        b.unsubscribe(unsubscribe);
        assertEquals(1, unsubscribed.<UnsubscribeSuccessArgs>next().getChannels().length);
        assertEquals(b.getClientId(), leaves.<ClientUnsubscribeArgs>next().getUnsubscribedClient().getClientId());
        // The test checks that b's unsubscribe does not also show up as a join.
        joins.none(100);
    }
}
