/*
 * Stand-in for the WebSync server the fm.websync client talks to (the real server product can't
 * be had). It speaks the client's Bayeux-style protocol: a POST of a JSON array of messages is
 * answered by a JSON array of replies, in request order, each echoing id, channel and ext.
 *   /meta/handshake    new client id and session id, the connection types, the server timeout
 *   /meta/connect      held until something is queued for the client (then only the deliveries
 *                      go back) or until the server timeout (then the bare connect reply)
 *   /meta/disconnect   forgets the client, as if it unsubscribed from everything
 *   /meta/bind, /meta/unbind          the client's records (others see the non-private ones)
 *   /meta/subscribe, /meta/unsubscribe  channels; with a "/fm/subscribers" + channel shadow the
 *                      reply's "fm.subscribers" lists the channel's other clients, and every
 *                      join or leave of a channel is posted on its shadow (subscribers, chat)
 *   /meta/notify       delivered to the client named in "fm.notify", with "fm.notifying"
 *   /service/<ch>      answered with the request's data, delivered to nobody
 *   /<ch>              published to every subscriber of the channel, with "fm.publishing"
 * A request from an unknown client fails with "401::unknown client" and the advice to handshake.
 * The stream can also run over a WebSocket on a second port: each text frame is a JSON array
 * of messages, a held connect is answered in a frame of its own. Both ports bind 127.0.0.1 only.
 *
 * Alone: java -cp <classes> websync.WebSyncServer [port] [webSocketPort] [serverTimeoutMs]
 * (defaults 0 = any free port, 25000); it prints the URLs to give the Client.
 */
package websync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fm.Guid;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;
import fm.Serializer;
import fm.websync.Advice;
import fm.websync.ConnectionType;
import fm.websync.Message;
import fm.websync.NotifyingClient;
import fm.websync.NullableReconnect;
import fm.websync.PublishingClient;
import fm.websync.Reconnect;
import fm.websync.Record;
import fm.websync.SubscribedClient;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebSyncServer
{
    private static final String shadowPrefix = "/fm/subscribers";

    /**
     * What the server knows of one connected client.
     */
    private static class State
    {
        final Guid clientId = Guid.newGuid();
        final Guid sessionId = Guid.newGuid();
        final LinkedHashMap<String, Record> records = new LinkedHashMap<String, Record>();
        final LinkedHashSet<String> channels = new LinkedHashSet<String>();
        final ArrayList<Message> queue = new ArrayList<Message>();
        int connects;
    }

    private final HashMap<Guid, State> clients = new HashMap<Guid, State>();
    private final int serverTimeout;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final WebSocketServer webSocket;
    private boolean stopped;

    /**
     * Starts both ports; 0 picks a free one.
     */
    public WebSyncServer(int port, int webSocketPort, int serverTimeout) throws Exception
    {
        this.serverTimeout = serverTimeout;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handleHttp);
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        webSocket = new WebSocketServer(new InetSocketAddress("127.0.0.1", webSocketPort))
        {
            public void onStart()
            {
                started.countDown();
            }

            public void onOpen(WebSocket connection, ClientHandshake handshake)
            {
            }

            public void onMessage(final WebSocket connection, final String text)
            {
                new Thread(() ->
                {
                    Message[] requests = Message.fromJsonMultiple(text);
                    String reply = requests == null ? "[]" : Message.toJsonMultiple(process(requests));
                    if (connection.isOpen())
                    {
                        connection.send(reply);
                    }
                }).start();
            }

            public void onClose(WebSocket connection, int code, String reason, boolean remote)
            {
            }

            public void onError(WebSocket connection, Exception ex)
            {
            }
        };
        webSocket.setReuseAddr(true);
        webSocket.start();
        started.await();
    }

    /**
     * The URL for requests (and for the long-poll stream).
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/websync";
    }

    /**
     * The URL for the WebSocket stream.
     */
    public String getWebSocketUrl()
    {
        return "ws://127.0.0.1:" + webSocket.getPort() + "/websync";
    }

    /**
     * Forgets every client and closes every WebSocket, as a server restart would; held connects
     * are answered as from unknown clients.
     */
    public void dropClients()
    {
        for (WebSocket connection : webSocket.getConnections())
        {
            connection.close();
        }
        synchronized (this)
        {
            clients.clear();
            notifyAll();
        }
    }

    public void stop() throws InterruptedException
    {
        synchronized (this)
        {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
        webSocket.stop();
    }

    private void handleHttp(HttpExchange exchange) throws java.io.IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody())
        {
            input.transferTo(body);
        }
        Message[] requests = Message.fromJsonMultiple(new String(body.toByteArray(), StandardCharsets.UTF_8));
        byte[] reply = (requests == null ? "[]" : Message.toJsonMultiple(process(requests))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(requests == null ? 400 : 200, reply.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(reply);
        }
    }

    /**
     * The replies to the messages of one request, in their order; a lone connect is held.
     */
    private Message[] process(Message[] requests)
    {
        if (requests.length == 1 && "/meta/connect".equals(requests[0].getBayeuxChannel()))
        {
            return connect(requests[0]);
        }
        ArrayList<Message> replies = new ArrayList<Message>();
        synchronized (this)
        {
            for (Message request : requests)
            {
                replies.add(handle(request));
            }
        }
        return replies.toArray(new Message[0]);
    }

    private Message handle(Message request)
    {
        Message reply = reply(request);
        String channel = request.getBayeuxChannel();
        if ("/meta/handshake".equals(channel))
        {
            State state = new State();
            clients.put(state.clientId, state);
            reply.setClientId(new NullableGuid(state.clientId));
            reply.setSessionId(new NullableGuid(state.sessionId));
            reply.setSupportedConnectionTypes(new ConnectionType[] { ConnectionType.WebSocket, ConnectionType.LongPolling });
            reply.setServerTimeout(new NullableInteger(serverTimeout));
            reply.setSuccessful(true);
            return reply;
        }
        State state = request.getClientId().getHasValue() ? clients.get(request.getClientId().getValue()) : null;
        if (state == null)
        {
            return unknownClient(reply);
        }
        if (channel == null)
        {
            return fail(reply, "400::channel missing");
        }
        switch (channel)
        {
            case "/meta/disconnect":
                unsubscribe(state, state.channels.toArray(new String[0]));
                clients.remove(state.clientId);
                notifyAll();
                break;
            case "/meta/bind":
            case "/meta/unbind":
                if (request.getRecords() == null)
                {
                    return fail(reply, "400::records missing");
                }
                for (Record record : request.getRecords())
                {
                    if (channel.equals("/meta/bind"))
                    {
                        state.records.put(record.getKey(), record);
                    }
                    else
                    {
                        state.records.remove(record.getKey());
                    }
                }
                reply.setRecords(request.getRecords());
                break;
            case "/meta/subscribe":
            case "/meta/unsubscribe":
                if (request.getChannels() == null)
                {
                    return fail(reply, "400::subscription missing");
                }
                reply.setChannels(request.getChannels());
                if (channel.equals("/meta/unsubscribe"))
                {
                    unsubscribe(state, request.getChannels());
                }
                else
                {
                    subscribe(state, request.getChannels(), reply);
                }
                break;
            case "/meta/notify":
                State target = clients.get(request.getNotifyClientId().getValue());
                if (target == null)
                {
                    return fail(reply, "404::notify target unknown");
                }
                Message notification = delivery(request, "/meta/notify");
                notification.setExtensionValueJson("fm.notifying", new NotifyingClient(new NullableGuid(state.clientId), publicRecords(state)).toJson(), false);
                queue(target, notification);
                break;
            default:
                if (channel.startsWith("/meta/"))
                {
                    return fail(reply, "400::unknown meta channel");
                }
                if (channel.startsWith("/service/"))
                {
                    reply.setDataJson(request.getDataJson());
                    break;
                }
                Message publication = delivery(request, channel);
                publication.setExtensionValueJson("fm.publishing", new PublishingClient(new NullableGuid(state.clientId), publicRecords(state)).toJson(), false);
                for (State subscriber : clients.values())
                {
                    if (subscriber.channels.contains(channel))
                    {
                        queue(subscriber, publication);
                    }
                }
        }
        reply.setSuccessful(true);
        return reply;
    }

    /**
     * Subscribes, then posts the join on the shadow of each user channel; the reply lists the
     * channel's other clients for each channel whose shadow was asked for too.
     */
    private void subscribe(State state, String[] channels, Message reply)
    {
        StringBuilder lists = new StringBuilder();
        for (String channel : channels)
        {
            if (!channel.startsWith(shadowPrefix) && Arrays.asList(channels).contains(shadowPrefix + channel))
            {
                ArrayList<SubscribedClient> others = new ArrayList<SubscribedClient>();
                for (State other : clients.values())
                {
                    if (other != state && other.channels.contains(channel))
                    {
                        others.add(subscribedClient(other));
                    }
                }
                lists.append(lists.length() == 0 ? "" : ",").append(Serializer.serializeString(channel)).append(':').append(SubscribedClient.toJsonMultiple(others.toArray(new SubscribedClient[0])));
            }
        }
        for (String channel : channels)
        {
            if (state.channels.add(channel) && !channel.startsWith(shadowPrefix))
            {
                postChange(state, channel, "subscribe");
            }
        }
        if (lists.length() > 0)
        {
            reply.setExtensionValueJson("fm.subscribers", "{" + lists + "}", false);
        }
    }

    private void unsubscribe(State state, String[] channels)
    {
        for (String channel : channels)
        {
            if (state.channels.remove(channel) && !channel.startsWith(shadowPrefix))
            {
                postChange(state, channel, "unsubscribe");
            }
        }
    }

    private void postChange(State state, String channel, String type)
    {
        Message change = new Message(shadowPrefix + channel);
        change.setDataJson("{\"client\":" + subscribedClient(state).toJson() + ",\"type\":" + Serializer.serializeString(type) + "}");
        change.setTimestamp(new NullableDate(new Date()));
        for (State other : clients.values())
        {
            if (other != state && other.channels.contains(shadowPrefix + channel))
            {
                queue(other, change);
            }
        }
    }

    /**
     * Holds the connect until something is queued, the client is dropped, a newer connect of the
     * same client arrives, or the server timeout passes.
     */
    private synchronized Message[] connect(Message request)
    {
        Message reply = reply(request);
        State state = request.getClientId().getHasValue() ? clients.get(request.getClientId().getValue()) : null;
        if (state == null)
        {
            return new Message[] { unknownClient(reply) };
        }
        int connect = ++state.connects;
        notifyAll();
        long end = System.currentTimeMillis() + serverTimeout;
        try
        {
            while (state.queue.isEmpty() && !stopped && connect == state.connects && clients.get(state.clientId) == state && System.currentTimeMillis() < end)
            {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (clients.get(state.clientId) != state)
        {
            return new Message[] { unknownClient(reply) };
        }
        if (connect != state.connects || state.queue.isEmpty())
        {
            reply.setSuccessful(true);
            return new Message[] { reply };
        }
        Message[] deliveries = state.queue.toArray(new Message[0]);
        state.queue.clear();
        return deliveries;
    }

    private void queue(State state, Message message)
    {
        state.queue.add(message);
        notifyAll();
    }

    private static Message reply(Message request)
    {
        Message reply = new Message(request.getBayeuxChannel());
        reply.setId(request.getId());
        reply.copyExtensions(request);
        reply.setTimestamp(new NullableDate(new Date()));
        return reply;
    }

    private static Message delivery(Message request, String channel)
    {
        Message delivery = new Message(channel);
        delivery.setDataJson(request.getDataJson());
        delivery.copyExtensions(request);
        delivery.setExtensionValueJson("fm.notify", null, false);
        delivery.setTimestamp(new NullableDate(new Date()));
        return delivery;
    }

    private static Message fail(Message reply, String error)
    {
        reply.setSuccessful(false);
        reply.setError(error);
        return reply;
    }

    private static Message unknownClient(Message reply)
    {
        Advice advice = new Advice();
        advice.setReconnect(new NullableReconnect(Reconnect.Handshake));
        reply.setAdvice(advice);
        return fail(reply, "401::unknown client");
    }

    private static HashMap<String, Record> publicRecords(State state)
    {
        HashMap<String, Record> records = new HashMap<String, Record>();
        for (Record record : state.records.values())
        {
            if (!record.getPrivate())
            {
                records.put(record.getKey(), record);
            }
        }
        return records;
    }

    private static SubscribedClient subscribedClient(State state)
    {
        return new SubscribedClient(state.clientId, publicRecords(state));
    }

    public static void main(String[] args) throws Exception
    {
        WebSyncServer server = new WebSyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 25000);
        System.out.println("WebSync stand-in: requests " + server.getUrl() + ", WebSocket stream " + server.getWebSocketUrl());
    }
}
