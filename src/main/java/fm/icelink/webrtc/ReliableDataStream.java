/*
 * Exposes a set of reliable data channels as an SCTP application stream set up for the
 * webrtc-datachannel protocol. Each time a link comes up, a new ReliableDataManager is built from
 * the negotiated encryption role and these channels, stored on the link and started. When the link
 * goes down, that manager is stopped and removed. Every link's manager shares the same channel
 * objects.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.EncryptionRole;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/** 
 * Represents a webrtc RTCDataStream.
 */
public class ReliableDataStream extends BaseWebRTCStream
{
	public ReliableDataChannel[] getChannels()
	{
		return _channels;
	}
	
	private void setChannels (ReliableDataChannel[] value)
	{
		_channels = value;
	}
	private ReliableDataChannel[] _channels;

	/** 
	* Initializes a new instance of the ReliableDataStream class.
	@param channel The channel.
	*/
	public ReliableDataStream(ReliableDataChannel channel) 
	{       
		this(new ReliableDataChannel[] { channel });
	}

	/** 
	* Initializes a new instance of the ReliableDataStream class.
	@param channels The channels.
	*/
	public ReliableDataStream(ReliableDataChannel[] channels) 
	{     
		super(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[0], true);

		setChannels(channels);
		// Fixed SCTP settings: 65535 channels, a maximum message size of 2147483648 bytes (2^31),
		// port 5000.
		setSctpChannelCount(65535);
		setSctpMaxMessageSize(2147483648L);
		setSctpPort(5000);
		setSctpProtocol("webrtc-datachannel");

		addOnLinkUp
		(
			new SingleAction<StreamLinkUpArgs>() 
			{
				@Override
				public void invoke(StreamLinkUpArgs args) 
				{
					onStreamLinkUp(args);
				}
			}
		);

		addOnLinkDown
		(
			new SingleAction<StreamLinkDownArgs>() 
			{
				@Override
				public void invoke(StreamLinkDownArgs args) 
				{
					onStreamLinkDown(args);
				}
			}
		);
	}

	final void onStreamLinkDown(StreamLinkDownArgs args_)
	{
		try
		{
			StreamLinkDownArgs args = (StreamLinkDownArgs)args_;

			// A link with no stored manager is skipped, and the unset still runs.
			ReliableDataManager reliableDataManager = LinkExtensions.getReliableDataManager(args.getLink());
			if (reliableDataManager != null)
			{
				reliableDataManager.stop();
			}
			LinkExtensions.unsetReliableDataManager(args.getLink());
		}
		catch (Exception ex)
		{
			Log.error("Could not process the reliable data channel onStreamLinkDown event.", ex);
		}
	}

	final void onStreamLinkUp(StreamLinkUpArgs args_)
	{
		try
		{
			StreamLinkUpArgs args = (StreamLinkUpArgs)args_;

			EncryptionRole encryptionRole = args.getNegotiatedStream().getEncryptionRole();
			// Any role other than Active counts as DTLS server, and that side waits for open
			// requests instead of sending them.
			boolean isDTLSServer = encryptionRole != EncryptionRole.Active;

			ReliableDataManager manager = new ReliableDataManager(isDTLSServer, args.getStream(), args.getStreamIndex(), args.getLink(), getChannels());

			// Stored before start so that onStreamLinkDown can find and stop it.
			LinkExtensions.setReliableDataManager(args.getLink(), manager);

			manager.start();
		}
		catch (Exception ex)
		{
			Log.error("IceLink WebRTC: Could not process reliable data channel link up event.", ex);
		}
	}
}
