/*
 * Puts a set of data channels on one RTP application stream. Each channel becomes a stream format
 * named by its label, and each received RTP packet is matched to channels by the encoding name of
 * its negotiated format. The packet's payload is decoded as UTF-8 and raised on the matching
 * channel along with the link it arrived over. setChannels is private, so the channel list is
 * fixed once constructed.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Encoding;
import fm.Log;
import fm.SingleAction;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkReceiveRTPArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/** 
 * Represents a stream of RTP data channels.
 */
public class DataChannelStream extends BaseWebRTCStream
{
	public DataChannelInfo[] getChannels()
	{
		return _channels;
	}
	
	private void setChannels (DataChannelInfo[] value)
	{
		_channels = value;
	}
	private DataChannelInfo[] _channels;

	/** 
	* Initializes a new instance of the DataChannelStream class.
	@param channel The channel.
	*/
	public DataChannelStream(DataChannelInfo channel) 
	{       
		// A single channel is wrapped in a one-element array.
		this(new DataChannelInfo[] { channel });
	}

	/** 
	* Initializes a new instance of the DataChannelStream class.
	@param channels The channels.
	*/
	public DataChannelStream(DataChannelInfo[] channels) 
	{     
		// Each channel is offered as a format named by its label. Negotiation keeps the labels
		// both peers have, so a packet's payload type names the same label on either side, while
		// each peer's channels keep their own SSRCs.
		super(StreamType.Application, StreamProtocol.Rtp, getStreamFormats(channels), true);

		setChannels(channels);

		// Registered in the constructor, so RTP received on this stream is always routed to
		// onStreamLinkReceiveRTP.
		addOnLinkReceiveRTP
		(
			new SingleAction<StreamLinkReceiveRTPArgs>() 
			{
				@Override
				public void invoke(StreamLinkReceiveRTPArgs args) 
				{
					onStreamLinkReceiveRTP(args);
				}
			}
		);
	}

	private static StreamFormat[] getStreamFormats(DataChannelInfo[] channels)
	{
		// The formats keep the order of the channels.
		StreamFormat[] formats = new StreamFormat[ArrayExtensions.getLength(channels)];
		for (int i = 0; i < ArrayExtensions.getLength(channels); i++)
		{
			// Dynamic payload type, at the 90000 Hz clock rate data channel codecs default to.
			formats[i] = new StreamFormat(channels[i].getLabel(), 90000);
		}
		return formats;
	}

	final void onStreamLinkReceiveRTP(StreamLinkReceiveRTPArgs args)
	{
		try
		{
			// A payload type the negotiated stream does not list arrives with a null format.
			if (args.getStreamFormat() != null)
			{
				for (DataChannelInfo channel : getChannels())
				{
					// Matching is by label with no early exit, so two channels with the same label
					// both receive every packet for that label.
					if (args.getStreamFormat().getEncodingName().equals(channel.getLabel()))
					{
						// The whole payload, from offset 0 to its length, is decoded as one UTF-8
						// string; there is no framing inside a packet.
						channel.raiseOnReceive(args.getLink(), Encoding.getUTF8().getString(args.getPacket().getPayload(), 0, ArrayExtensions.getLength(args.getPacket().getPayload())));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Errors, including any thrown by a channel's receive handler, are logged here and
			// never propagate to the caller of this handler.
			Log.error("Could not process the data channel onStreamLinkReceiveRTP event.", ex);
		}
	}
}
