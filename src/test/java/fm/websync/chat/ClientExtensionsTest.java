/*
 * Tests the chat join and leave extensions with two long-polling clients on one server, reusing
 * ClientTest's connect, publish and stop. The join helper joins /chat under the key lobby, wires
 * the receive, user-join and user-leave callbacks to the caller's queues and blocks until the join
 * succeeds. Ann joins an empty channel, then Bob sees Ann among the users. Ann's queues see Bob
 * join, receive his message with his user id and see him leave.
 */
package fm.websync.chat;

import static org.junit.Assert.assertEquals;

import fm.websync.Client;
import fm.websync.ClientTest;
import fm.websync.Events;

import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import websync.WebSyncServer;

public class ClientExtensionsTest
{
    private WebSyncServer server;
    private ArrayList<Client> clients = new ArrayList<Client>();

    @After
    public void stop() throws Exception
    {
        ClientTest.stop(server, clients);
    }

    private static JoinSuccessArgs join(Client client, String userId, String nickname, Events received, Events joins, Events leaves) throws Exception
    {
        Events joined = new Events();
        JoinArgs args = new JoinArgs("/chat", "lobby");
        args.setUserId(userId);
        args.setUserNickname(nickname);
        args.setOnReceive(received);
        args.setOnUserJoin(joins);
        args.setOnUserLeave(leaves);
        args.setOnSuccess(joined);
        ClientExtensions.join(client, args);
        return joined.next();
    }

    @Test
    public void usersJoinSeeEachOtherExchangeMessagesAndLeave() throws Exception
    {
        // The server is created inside the test rather than in a @Before method; the @After stop
        // still shuts it down along with the clients.
        server = new WebSyncServer(0, 0, 1000);
        Client a = ClientTest.connect(server, clients, false, null);
        Client b = ClientTest.connect(server, clients, false, null);
        Events received = new Events();
        Events joins = new Events();
        Events leaves = new Events();
        assertEquals(0, join(a, "u1", "Ann", received, joins, leaves).getUsers().length);

        JoinSuccessArgs bJoined = join(b, "u2", "Bob", new Events(), new Events(), new Events());
        assertEquals("u2", bJoined.getUserId());
        assertEquals("Ann", bJoined.getUsers()[0].getUserNickname());
        assertEquals("Bob", joins.<UserJoinArgs>next().getJoinedUser().getUserNickname());

        ClientTest.publish(b, "/chat", "{\"text\":\"hi\"}");
        JoinReceiveArgs message = received.next();
        assertEquals("{\"text\":\"hi\"}", message.getDataJson());
        assertEquals("u2", message.getPublishingUser().getUserId());
        // getUserNickname on the receive args gives the receiving user's nickname, Ann, while
        // getPublishingUser names the sender, u2.
        assertEquals("Ann", message.getUserNickname());

        Events left = new Events();
        LeaveArgs leave = new LeaveArgs("/chat", "lobby");
        leave.setOnSuccess(left);
        ClientExtensions.leave(b, leave);
        assertEquals("/chat", left.<LeaveSuccessArgs>next().getChannel());
        assertEquals("Bob", leaves.<UserLeaveArgs>next().getLeftUser().getUserNickname());
    }
}
