/*
 * Adds notifications about other clients subscribing and unsubscribing by hooking the Client's
 * static subscribe and unsubscribe events. When a SubscribeArgs carries onClientSubscribe or
 * onClientUnsubscribe callbacks, the request handler adds a "/fm/subscribers" mirror of each
 * channel. The response handler strips the mirrors back out. The end handler stores the callbacks
 * and dynamic properties on the Client under keys built from each mirror channel, and installs a
 * receive handler that passes incoming changes to dispatchReceive. Unsubscribe always adds
 * mirrors, and on response clears the stored values and receive handlers. The hooks exist only
 * once this class has been initialized, for example by calling one of its public methods.
 */
package fm.websync.subscribers;

import fm.AsyncException;
import fm.DoubleAction;
import fm.Global;
import fm.Guid;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.Client;
import fm.websync.ClientSubscribeEndArgs;
import fm.websync.ClientSubscribeRequestArgs;
import fm.websync.ClientSubscribeResponseArgs;
import fm.websync.ClientUnsubscribeRequestArgs;
import fm.websync.ClientUnsubscribeResponseArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.UnsubscribeArgs;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SubscribeArgsExtensions
{
	/**
	 * Fixed keys used on SubscribeArgs; the per-channel keys stored on the Client append the
	 * channel to the same text.
	 */
	private static String onClientSubscribeKey = "fm.subscribers.onClientSubscribe";
	
	private static String onClientUnsubscribeKey = "fm.subscribers.onClientUnsubscribe";
	
    /**
     * Parses the change from the message body and drops it when it concerns this same client.
     * Otherwise it looks up the callback and dynamic properties stored under the mirror channel
     * and invokes the callback with the original channel name. For example, "/fm/subscribers/room"
     * loses its first 15 characters, the length of "/fm/subscribers", giving "/room".
     */
    private static void /* void */ dispatchReceive(SubscribeReceiveArgs args)
	{
		SubscriberChange change = SubscriberJson.parseChange(args.getDataJson());

		Guid clientId = change.getClient().getClientId();
		
		// When the change's client id is null, the comparison is by reference, so a null id on
		// both sides also counts as the same client and is skipped.
		if (clientId == null ? clientId != args.getClient().getClientId() : !clientId.equals(args.getClient().getClientId()))
		{
			HashMap dynamicProperties = (HashMap)Global.tryCast(args.getClient().getDynamicValue(getDynamicPropertiesKey(args.getChannel())), HashMap.class);

			SubscriberChangeType type = change.getType();
			
			// Any type other than Subscribe, including null, falls into the unsubscribe branch.
			if (type == null ? type == SubscriberChangeType.Subscribe : type.equals(SubscriberChangeType.Subscribe))
			{
				SingleAction onClientSubscribe = (SingleAction)Global.tryCast(args.getClient().getDynamicValue(getOnClientSubscribeKey(args.getChannel())), SingleAction.class);
				
				if (onClientSubscribe != null)
				{
					ClientSubscribeArgs clientSubscribeArgs = new ClientSubscribeArgs(args.getChannel().substring(StringExtensions.getLength("/fm/subscribers")), change.getClient());
					
					clientSubscribeArgs.setTimestamp(args.getTimestamp());
					clientSubscribeArgs.setClient(args.getClient());
					clientSubscribeArgs.setDynamicProperties(dynamicProperties);

					// Copies the received message's extensions, so the callback sees the same
					// extension values.
					clientSubscribeArgs.copyExtensions(args);

					// A throwing callback is first offered to the client's unhandled-exception
					// event; only when that returns false is it rethrown through AsyncException
					// with a context label.
					try
					{
						onClientSubscribe.invoke(clientSubscribeArgs);
					}
					catch (Exception e)
					{
						{ if (!args.getClient().raiseUnhandledException(e)) { AsyncException.asyncThrow(e, "Client -> Subscribe -> OnClientSubscribe"); } }
					}
				}
			}
			else
			{
				SingleAction onClientUnsubscribe = (SingleAction)Global.tryCast(args.getClient().getDynamicValue(getOnClientUnsubscribeKey(args.getChannel())), SingleAction.class);
				
				if (onClientUnsubscribe != null)
				{
					ClientUnsubscribeArgs clientUnsubscribeArgs = new ClientUnsubscribeArgs(args.getChannel().substring(StringExtensions.getLength("/fm/subscribers")), change.getClient());
					
					clientUnsubscribeArgs.setTimestamp(args.getTimestamp());
					clientUnsubscribeArgs.setClient(args.getClient());
					clientUnsubscribeArgs.setDynamicProperties(dynamicProperties);

					clientUnsubscribeArgs.copyExtensions(args);

					// Same error handling as the subscribe branch, with its own context label.
					try
					{
						onClientUnsubscribe.invoke(clientUnsubscribeArgs);
					}
					catch (Exception e)
					{
						{ if (!args.getClient().raiseUnhandledException(e)) { AsyncException.asyncThrow(e, "Client -> Subscribe -> OnClientUnsubscribe"); } }
					}
				}
			}
		}
	}
	
	/**
	 * Runs only on success and when at least one callback was set; a null callback is still
	 * stored. Its channel loop uses the response list, which onSubscribeResponse has reduced to
	 * plain channels. So "/room" yields the mirror "/fm/subscribers/room" and the key
	 * "fm.subscribers.onClientSubscribe/fm/subscribers/room".
	 */
	private static void /* void */ onSubscribeEnd(Client sender, ClientSubscribeEndArgs args)
	{
		if (args.getException() == null)
		{
			SingleAction onClientSubscribe = getOnClientSubscribe((SubscribeArgs)args.getMethodArgs());
			
			SingleAction onClientUnsubscribe = getOnClientUnsubscribe((SubscribeArgs)args.getMethodArgs());
			
			if (onClientSubscribe != null || onClientUnsubscribe != null)
			{
				for (String channel : args.getResponse().getChannels())
				{
					String dataChannel = StringExtensions.concat("/fm/subscribers", channel);
					
					sender.setDynamicValue(getOnClientSubscribeKey(dataChannel), onClientSubscribe);
					
					sender.setDynamicValue(getOnClientUnsubscribeKey(dataChannel), onClientUnsubscribe);
					
					sender.setDynamicValue(getDynamicPropertiesKey(dataChannel), ((SubscribeArgs)args.getMethodArgs()).getDynamicProperties());
					
					// Messages arriving on the mirror channel are routed to dispatchReceive, which
					// reads the values just stored under that same channel.
					args.getClient().setCustomOnReceive(dataChannel, new SingleAction<SubscribeReceiveArgs>() { public void invoke(SubscribeReceiveArgs receiveArgs) { dispatchReceive(receiveArgs); } });
				}
			}
		}
	}
	/**
	 * Only when a callback is set, rewrites the requested channels so each one is followed by its
	 * mirror. For example, ["/a", "/b"] becomes ["/a", "/fm/subscribers/a", "/b",
	 * "/fm/subscribers/b"].
	 */
	private static void /* void */ onSubscribeRequest(Client sender, ClientSubscribeRequestArgs args)
	{
		SingleAction onClientSubscribe = getOnClientSubscribe((SubscribeArgs)args.getMethodArgs());
		
		SingleAction onClientUnsubscribe = getOnClientUnsubscribe((SubscribeArgs)args.getMethodArgs());
		
		if (onClientSubscribe != null || onClientUnsubscribe != null)
		{
			ArrayList requestingChannels = new ArrayList/* <string> */();
	
			for (String channel : ((SubscribeArgs)args.getMethodArgs()).getChannels())
			{
				requestingChannels.add(channel);
				
				requestingChannels.add(StringExtensions.concat("/fm/subscribers", channel));
			}
	
			((SubscribeArgs)args.getMethodArgs()).setChannels((String[])requestingChannels.toArray(new String /* [] */[0]));
		}
	}
	/**
	 * Runs whenever there is no exception, even without callbacks. It drops every channel starting
	 * with "/fm/subscribers/" from both the method args and the response, so callers see only the
	 * plain channels.
	 */
	private static void /* void */ onSubscribeResponse(Client sender, ClientSubscribeResponseArgs args)
	{
		if (args.getException() == null)
		{
			ArrayList subscribeChannels = new ArrayList/* <string> */();
	
			for (String responseChannel : args.getResponse().getChannels())
			{
				if (!responseChannel.startsWith("/fm/subscribers/"))
				{
					subscribeChannels.add(responseChannel);
				}
			}
	
			((SubscribeArgs)args.getMethodArgs()).setChannels((String[])subscribeChannels.toArray(new String /* [] */[0]));
	
			args.getResponse().setChannels((String[])subscribeChannels.toArray(new String /* [] */[0]));
		}
	}
	/**
	 * Adds mirrors unconditionally, because UnsubscribeArgs carries no callbacks to test; leaving
	 * a mirror that was never joined is left to the server's response.
	 */
	private static void /* void */ onUnsubscribeRequest(Client sender, ClientUnsubscribeRequestArgs args)
	{
		ArrayList requestingChannels = new ArrayList/* <string> */();

		for (String channel : ((UnsubscribeArgs)args.getMethodArgs()).getChannels())
		{
			requestingChannels.add(channel);
			
			requestingChannels.add(StringExtensions.concat("/fm/subscribers", channel));
		}

		((UnsubscribeArgs)args.getMethodArgs()).setChannels((String[])requestingChannels.toArray(new String /* [] */[0]));
	}
	private static void /* void */ onUnsubscribeResponse(Client sender, ClientUnsubscribeResponseArgs args)
	{
		if (args.getException() == null)
		{
			for (String responseChannel : args.getResponse().getChannels())
			{
				// Clears the receive handler and all three dynamic values under the same
				// mirror-channel keys that onSubscribeEnd wrote.
				if (responseChannel.startsWith("/fm/subscribers"))
				{
					args.getClient().unsetCustomOnReceive(responseChannel);
					
					args.getClient().unsetDynamicValue(getOnClientSubscribeKey(responseChannel));
					
					args.getClient().unsetDynamicValue(getOnClientUnsubscribeKey(responseChannel));
					
					args.getClient().unsetDynamicValue(getDynamicPropertiesKey(responseChannel));
				}
			}
	
			// After cleanup, strips the mirrors from the args and the response, as on subscribe.
			ArrayList subscribeChannels = new ArrayList/* <string> */();
	
			for (String responseChannel : args.getResponse().getChannels())
			{
				if (!responseChannel.startsWith("/fm/subscribers/"))
				{
					subscribeChannels.add(responseChannel);
				}
			}
	
			((UnsubscribeArgs)args.getMethodArgs()).setChannels((String[])subscribeChannels.toArray(new String /* [] */[0]));
	
			args.getResponse().setChannels((String[])subscribeChannels.toArray(new String /* [] */[0]));			
		}
	}	
	
	/**
	 * Runs once, when the class is initialized; the handlers are registered on Client statically,
	 * so they apply to every Client.
	 */
	static
	{
		// Register handlers for subscribe/unsubscribe requests and responses and for subscribe completion
		Client.addOnSubscribeRequest(new DoubleAction<Client, ClientSubscribeRequestArgs>() { public void invoke(Client sender, ClientSubscribeRequestArgs args) { onSubscribeRequest(sender, args); } });
		Client.addOnSubscribeResponse(new DoubleAction<Client, ClientSubscribeResponseArgs>() { public void invoke(Client sender, ClientSubscribeResponseArgs args) { onSubscribeResponse(sender, args); } });
		Client.addOnSubscribeEnd(new DoubleAction<Client, ClientSubscribeEndArgs>() { public void invoke(Client sender, ClientSubscribeEndArgs args) { onSubscribeEnd(sender, args); } });
		Client.addOnUnsubscribeRequest(new DoubleAction<Client, ClientUnsubscribeRequestArgs>() { public void invoke(Client sender, ClientUnsubscribeRequestArgs args) { onUnsubscribeRequest(sender, args); } });
		Client.addOnUnsubscribeResponse(new DoubleAction<Client, ClientUnsubscribeResponseArgs>() { public void invoke(Client sender, ClientUnsubscribeResponseArgs args) { onUnsubscribeResponse(sender, args); } });
	}
		
	/**
	 * Key is the fixed prefix followed directly by the channel, with no separator.
	 */
	private static String /* string */ getDynamicPropertiesKey(String channel)
	{
		return StringExtensions.concat("fm.subscribers.dynamicProperties", channel);
	}
	
	/**
	 * Reads the callback stored under the fixed key; a stored value that is not a SingleAction
	 * fails the cast.
	 */
	public static SingleAction getOnClientSubscribe(SubscribeArgs args)
	{
		return (SingleAction)((SingleAction)args.getDynamicValue(onClientSubscribeKey));
	}
	
	private static String /* string */ getOnClientSubscribeKey(String channel)
	{
		return StringExtensions.concat("fm.subscribers.onClientSubscribe", channel);
	}
	
	public static SingleAction getOnClientUnsubscribe(SubscribeArgs args)
	{
		return (SingleAction)((SingleAction)args.getDynamicValue(onClientUnsubscribeKey));
	}
	
	private static String /* string */ getOnClientUnsubscribeKey(String channel)
	{
		return StringExtensions.concat("fm.subscribers.onClientUnsubscribe", channel);
	}

	/**
	 * Returns the same args for chaining; storing a non-null callback is what makes
	 * onSubscribeRequest add mirror channels.
	 */
	public static SubscribeArgs setOnClientSubscribe(SubscribeArgs args, SingleAction value)
	{
		args.setDynamicValue(onClientSubscribeKey, ((Object)value));	
		return args;
	}
	
	public static SubscribeArgs setOnClientUnsubscribe(SubscribeArgs args, SingleAction value)
	{
		args.setDynamicValue(onClientUnsubscribeKey, ((Object)value));	
		return args;
	}
}
