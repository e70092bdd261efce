package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.Guid;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

/** 
 * Represents the properties of a webrtc RTCDataChannel.
 */
public class ReliableDataChannel
{
	/** 
	* Adds a handler for OnUnhandledException events.
	@param value The handler.
	*/
	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		// Handlers are combined, so several may be registered and each removal takes out one.
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value);
	}
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

	/** 
	* Deserializes a ReliableDataChannel object from JSON.
	@param json JSON.
	*/
	public static ReliableDataChannel fromJson(String json)
	{
		return Serializer.deserializeReliableDataChannel(json);
	}

	/** 
	* Deserializes an array of ReliableDataChannel objects from JSON.
	@param json JSON.
	*/
	public static ReliableDataChannel[] fromJsonMultiple(String json)
	{
		return Serializer.deserializeReliableDataChannelArray(json);
	}

	private String _identifier;

	/** 
	* The identifier of the data channel.
	*/
	String getIdentifier()
	{
		return _identifier;
	}

	private String _label;

	/** 
	* The label of the data channel.
	*/
	public String getLabel()
	{
		return _label;
	}

	private SingleAction<ReliableDataReceiveArgs> _onReceive;

	/** 
	* Fires when data is received.
	*/
	public SingleAction<ReliableDataReceiveArgs> getOnReceive()
	{
		return _onReceive;
	}

	private String _subprotocol;

	/** 
	* The subprotocol of the data channel.
	*/
	public String getSubprotocol()
	{
		return _subprotocol;
	}

	private boolean _unordered;

	/** 
	* Whether or not the data channel should be unordered.
	*/
	public boolean getUnordered()
	{
		return _unordered;
	}

	void raiseOnReceive(ReliableDataReceiveArgs args)
	{
		SingleAction<ReliableDataReceiveArgs> evnt = getOnReceive();

		// With no receive handler the data is dropped silently.
		if (evnt != null)
		{
			try
			{
				evnt.invoke(args);
			}
			catch (Exception ex)
			{
				// The exception is rethrown asynchronously only when no unhandled-exception
				// handler marks it handled.
				if (!raiseUnhandledException(ex))
				{
					AsyncException.asyncThrow(ex, "ReliableDataChannel -> OnReceive");
				}
			}
		}
	}

	private boolean raiseUnhandledException(final Exception ex)
	{
		if (_onUnhandledException != null)
		{
			UnhandledExceptionArgs eargs = new UnhandledExceptionArgs();

			eargs.setException(ex);

			try
			{
				_onUnhandledException.invoke(eargs);
			}
			catch (Exception cex)
			{
				// A failing unhandled-exception handler is thrown asynchronously, and the original
				// exception still counts as handled only if the handler set that before failing.
				AsyncException.asyncThrow(cex, "ReliableDataChannel -> OnUnhandledException");
			}

			return eargs.getHandled();
		}

		return false;
	}

	/** 
	* Initializes a new instance of the ReliableDataChannel class.
	@param unordered Whether or not the data channel should be unordered.
	@param label The label of the data channel.
	@param subprotocol The subprotocol of the data channel.
	*/
	public ReliableDataChannel(boolean unordered, String label, String subprotocol)
	{
		setUnordered(unordered);
		setLabel(label);
		setSubprotocol(subprotocol);
		// Each channel gets a fresh GUID identifier, which the manager uses as its key to find the
		// channel's state.
		setIdentifier(Guid.newGuid().toString());
	}

	/** 
	* Removes a handler from OnUnhandledException events.
	@param value The handler.
	*/
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value);
	}

	void setIdentifier(String value)
	{
		_identifier = value;
	}

	/** 
	* The label of the data channel.
	*/
	public void setLabel(String value)
	{
		_label = value;
	}

	/** 
	* Fires when data is received.
	*/
	public void setOnReceive(SingleAction<ReliableDataReceiveArgs> value)
	{
		_onReceive = value;
	}

	/** 
	* The subprotocol of the data channel.
	*/
	public void setSubprotocol(String value)
	{
		_subprotocol = value;
	}

	/** 
	* Whether or not the data channel should be unordered.
	*/
	public void setUnordered(boolean value)
	{
		_unordered = value;
	}

	/** 
	* Serializes the ReliableDataChannel object to JSON.
	*/
	public String toJson()
	{
		return ReliableDataChannel.toJson(this);
	}

	/** 
	* Serializes the ReliableDataChannel object to JSON.
	@param obj The object to serialize.
	*/
	public static String toJson(ReliableDataChannel obj)
	{
		return Serializer.serializeReliableDataChannel(obj);
	}

	/** 
	* Serializes an array of ReliableDataChannel object to JSON.
	@param objs The objects to serialize.
	*/
	public static String toJsonMultiple(ReliableDataChannel[] objs)
	{
		return Serializer.serializeReliableDataChannelArray(objs);
	}
}
