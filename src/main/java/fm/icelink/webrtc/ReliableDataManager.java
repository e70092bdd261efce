/*
 * Runs the WebRTC data channel protocol over one SCTP stream of a link. Each configured channel is
 * held in two maps, one keyed by channel identifier and one by SCTP channel index as a string.
 * Each channel moves through Closed, Requested and Open. start subscribes to the link's SCTP
 * receive event and, on the side that is not the DTLS server, sends an open request for every
 * channel. receiveMessage answers open requests, accepts acknowledgements and, once a channel is
 * open, turns payloads into receive events; sendData sends at once for Open or Requested channels
 * and otherwise queues, and stop removes the subscription.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Encoding;
import fm.HashMapExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveSCTPArgs;
import fm.icelink.SCTPMessage;
import fm.icelink.SendSCTPArgs;
import fm.icelink.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

class ReliableDataManager
{
	private int _streamIndex;
	private Stream _stream;
	private Link _link;
	private boolean _isDTLSServer;
	private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTPHandler;

	/**
	 * Both maps hold the same InternalReliableDataChannel objects, so a state change made through
	 * one lookup is seen through the other.
	 */
	private HashMap _channelsByGuidMap = new HashMap();
	private HashMap _channelBySCTPIDMap = new HashMap();

	final void onLinkReceiveSCTP(LinkReceiveSCTPArgs e)
	{
		try
		{
			// Messages for other stream indexes on the same link are ignored here.
			if (e.getStreamIndex() == _streamIndex)
			{
				receiveMessage(e);
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not capture remote reliable data frame.", ex);
		}
	}

	public ReliableDataManager(boolean isDTLSServer, Stream stream, int streamIndex, Link link, ReliableDataChannel[] channels)
	{
		int i;
		ReliableDataChannel cinfo;
		fm.icelink.webrtc.InternalReliableDataChannel ci;

		_streamIndex = streamIndex;
		_stream = stream;
		_link = link;
		_isDTLSServer = isDTLSServer;

		for (i = 0; i < ArrayExtensions.getLength(channels); i++)
		{
			cinfo = channels[i];

			// Channels get SCTP indexes 0, 2, 4 and so on by array position, and all start Closed;
			// with three channels the index map keys are "0", "2" and "4", so the two peers'
			// channels are matched by position alone.
			ci = new InternalReliableDataChannel(i * 2, ReliableChannelState.Closed, cinfo);

			// A duplicate identifier overwrites the earlier entry in this map, while both entries
			// remain in the index map.
			HashMapExtensions.getItem(_channelsByGuidMap).put(cinfo.getIdentifier(), ci);
			HashMapExtensions.getItem(_channelBySCTPIDMap).put(IntegerExtensions.toString(Integer.valueOf(ci.getSCTPChannelIndex())), ci);
		}
	}

	public void openChannel(InternalReliableDataChannel ci)
	{
		// The state becomes Requested before the request is sent, so an acknowledgement that
		// arrives at once is accepted by processChannelOpenAck.
		ci.setState(ReliableChannelState.Requested);

		byte messageType = ReliableChannelType.getDataChannelReliable();
		if (ci.getChannelInfo().getUnordered())
		{
			messageType = ReliableChannelType.getDataChannelReliableUnordered();
		}

		byte[] messageBytes = new WebRTCDCEPDataChannelOpen(messageType, ci.getChannelInfo().getLabel(), ci.getChannelInfo().getSubprotocol()).getBytes();

		// Open requests go ordered with payload type 50, the type receiveMessage handles as a
		// control message.
		sendSCTP(messageBytes, ci.getSCTPChannelIndex(), false, 50L);
	}

	public void processChannelOpenAck(WebRTCDCEPDataChannelAck message, int sctpChannelIndex)
	{
		try
		{
			// An index with no channel yields null and a NullPointerException, which rethrow
			// passes to the caller's catch.
			InternalReliableDataChannel ch = (InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)));
			// An acknowledgement is valid only for a channel in Requested; in any other state this
			// throws and the state is left unchanged.
			if (ch.getState() != ReliableChannelState.Requested)
			{
				throw new Exception(StringExtensions.format("Received channel open acknowledgement on channel {0}, but this channel is not in the channel requested state.", IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex))));
			}
			ch.setState(ReliableChannelState.Open);
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	public synchronized void respondToOpenChannelRequest(WebRTCDCEPDataChannelOpen message, int sctpChannelIndex)
	{
		try
		{
			// A remote open request is accepted only for a Closed channel; the state becomes Open
			// before the acknowledgement is sent.
			if (((InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)))).getState() != ReliableChannelState.Closed)
			{
				throw new Exception(StringExtensions.format("Received channel open request on channel {0}, which is not in closed state. Check channel ownership convention.", IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex))));
			}

			((InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)))).setState(ReliableChannelState.Open);

			byte[] ackMessage = new WebRTCDCEPDataChannelAck().getBytes();

			sendSCTP(ackMessage, sctpChannelIndex, false, 50L);

			// Queued messages are sent after the acknowledgement, in the order they were added,
			// each with the channel's ordering flag and its own payload type; the buffer is then
			// replaced by an empty list. Because this method and sendData are synchronized on the
			// manager, a message cannot be added to the buffer in the middle of the flush.
			for (ReliableMessage outMessage : (ArrayList<ReliableMessage>)((InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)))).getOutgoingBuffer())
			{
				sendSCTP(outMessage.getPayload(), sctpChannelIndex, ((InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)))).getChannelInfo().getUnordered(), outMessage.getPPI());
			}
			((InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(sctpChannelIndex)))).setOutgoingBuffer(new ArrayList());
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	public void receiveMessage(LinkReceiveSCTPArgs e)
	{
		try
		{
			byte[] data, messageBytes;

			String textData;

			InternalReliableDataChannel ch = (InternalReliableDataChannel)HashMapExtensions.getItem(_channelBySCTPIDMap).get(IntegerExtensions.toString(Integer.valueOf(e.getChannelIndex())));
			// Unknown indexes throw here and are logged by the outer catch, so the message never
			// reaches a channel.
			if (ch == null)
			{
				throw new Exception(StringExtensions.format("IceLink WebRTC: Channel ID {0} is invalid.", e.getChannelIndex()));
			}

			if (ch.getState() == ReliableChannelState.Open)
			{
				// Payload types map as follows: 51 gives decoded UTF-8 text, 56 empty text, 53 the
				// raw bytes, 57 a zero-length byte array. In each case one of the text and bytes
				// fields is null. Type 50 and unknown types throw and are logged.
				if (e.getMessage().getPayloadType() == 56L)
				{
					// Empty string.
					data = null;
					textData = "";
				}
				else if (e.getMessage().getPayloadType() == 51L)
				{
					// String.
					data = null;
					textData = Encoding.getUTF8().getString(e.getMessage().getPayload(), 0, ArrayExtensions.getLength(e.getMessage().getPayload()));
				}
				else if (e.getMessage().getPayloadType() == 57L)
				{
					// Empty binary.
					data = new byte[0];
					textData = null;
				}
				else if (e.getMessage().getPayloadType() == 53L)
				{
					// Raw binary.
					data = e.getMessage().getPayload();
					textData = null;
				}
				else if (e.getMessage().getPayloadType() == 50L)
				{
					throw new Exception("IceLinkWebRTC: received a webrtc dcep message on an open channel. This scenario is not supported.");
				}
				else
				{
					throw new Exception("IceLinkWebRTC: received a webrtc message of an unknown type.");
				}

				ReliableDataReceiveArgs reliableDataReceiveArgs = new ReliableDataReceiveArgs();
				reliableDataReceiveArgs.setChannel(ch.getChannelInfo());
				reliableDataReceiveArgs.setConference(((Link)_link).getConference());
				reliableDataReceiveArgs.setLink(_link);
				reliableDataReceiveArgs.setDataBytes(data);
				reliableDataReceiveArgs.setDataString(textData);

				// Exceptions from the user's receive handler are caught inside raiseOnReceive, not
				// by this method's catch.
				ch.getChannelInfo().raiseOnReceive(reliableDataReceiveArgs);
			}
			else if (ch.getState() == ReliableChannelState.Closed)
			{
				// On a Closed channel only control messages are acted on; any other payload is
				// dropped without a log.
				if (e.getMessage().getPayloadType() == 50L)
				{
					messageBytes = e.getMessage().getPayload();

					WebRTCDCEPMessage message = WebRTCDCEPMessage.parseBytes(messageBytes, 0);
					// Only message type 3 is cast to an open request; an unparseable message or
					// any other type throws to the outer catch.
					if (message == null || message.getMessageType() != 3)
					{
						throw new Exception("IceLinkWebRTC: received an invalid webrtc message");
					}

					try
					{
						respondToOpenChannelRequest((WebRTCDCEPDataChannelOpen)message, e.getChannelIndex());
					}
					catch (Exception ex)
					{
						Log.error(StringExtensions.format("IceLink WebRTC: could not process incoming channel open request: {0}", ex.getMessage()));
					}
				}
			}
			else if (ch.getState() == ReliableChannelState.Requested)
			{
				// On a Requested channel only control messages are read, and only type 2 is taken
				// as an acknowledgement; other payloads are dropped.
				if (e.getMessage().getPayloadType() == 50L)
				{
					messageBytes = e.getMessage().getPayload();
					WebRTCDCEPMessage message = WebRTCDCEPMessage.parseBytes(messageBytes, 0);
					if (message == null || message.getMessageType() != 2)
					{
						throw new Exception("IceLinkWebRTC: received an invalid webrtc message");
					}

					try
					{
						processChannelOpenAck((WebRTCDCEPDataChannelAck)message, e.getChannelIndex());
					}
					catch (Exception ex)
					{
						Log.error(StringExtensions.format("IceLink WebRTC: could not process incoming channel open request: {0}", ex.getMessage()));
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not process the reliable channel onFrame event.", ex);
		}
	}

	public synchronized void sendData(ReliableDataChannel channel, byte[] data, long payloadType)
	{
		boolean unordered = channel.getUnordered();
		// Any state other than Open or Requested, such as Closed, puts the message in the
		// channel's outgoing buffer. The channel must be one given to the constructor, since an
		// unknown identifier makes the lookup return null and throw.
		if ((((InternalReliableDataChannel)HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier())).getState() != ReliableChannelState.Open) && (((InternalReliableDataChannel)HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier())).getState() != ReliableChannelState.Requested))
		{
			((InternalReliableDataChannel)HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier())).getOutgoingBuffer().add(new ReliableMessage(payloadType, data));
			return;
		}
		// While the channel is Requested, data is sent ordered whatever the channel's own setting.
		if (((InternalReliableDataChannel)HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier())).getState() == ReliableChannelState.Requested)
		{
			unordered = false;
		}
		sendSCTP(data, ((InternalReliableDataChannel)HashMapExtensions.getItem(_channelsByGuidMap).get(channel.getIdentifier())).getSCTPChannelIndex(), unordered, payloadType);
	}

	/**
	 * Send failures are logged and swallowed, so callers get no sign that a message was not sent.
	 */
	void sendSCTP(byte[] messageBytes, int channelIndex, boolean unordered, long payloadType)
	{
		try
		{
			fm.icelink.SCTPMessage msg = new SCTPMessage(messageBytes);
			msg.setPayloadType(payloadType);
			msg.setUnordered(unordered);

			_link.sendSCTP(new SendSCTPArgs(_stream, channelIndex, msg));
		}
		catch (Exception ex)
		{
			Log.error("IceLink WebRTC: Could not send data.", ex);
		}
	}

	public void start()
	{
		// The empty catch keeps any exception from leaving the link's event dispatch.
		_onReceiveSCTPHandler = new SingleAction<LinkReceiveSCTPArgs>()
		{
			@Override
			public void invoke(LinkReceiveSCTPArgs e)
			{
				try
				{
					onLinkReceiveSCTP(e);
				}
				catch (Exception ex)
				{
					// Catch all errors; could not process frame.
				}
			}
		};
		((Link)_link).addOnReceiveSCTP(_onReceiveSCTPHandler);

		// The handler is registered before any open request goes out, so an early acknowledgement
		// is not missed; only the non-server side initiates, while the other waits in Closed.
		if (!_isDTLSServer)
		{
			Log.info("Opening Channel");

			// We are not the DTLS server, so let's send a
			// WebRTC channel open request message.
			for (InternalReliableDataChannel ch : (Collection<InternalReliableDataChannel>)HashMapExtensions.getValues(_channelBySCTPIDMap))
			{

				openChannel(ch);
			}
		}
	}

	public void stop()
	{
		// The null check and reset make repeated stop calls, or stop before start, do nothing.
		if (_onReceiveSCTPHandler != null)
		{
			((Link)_link).removeOnReceiveSCTP(_onReceiveSCTPHandler);
			_onReceiveSCTPHandler = null;
		}
	}

	// Rethrows any exception without declaring it on the calling method.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked Throwable leave as if unchecked; callers write throw
		// rethrow(ex) so the compiler sees a throw, though this method never returns.
		throw (T)thrown;
	}
}
