/*
 * Implements chat join and leave on top of a websync Client. Join queues, in one batch, a bind of
 * two channel-specific records (user ID and nickname) and a subscribe. Leave queues an unsubscribe
 * and then an unbind. The original JoinArgs or LeaveArgs is attached to each underlying request,
 * so the handlers below can share state through its dynamic values. The first result of each pair
 * stores a JoinState or LeaveState there, and the second result reads and removes it to decide
 * between success and a combined failure. After a successful subscribe, a per-join cache maps user
 * ID to client ID to bound records. It is guarded by its own lock, and handleSubscriberChange uses
 * it to raise user-level events only for a user's first or last client.
 */
package fm.websync.chat;

import fm.AsyncException;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.NullableGuid;
import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.BaseFailureArgs;
import fm.websync.BaseOutputArgs;
import fm.websync.BindArgs;
import fm.websync.BindFailureArgs;
import fm.websync.BindSuccessArgs;
import fm.websync.Client;
import fm.websync.Record;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnbindArgs;
import fm.websync.UnbindFailureArgs;
import fm.websync.UnbindSuccessArgs;
import fm.websync.UnsubscribeArgs;
import fm.websync.UnsubscribeFailureArgs;
import fm.websync.UnsubscribeSuccessArgs;
import fm.websync.subscribers.ClientSubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/** 
 Extensions for Client.
*/
public abstract class ClientExtensions
{
    /**
     * Concatenated with the channel name to form the bound record key for the user ID. It is also
     * used on its own as the dynamic-value key on JoinArgs and LeaveArgs that holds the local
     * user's ID.
     */
    private static final String userIdPrefix = "fm.chat.userId";
    
    /**
     * Concatenated with the channel name to form the bound record key for the nickname. It is also
     * used on its own as the dynamic-value key on JoinArgs and LeaveArgs that holds the local
     * user's nickname.
     */
    private static final String userNicknamePrefix = "fm.chat.userNickname";
    
    // Maps from userId -> clientId -> boundRecords.
    private static final String userCacheKey = "fm.chat.userCache";
    
    /**
     * Dynamic-value key for the lock object that guards the user cache. onSubscribeSuccess creates
     * the lock and the cache together. Code that finds either one missing treats the cache as not
     * yet built.
     */
    private static final String userCacheLockKey = "fm.chat.userCacheLock";
    
    /**
     * Dynamic-value key for the JoinState. The bind handlers store it, and the subscribe handlers
     * read and remove it.
     */
    private static final String joinStateKey = "fm.chat.joinState";
    
    /**
     * Dynamic-value key for the LeaveState. The unsubscribe handlers store it, and the unbind
     * handlers read and remove it.
     */
    private static final String leaveStateKey = "fm.chat.leaveState";
    
    /**
     * Dynamic-value key under which join and leave attach the caller's JoinArgs or LeaveArgs to
     * every bind, subscribe, unsubscribe and unbind request. Each handler casts it back from
     * there.
     */
    private static final String argsKey = "fm.chat.args";
    
    /**
     * Returns the raw JSON value of the record under the key, or null when no record has that key.
     * This lets callers tell an absent record apart from a present one before deserializing.
     */
    private static String getRecordValue(HashMap<String, Record> records, String key)
    {
        // The containsKey check comes first, so a missing key returns null instead of looking up a
        // record that isn't there.
        if (!records.containsKey(key))
            return null;
        else
            return HashMapExtensions.<String, Record> getItem(records).get(key).getValueJson() ;
    }
    
    /**
     * Linear scan over the array that returns the JSON value of the first record whose key
     * matches. It returns null when nothing matches, including for an empty array.
     */
    private static String findRecordValue(Record[] records, String key)
    {
        String valueJson = null;
        int i = 0;
        Record record = null ;
        for (; i < records.length; i++)
        {
            record = records[i];
            String recordKey = record.getKey();
            // Null-safe equality: a null key matches only a record whose key is also null.
            // Otherwise String.equals is used, so the match is exact and case-sensitive.
            if (recordKey == null ? key == null : recordKey.equals(key))
            {
                // Stops at the first match, so if two records share a key, the earlier one wins.
                valueJson = record.getValueJson();
                break;
            }
        }
        return valueJson;
    }
    
    /**
     * Builds a ChatUser from the records bound for this channel only. The user ID and nickname
     * come out null when those records are absent, for example when a remote client never joined
     * through this code.
     */
    private static ChatUser createChatUser(NullableGuid clientId, HashMap<String, Record> boundRecords, String channel)
    {
        return new ChatUser(getUserId(boundRecords, channel), getUserNickname(boundRecords, channel), clientId, boundRecords);
    }
    
    
    private static String getUserId(HashMap<String, Record> boundRecords, String channel)
    {
        // Values are bound as serialized JSON strings, so they are deserialized back here. An
        // absent record yields null, not a deserialized empty value.
        String userIdJson = getRecordValue(boundRecords, getUserIdKey(channel));
        return userIdJson == null ? null : Serializer.deserializeString(userIdJson);
    }
    
    
    private static String getUserId(Record[] boundRecords, String channel)
    {
        // Same as the map overload, but for the record array carried by bind and unbind results.
        String userIdJson = findRecordValue(boundRecords, getUserIdKey(channel));
        return userIdJson == null ? null : Serializer.deserializeString(userIdJson);
    }
    
    
    /** 
     Gets the key used for storing the user's ID in a bound record's key.
    */
    public static String getUserIdKey(String channel)
    {
        // The prefix and channel are joined directly with no separator, so each channel gets its
        // own user-ID record. A client can therefore join several channels under different
        // identities.
        return StringExtensions.concat(userIdPrefix, channel);
    }
    
    
    private static String getUserNickname(HashMap<String, Record> boundRecords, String channel)
    {
        String userNicknameJson = getRecordValue(boundRecords, getUserNicknameKey(channel));
        return userNicknameJson == null ? null : Serializer.deserializeString(userNicknameJson);
    }
    
    
    private static String getUserNickname(Record[] boundRecords, String channel)
    {
        // Array overload used with the records returned by bind and unbind results. It yields null
        // when the nickname record is absent.
        String userNicknameJson = findRecordValue(boundRecords, getUserNicknameKey(channel));
        return userNicknameJson == null ? null : Serializer.deserializeString(userNicknameJson);
    }
    
    
    /** 
     Gets the key used for storing the user's nickname in a bound record's key.
    */
    public static String getUserNicknameKey(String channel)
    {
        // Built the same way as the user-ID key, so leave can unbind exactly the pair that join
        // bound for the same channel.
        return StringExtensions.concat(userNicknamePrefix, channel);
    }
    
    
    /**
     * Validates the args, then queues a bind and a subscribe between startBatch and endBatch and
     * returns the same client. Results come back through the callbacks set here, and any
     * exception, including the validation ones, is rethrown unchecked through sneakyThrow.
     */
    public static Client join(Client client, JoinArgs args)
    {
        try
        {
            // A null or empty channel is rejected, although the message only mentions null. The
            // same holds for the user ID and nickname checks below.
            if (StringExtensions.isNullOrEmpty(args.getChannel()))
                throw new Exception("channel cannot be null.");
            
            if (StringExtensions.isNullOrEmpty(args.getUserId()))
                throw new Exception("userId cannot be null.");
            
            if (StringExtensions.isNullOrEmpty(args.getUserNickname()))
                throw new Exception("userNickname cannot be null.");
            
            // The bind is queued before the subscribe inside this batch. The subscribe handlers
            // depend on the JoinState that a bind result leaves on the JoinArgs.
            client.startBatch();
            // Binds two records keyed by this channel. Each value is the JSON-serialized string,
            // which getUserId and getUserNickname deserialize again.
            BindArgs bindArgs = new BindArgs(new Record[] {new Record(getUserIdKey(args.getChannel()), Serializer.serializeString(args.getUserId())), new Record(getUserNicknameKey(args.getChannel()), Serializer.serializeString(args.getUserNickname()))});
            bindArgs.setRequestUrl(args.getRequestUrl());
            bindArgs.setRequestTimeout(args.getRequestTimeout());
            bindArgs.setSynchronous(args.getSynchronous());
            bindArgs.setOnSuccess(new BindSuccessCallback());
            bindArgs.setOnFailure(new BindFailureCallback());
            bindArgs.setDynamicProperties(args.getDynamicProperties());
            // Attaches the caller's JoinArgs to the request, so the bind handlers can store the
            // JoinState and user details on it.
            bindArgs.setDynamicValue(argsKey, args);
            bindArgs.copyExtensions(args);
            client.bind(bindArgs);
            // The subscription uses getChannels() and the tag. The client-subscribe and
            // client-unsubscribe hooks set below feed handleSubscriberChange so the user cache
            // stays current.
            SubscribeArgs subscribeArgs = new SubscribeArgs(args.getChannels(), args.getTag());
            subscribeArgs.setRequestUrl(args.getRequestUrl());
            subscribeArgs.setRequestTimeout(args.getRequestTimeout());
            subscribeArgs.setSynchronous(args.getSynchronous());
            subscribeArgs.setOnSuccess(new SubscribeSuccessCallback());
            subscribeArgs.setOnFailure(new SubscribeFailureCallback());
            subscribeArgs.setOnReceive(new SubscribeReceiveCallback());
            subscribeArgs.setDynamicProperties(args.getDynamicProperties());
            SubscribeArgsExtensions.setOnClientSubscribe(subscribeArgs, new ClientSubscribeCallback());
            SubscribeArgsExtensions.setOnClientUnsubscribe(subscribeArgs, new ClientUnsubscribeCallback());
            subscribeArgs.setDynamicValue(argsKey, args);
            subscribeArgs.copyExtensions(args);
            client.subscribe(subscribeArgs);
            // Stores the requested ID and nickname right away, so the receive and notify code can
            // read them before any bind result. onBindSuccess later replaces them with the values
            // read back from the bound records.
            args.setDynamicValue(userIdPrefix, args.getUserId());
            args.setDynamicValue(userNicknamePrefix, args.getUserNickname());
            client.endBatch();
            return client;
        }
        catch (Throwable thrown)
        {
            // Rethrows without wrapping, so the caller sees the original exception type even when
            // it is checked.
            throw sneakyThrow(thrown);
        }
    }
    
    
    /**
     * Queues an unsubscribe and then an unbind of the two channel records in one batch, and
     * returns the same client. Only the channel is validated, because the unbind names the records
     * by key alone.
     */
    public static Client leave(Client client, LeaveArgs args)
    {
        try
        {
            if (StringExtensions.isNullOrEmpty(args.getChannel()))
                throw new Exception("channel cannot be null.");
            
            client.startBatch();
            // Unsubscribes from getChannels() with the tag. Its result creates the LeaveState that
            // the unbind handlers read later.
            UnsubscribeArgs unsubscribeArgs = new UnsubscribeArgs(args.getChannels(), args.getTag());
            unsubscribeArgs.setRequestUrl(args.getRequestUrl());
            unsubscribeArgs.setRequestTimeout(args.getRequestTimeout());
            unsubscribeArgs.setSynchronous(args.getSynchronous());
            unsubscribeArgs.setOnSuccess(new UnsubscribeSuccessCallback());
            unsubscribeArgs.setOnFailure(new UnsubscribeFailureCallback());
            unsubscribeArgs.setDynamicProperties(args.getDynamicProperties());
            unsubscribeArgs.setDynamicValue(argsKey, args);
            unsubscribeArgs.copyExtensions(args);
            client.unsubscribe(unsubscribeArgs);
            // These records carry keys only. The unbind result returns the records, from which
            // onUnbindSuccess reads the user ID and nickname that were bound.
            UnbindArgs unbindArgs = new UnbindArgs(new Record[] {new Record(getUserIdKey(args.getChannel())), new Record(getUserNicknameKey(args.getChannel()))});
            unbindArgs.setRequestUrl(args.getRequestUrl());
            unbindArgs.setRequestTimeout(args.getRequestTimeout());
            unbindArgs.setSynchronous(args.getSynchronous());
            unbindArgs.setOnSuccess(new UnbindSuccessCallback());
            unbindArgs.setOnFailure(new UnbindFailureCallback());
            unbindArgs.setDynamicProperties(args.getDynamicProperties());
            unbindArgs.setDynamicValue(argsKey, args);
            unbindArgs.copyExtensions(args);
            // The unbind is queued after the unsubscribe in the same batch, matching the order the
            // handlers expect.
            client.unbind(unbindArgs);
            client.endBatch();
            return client;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    
    //#region Callbacks
    static void onBindFailure(BindFailureArgs args)
    {
        // Each bind result, whether success or failure, replaces the JoinState with a fresh one. A
        // retried join therefore starts clean, and the subscribe handler later finds the bind
        // failure here.
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        JoinState state = new JoinState();
        joinArgs.setDynamicValue(joinStateKey, state);
        state.record(args);
    }
    
    
    /**
     * Handles a successful bind. It records the success in a new JoinState and refreshes the local
     * user's ID and nickname from the records the server returned.
     */
    static void onBindSuccess(BindSuccessArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        JoinState state = new JoinState();
        joinArgs.setDynamicValue(joinStateKey, state);
        state.record(args);
        // The values come from the bind result rather than the request. A result without the
        // expected records sets them to null.
        joinArgs.setDynamicValue(userIdPrefix, getUserId(args.getRecords(), joinArgs.getChannel()));
        joinArgs.setDynamicValue(userNicknamePrefix, getUserNickname(args.getRecords(), joinArgs.getChannel()));
    }
    
    
    /**
     * Forwards a remote client's subscription to handleSubscriberChange with events enabled. It is
     * ignored until onSubscribeSuccess has built the cache.
     */
    static void onClientSubscribe(ClientSubscribeArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        handleSubscriberChange(fm.websync.subscribers.SubscriberChangeType.Subscribe, args.getSubscribedClient(), args.getChannel(), joinArgs, args, true);
    }
    
    
    /**
     * Forwards a remote client's unsubscription to handleSubscriberChange with events enabled, so
     * client-leave and user-leave events can fire.
     */
    static void onClientUnsubscribe(ClientUnsubscribeArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        handleSubscriberChange(fm.websync.subscribers.SubscriberChangeType.Unsubscribe, args.getUnsubscribedClient(), args.getChannel(), joinArgs, args, true);
    }
    
    
    /**
     * Wraps a received publication in JoinReceiveArgs and passes it to the join's onReceive
     * handler. It attaches the sender as a ChatUser, together with the local user's ID and
     * nickname.
     */
    static void onSubscribeReceive(SubscribeReceiveArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        ChatUser chatUser = null;
        // The sender's identity comes from the records the publishing client bound for the joined
        // channel. A publisher that never joined yields a ChatUser with a null user ID.
        chatUser = createChatUser(args.getPublishingClient().getClientId(), args.getPublishingClient().getBoundRecords(), joinArgs.getChannel());
        // The cache is consulted only for a publisher that has a client ID and a user ID. Before
        // the first subscribe success, the cache and lock are absent, so the ChatUser is passed on
        // without client records.
        if (args.getPublishingClient().getClientId().getHasValue())
        {
            if (chatUser.getUserId() != null)
            {
                // Set the local cache to the user on the receive args.
                HashMap<String, HashMap<String, HashMap<String, Record>>> clientCache = (HashMap<String, HashMap<String, HashMap<String, Record>>>)joinArgs.getDynamicValue(userCacheKey);
                Object clientCacheLock = joinArgs.getDynamicValue(userCacheLockKey);
                if (clientCache != null && clientCacheLock != null)
                {
                    // Reads under the same lock that handleSubscriberChange uses to write, so the
                    // map is never read while it is being changed.
                    synchronized (clientCacheLock)
                    {
                        Holder<HashMap<String, HashMap<String, Record>>> userCache = new Holder<HashMap<String, HashMap<String, Record>>>(null);
                        boolean tempVar = HashMapExtensions.tryGetValue(clientCache, chatUser.getUserId(), userCache);
                        HashMap<String, HashMap<String, Record>> clientIds = tempVar ? userCache.getValue() : null;
                        if (clientIds != null)
                            chatUser.setClientRecords(clientIds);
                    }
                }
            }
        }
        
        JoinReceiveArgs newArgs = new JoinReceiveArgs(args.getChannel(), args.getDataJson(), args.getDataBytes(), args.getConnectionType(), args.getReconnectAfter());
        newArgs.user = chatUser;
        // The userId and userNickname fields describe the local user, not the sender; the sender
        // is in the user field.
        newArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
        newArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
        newArgs.setClient(args.getClient());
        newArgs.setTimestamp(args.getTimestamp());
        newArgs.setDynamicProperties(joinArgs.getDynamicProperties());
        newArgs.copyExtensions(args);
        // The onReceive handler is called without a null check or try/catch. It must be set on the
        // JoinArgs, and anything it throws propagates out of this handler.
        joinArgs.getOnReceive().invoke(newArgs);
    }
    
    
    static void onSubscribeFailure(SubscribeFailureArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        // Reads the JoinState that a bind handler stored and removes it, so a later result cannot
        // pick up a stale state. This relies on the bind result arriving before the subscribe
        // result.
        JoinState joinState = (JoinState)joinArgs.getDynamicValue(joinStateKey);
        joinArgs.unsetDynamicValue(joinStateKey);
        joinState.record(args);
        // Picks the message by the bind outcome. When both requests failed, both exception
        // messages appear, for example "bind failed [a] and subscribe failed [b]".
        if (joinState.isBindSucceeded())
            notifyJoinFailure(joinArgs, args, args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (bind succeeded, but subscribe failed [{0}]).", args.getException().getMessage())));
        else
            notifyJoinFailure(joinArgs, args, args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (bind failed [{0}] and subscribe failed [{1}]).", joinState.getBindFailure().getException().getMessage(), args.getException().getMessage())));
    }
    
    
    /**
     * Completes a join after a successful subscribe. It checks the bind outcome, builds a fresh
     * user cache from the channel's current subscribers and reports success with one ChatUser per
     * remote user ID.
     */
    static void onSubscribeSuccess(SubscribeSuccessArgs args)
    {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        JoinState joinState = (JoinState)joinArgs.getDynamicValue(joinStateKey);
        joinArgs.unsetDynamicValue(joinStateKey);
        joinState.record(args);
        // A new cache and lock are created on every successful subscribe, including resubscribes.
        // Entries from an earlier subscription are dropped and rebuilt from the subscriber list
        // below.
        joinArgs.setDynamicValue(userCacheKey, new HashMap<String, HashMap<String, HashMap<String, Record>>>());
        joinArgs.setDynamicValue(userCacheLockKey, new Object());
        // If the bind failed, the join fails even though the subscribe worked. The bind failure
        // args supply the client, the timestamp and the retry default.
        if (!joinState.isBindSucceeded())
        {
            notifyJoinFailure(joinArgs, joinState.getBindFailure(), args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (subscribe succeeded, but bind failed [{0}]).", joinState.getBindFailure().getException().getMessage())));
            return ;
        }
        
        // Looks up the subscriber list for getChannel() in the per-channel subscriber map carried
        // by the success args.
        SubscribedClient[] subscribers = HashMapExtensions.<String, SubscribedClient[]> getItem(SubscribeSuccessArgsExtensions.getSubscribedClients(args)).get(args.getChannel());
        HashMap<String, ChatUser> users = new HashMap<String, ChatUser>();
        for (SubscribedClient subscriber : subscribers)
        {
            // Events are disabled here, so the initial population raises no user or client join
            // events. Subscribers without a user ID, and those with the local user's ID, come back
            // null and are skipped.
            ChatUser user = handleSubscriberChange(fm.websync.subscribers.SubscriberChangeType.Subscribe, subscriber, args.getChannel(), joinArgs, args, false);
            if (user != null)
            {
                HashMap<String, ChatUser> tempVar = users;
                // Keyed by user ID, so a user with several connected clients appears once in the
                // result. For example, clients A and B of user "u1" give two puts under "u1" and
                // one entry.
                HashMapExtensions.<String, ChatUser> getItem(tempVar).put(user.getUserId(), user);
            }
        }
        
        ArrayList<ChatUser> newUsers = new ArrayList<ChatUser>();
        // Copies the deduplicated users into a list, which notifyJoinSuccess turns into the array
        // on the success args.
        for (ChatUser user : (Collection<ChatUser>) HashMapExtensions.getValues(users))
        {
            newUsers.add(user);
        }
        notifyJoinSuccess(joinArgs, args, newUsers);
    }
    
    
    static void onUnbindFailure(UnbindFailureArgs args)
    {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        // Reads and removes the LeaveState that an unsubscribe handler stored. This relies on the
        // unsubscribe result arriving before the unbind result.
        LeaveState leaveState = (LeaveState)leaveArgs.getDynamicValue(leaveStateKey);
        leaveArgs.unsetDynamicValue(leaveStateKey);
        leaveState.record(args);
        // The channels reported come from whichever unsubscribe result was recorded. The message
        // includes the unsubscribe error only when both requests failed.
        if (leaveState.isUnsubscribeSucceeded())
            notifyLeaveFailure(leaveArgs, args, leaveState.getUnsubscribeSuccess().getChannels(), new Exception(StringExtensions.format("Leave failed (unsubscribe succeeded, but unbind failed [{0}]).", args.getException().getMessage())));
        else
            notifyLeaveFailure(leaveArgs, args, leaveState.getUnsubscribeFailure().getChannels(), new Exception(StringExtensions.format("Leave failed (unsubscribe failed [{0}] and unbind failed [{1}]).", leaveState.getUnsubscribeFailure().getException().getMessage(), args.getException().getMessage())));
    }
    
    
    /**
     * Completes a leave after a successful unbind. It refreshes the user details from the unbound
     * records, then reports success only if the earlier unsubscribe also succeeded.
     */
    static void onUnbindSuccess(UnbindSuccessArgs args)
    {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        LeaveState leaveState = (LeaveState)leaveArgs.getDynamicValue(leaveStateKey);
        leaveArgs.unsetDynamicValue(leaveStateKey);
        leaveState.record(args);
        // The ID and nickname are read from the records in the unbind result. They are null when
        // those records were not part of the result.
        leaveArgs.setDynamicValue(userIdPrefix, getUserId(args.getRecords(), leaveArgs.getChannel()));
        leaveArgs.setDynamicValue(userNicknamePrefix, getUserNickname(args.getRecords(), leaveArgs.getChannel()));
        // Unbind succeeded but unsubscribe failed. The unsubscribe failure args supply the client,
        // the retry default and the channels.
        if (!leaveState.isUnsubscribeSucceeded())
            notifyLeaveFailure(leaveArgs, leaveState.getUnsubscribeFailure(), leaveState.getUnsubscribeFailure().getChannels(), new Exception(StringExtensions.format("Leave failed (unbind succeeded, but unsubscribe failed [{0}]).", leaveState.getUnsubscribeFailure().getException().getMessage())));
        else
            notifyLeaveSuccess(leaveArgs, leaveState.getUnsubscribeSuccess());
    }
    
    
    static void onUnsubscribeFailure(UnsubscribeFailureArgs args)
    {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        // Starts a fresh LeaveState for this attempt and records the unsubscribe failure in it.
        // The unbind handler decides the overall result.
        LeaveState state = new LeaveState();
        leaveArgs.setDynamicValue(leaveStateKey, state);
        state.record(args);
    }
    
    
    static void onUnsubscribeSuccess(UnsubscribeSuccessArgs args)
    {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        // Starts a fresh LeaveState and records the unsubscribe success, which notifyLeaveSuccess
        // later uses for the channels and client.
        LeaveState state = new LeaveState();
        leaveArgs.setDynamicValue(leaveStateKey, state);
        state.record(args);
    }
    
    
    /**
     * Applies one remote client's subscribe or unsubscribe to the user cache and returns the
     * resulting ChatUser. It returns null when the change is ignored. The first client of a user
     * raises a user join, and removing the last one raises a user leave. Client-level events fire
     * for each change, and all events fire only when raiseEvents is true.
     */
    private static ChatUser handleSubscriberChange(fm.websync.subscribers.SubscriberChangeType subscriberChange, SubscribedClient subscribedClient, String channel, JoinArgs joinArgs, BaseOutputArgs outputArgs, boolean raiseEvents)
    {
        HashMap<String, HashMap<String, HashMap<String, Record>>> clientCache = (HashMap<String, HashMap<String, HashMap<String, Record>>>)joinArgs.getDynamicValue(userCacheKey);
        Object clientCacheLock = joinArgs.getDynamicValue(userCacheLockKey);
        // Before the first successful subscribe, the cache and lock are absent, so changes are
        // ignored and nothing is tracked.
        if (clientCache == null || clientCacheLock == null)
            return null;
        
        // Builds the ChatUser from the remote client's records for the joined channel, not for the
        // notification's channel argument.
        ChatUser chatUser = createChatUser(new NullableGuid(subscribedClient.getClientId()), subscribedClient.getBoundRecords(), joinArgs.getChannel());
        // A client with no bound user ID cannot be grouped into a user. It is logged and ignored,
        // and no events fire.
        if (chatUser.getUserId() == null)
        {
            if (subscriberChange == fm.websync.subscribers.SubscriberChangeType.Subscribe)
                Log.warn("A remote client subscribed but a user ID was not bound. Is the remote client using the Chat extension, or did they leave multiple times?");
            else
                Log.warn("A remote client unsubscribed but a user ID was not bound. Is the remote client using the Chat extension, or did they leave multiple times?");
            return null;
        }
        
        String strUserId = chatUser.getUserId();
        // Changes from the local user's own ID are ignored. This includes other clients logged in
        // under the same ID, which are never added to the cache.
        if (strUserId == null ? strUserId == (String)joinArgs.getDynamicValue(userIdPrefix) : strUserId.equals((String)joinArgs.getDynamicValue(userIdPrefix)))
            return null;
        
        if (subscriberChange == fm.websync.subscribers.SubscriberChangeType.Subscribe)
        {
            boolean isFirstJoin = false;
            
            /* lock (clientCacheLock) */
            {
                synchronized (clientCacheLock)
                {
                    Holder<HashMap<String, HashMap<String, Record>>> userCache = new Holder<HashMap<String, HashMap<String, Record>>>(null);
                    boolean tempVar = HashMapExtensions.tryGetValue(clientCache, chatUser.getUserId(), userCache);
                    HashMap<String, HashMap<String, Record>> clientIds = tempVar ? userCache.getValue() : null;
                    // A user with no entry yet gets a new client map, which is stored in the cache
                    // below only if this is its first client.
                    if (clientIds == null)
                        clientIds = new HashMap<String, HashMap<String, Record>>();
                    // Keyed by the client ID string, so a repeated subscribe from the same client
                    // overwrites its records instead of adding an entry.
                    HashMapExtensions.<String, HashMap<String, Record>> getItem(clientIds).put(subscribedClient.getClientId().toString(), subscribedClient.getBoundRecords());
                    // Counted after the put: a user's first client gives 1 and counts as a first
                    // join, while a second client gives 2 and does not.
                    isFirstJoin = HashMapExtensions.getCount(clientIds) == 1;
                    chatUser.setClientRecords(clientIds);
                    
                    // Only the first join stores the map in the cache. Later joins change the map
                    // that is already stored there.
                    if (isFirstJoin)
                        HashMapExtensions.<String, HashMap<String, HashMap<String, Record>>> getItem(clientCache).put(chatUser.getUserId(), clientIds);
                }
            }
            
            // The user join event is raised outside the lock and before the client join event, so
            // handlers run without holding the cache lock.
            if (isFirstJoin)
            {
                SingleAction<UserJoinArgs> onUserJoin = joinArgs.getOnUserJoin();
                if (raiseEvents && onUserJoin != null)
                {
                    UserJoinArgs args = new UserJoinArgs(channel, subscribedClient);
                    args.user = chatUser;
                    args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    args.setClient(outputArgs.getClient());
                    args.setTimestamp(outputArgs.getTimestamp());
                    args.setDynamicProperties(outputArgs.getDynamicProperties());
                    args.copyExtensions(outputArgs);
                    onUserJoin.invoke(args);
                }
            }
            
            // Raised for every client subscribe that passed the checks above, whether or not it
            // was the user's first client.
            SingleAction<UserClientJoinArgs> onUserClientJoin = joinArgs.getOnUserClientJoin();
            if (raiseEvents && onUserClientJoin != null)
            {
                UserClientJoinArgs args = new UserClientJoinArgs(channel, subscribedClient);
                args.user = chatUser;
                args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                args.setClient(outputArgs.getClient());
                args.setTimestamp(outputArgs.getTimestamp());
                args.setDynamicProperties(outputArgs.getDynamicProperties());
                args.copyExtensions(outputArgs);
                onUserClientJoin.invoke(args);
            }
        }
        else
        {
            boolean isLastLeave = false;
            
            /* lock (clientCacheLock) */
            {
                synchronized (clientCacheLock)
                {
                    Holder<HashMap<String, HashMap<String, Record>>> userCache = new Holder<HashMap<String, HashMap<String, Record>>>(null);
                    boolean tempVar2 = HashMapExtensions.tryGetValue(clientCache, chatUser.getUserId(), userCache);
                    HashMap<String, HashMap<String, Record>> clientIds = tempVar2 ? userCache.getValue() : null;
                    // An unsubscribe for a user not in the cache is logged and ignored, and no
                    // leave events are raised.
                    if (clientIds == null)
                    {
                        Log.debug("Unsubscribe notification received, but no user associated with the client ID was found.");
                        return null;
                    }
                    
                    // The records are attached before the departing client is removed from the
                    // map.
                    chatUser.setClientRecords(clientIds);
                    
                    HashMapExtensions.remove(clientIds, subscribedClient.getClientId().toString());
                    // Counted after the removal: when the last client goes, the user's entry is
                    // also removed from the cache.
                    isLastLeave = HashMapExtensions.getCount(clientIds) == 0;
                    if (isLastLeave)
                        HashMapExtensions.remove(clientCache, chatUser.getUserId());
                }
            }
            
            // On leave, the client event comes before the user event, the reverse of the order
            // used on join.
            SingleAction<UserClientLeaveArgs> onUserClientLeave = joinArgs.getOnUserClientLeave();
            if (raiseEvents && onUserClientLeave != null)
            {
                UserClientLeaveArgs args = new UserClientLeaveArgs(channel, subscribedClient);
                args.user = chatUser;
                args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                args.setClient(outputArgs.getClient());
                args.setTimestamp(outputArgs.getTimestamp());
                args.setDynamicProperties(outputArgs.getDynamicProperties());
                args.copyExtensions(outputArgs);
                onUserClientLeave.invoke(args);
            }
            
            if (isLastLeave)
            {
                SingleAction<UserLeaveArgs> onUserLeave = joinArgs.getOnUserLeave();
                if (raiseEvents && onUserLeave != null)
                {
                    UserLeaveArgs args = new UserLeaveArgs(channel, subscribedClient);
                    args.user = chatUser;
                    args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    args.setClient(outputArgs.getClient());
                    args.setTimestamp(outputArgs.getTimestamp());
                    args.setDynamicProperties(outputArgs.getDynamicProperties());
                    args.copyExtensions(outputArgs);
                    onUserLeave.invoke(args);
                }
            }
        }
        
        return chatUser;
    }
    
    
    /**
     * Reports a failed join to onFailure and then onComplete, catching anything either handler
     * throws. It calls join again afterwards if retry ended up true.
     */
    private static void notifyJoinFailure(JoinArgs joinArgs, BaseFailureArgs failureArgs, boolean isResubscribe, String[] channels, Exception exception)
    {
        boolean retry = false;
        SingleAction<JoinFailureArgs> onFailure = joinArgs.getOnFailure();
        if (onFailure != null)
        {
            JoinFailureArgs args = new JoinFailureArgs();
            args.channels = channels;
            args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
            args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
            args.isResubscribe = isResubscribe;
            // Starts from the underlying request's retry flag. The onFailure handler can change
            // it, and the value is read back after the handler runs.
            args.setRetry(failureArgs.getRetry());
            args.setClient(failureArgs.getClient());
            args.setException(exception);
            args.setTimestamp(failureArgs.getTimestamp());
            args.setDynamicProperties(joinArgs.getDynamicProperties());
            args.copyExtensions(failureArgs);
            {
                try
                {
                    onFailure.invoke(args);
                }
                catch (Exception ex)
                {
                    // Handler exceptions go to the client's unhandled-exception hook first. If the
                    // hook returns false, the exception is thrown asynchronously, so onComplete
                    // still runs.
                    if (!failureArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Join -> OnFailure");
                }
            }
            retry = args.getRetry();
        }
        
        SingleAction<JoinCompleteArgs> onComplete = joinArgs.getOnComplete();
        if (onComplete != null)
        {
            JoinCompleteArgs args = new JoinCompleteArgs();
            args.isResubscribe = isResubscribe;
            args.setClient(failureArgs.getClient());
            args.setTimestamp(failureArgs.getTimestamp());
            args.setDynamicProperties(joinArgs.getDynamicProperties());
            args.copyExtensions(failureArgs);
            {
                try
                {
                    onComplete.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!failureArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
                }
            }
        }
        
        // The retry happens only after onComplete has run. It marks the args as a retry and calls
        // join again, which starts a new batch and a new bind and subscribe.
        if (retry)
        {
            joinArgs.setIsRetry(true);
            join(failureArgs.getClient(), joinArgs);
        }
    }
    
    
    /**
     * Reports a successful join to onSuccess and then onComplete, with the same exception handling
     * as the failure path. There is no retry here.
     */
    private static void notifyJoinSuccess(JoinArgs joinArgs, SubscribeSuccessArgs successArgs, ArrayList<ChatUser> users)
    {
        SingleAction<JoinSuccessArgs> onSuccess = joinArgs.getOnSuccess();
        if (onSuccess != null)
        {
            JoinSuccessArgs args = new JoinSuccessArgs();
            args.channels = successArgs.getChannels();
            args.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
            args.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
            // Copies the list into an array, which is empty when no remote users with IDs were
            // subscribed.
            args.users = users.toArray(new ChatUser[0]);
            args.isResubscribe = successArgs.getIsResubscribe();
            args.setClient(successArgs.getClient());
            args.setTimestamp(successArgs.getTimestamp());
            args.setDynamicProperties(joinArgs.getDynamicProperties());
            args.copyExtensions(successArgs);
            {
                try
                {
                    onSuccess.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!successArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Join -> OnSuccess");
                }
            }
        }
        
        SingleAction<JoinCompleteArgs> onComplete = joinArgs.getOnComplete();
        if (onComplete != null)
        {
            JoinCompleteArgs args = new JoinCompleteArgs();
            args.isResubscribe = successArgs.getIsResubscribe();
            args.setClient(successArgs.getClient());
            args.setTimestamp(successArgs.getTimestamp());
            args.setDynamicProperties(joinArgs.getDynamicProperties());
            args.copyExtensions(successArgs);
            {
                try
                {
                    onComplete.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!successArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
                }
            }
        }
    }
    
    
    /**
     * Reports a failed leave to onFailure and then onComplete. It calls leave again afterwards if
     * the handler left retry set to true.
     */
    private static void notifyLeaveFailure(LeaveArgs leaveArgs, BaseFailureArgs failureArgs, String[] channels, Exception exception)
    {
        boolean retry = false;
        SingleAction<LeaveFailureArgs> onFailure = leaveArgs.getOnFailure();
        if (onFailure != null)
        {
            LeaveFailureArgs args = new LeaveFailureArgs();
            args.channels = channels;
            // Reads the stored values through Global.tryCast instead of a plain cast.
            args.userId = (String) Global.tryCast(leaveArgs.getDynamicValue(userIdPrefix), String.class);
            args.userNickname = (String) Global.tryCast(leaveArgs.getDynamicValue(userNicknamePrefix), String.class);
            args.setRetry(failureArgs.getRetry());
            args.setClient(failureArgs.getClient());
            args.setException(exception);
            args.setTimestamp(failureArgs.getTimestamp());
            args.setDynamicProperties(leaveArgs.getDynamicProperties());
            args.copyExtensions(failureArgs);
            {
                try
                {
                    onFailure.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!failureArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Leave -> OnFailure");
                }
            }
            // The retry decision is read back after the handler, so the handler can turn a retry
            // on or off.
            retry = args.getRetry();
        }
        
        SingleAction<LeaveCompleteArgs> onComplete = leaveArgs.getOnComplete();
        if (onComplete != null)
        {
            LeaveCompleteArgs args = new LeaveCompleteArgs();
            args.setClient(failureArgs.getClient());
            args.setTimestamp(failureArgs.getTimestamp());
            args.setDynamicProperties(leaveArgs.getDynamicProperties());
            args.copyExtensions(failureArgs);
            {
                try
                {
                    onComplete.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!failureArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
                }
            }
        }
        
        // After onComplete, a retry marks the args and calls leave again, which sends a new
        // unsubscribe and unbind.
        if (retry)
        {
            leaveArgs.setIsRetry(true);
            leave(failureArgs.getClient(), leaveArgs);
        }
    }
    
    
    /**
     * Reports a successful leave to onSuccess and then onComplete. The channels come from the
     * unsubscribe result and the user details from the unbind result.
     */
    private static void notifyLeaveSuccess(LeaveArgs leaveArgs, UnsubscribeSuccessArgs successArgs)
    {
        SingleAction<LeaveSuccessArgs> onSuccess = leaveArgs.getOnSuccess();
        if (onSuccess != null)
        {
            LeaveSuccessArgs args = new LeaveSuccessArgs();
            args.channels = successArgs.getChannels();
            args.userId = (String)leaveArgs.getDynamicValue(userIdPrefix);
            args.userNickname = (String)leaveArgs.getDynamicValue(userNicknamePrefix);
            args.setClient(successArgs.getClient());
            args.setTimestamp(successArgs.getTimestamp());
            args.setDynamicProperties(leaveArgs.getDynamicProperties());
            args.copyExtensions(successArgs);
            {
                try
                {
                    onSuccess.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!successArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Leave -> OnSuccess");
                }
            }
        }
        
        SingleAction<LeaveCompleteArgs> onComplete = leaveArgs.getOnComplete();
        if (onComplete != null)
        {
            LeaveCompleteArgs args = new LeaveCompleteArgs();
            args.setClient(successArgs.getClient());
            args.setTimestamp(successArgs.getTimestamp());
            args.setDynamicProperties(leaveArgs.getDynamicProperties());
            args.copyExtensions(successArgs);
            {
                try
                {
                    onComplete.invoke(args);
                }
                catch (Exception ex)
                {
                    if (!successArgs.getClient().raiseUnhandledException(ex))
                        AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
                }
            }
        }
    }
    //#endregion
    
    
    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked, and T's erasure is Throwable, so this rethrows any throwable
        // without a ClassCastException. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler sees the method end.
        throw (T) thrown;
    }
}
