/*
 * Stores a link's WebRTC objects in the link's dynamic values under fixed string keys and reads
 * them back with a cast. Each getter therefore returns null until its setter has run, and again
 * after its unset. Render providers are kept per stream index by suffixing the key. The remote
 * stream is created lazily and removed in one call under the link's lock. The send methods look up
 * the state these setters stored and report false or -1 when it is absent.
 */
package fm.icelink.webrtc;

import fm.Encoding;
import fm.IntegerExtensions;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Per-link state of the WebRTC streams, kept in the link's dynamic values, and the data channel
 * sends.
 */
public class LinkExtensions {
	private static final String remoteStreamKey = "fm.icelink.webrtc.remoteStream";
	private static final String localAudioRenderProviderKey = "fm.icelink.webrtc.localAudioRenderProvider";
	private static final String remoteAudioRenderProviderKey = "fm.icelink.webrtc.remoteAudioRenderProvider";
	private static final String localVideoRenderProviderKey = "fm.icelink.webrtc.localVideoRenderProvider";
	private static final String remoteVideoRenderProviderKey = "fm.icelink.webrtc.remoteVideoRenderProvider";
	private static final String reliableDataManagerKey = "fm.icelink.webrtc.reliableDataManager";

	private static String indexed(String key, int streamIndex) {
		// For example, localAudioRenderProviderKey with index 2 becomes
		// "fm.icelink.webrtc.localAudioRenderProvider:2", so each stream index gets its own slot.
		return StringExtensions.concat(key, ":", IntegerExtensions.toString(streamIndex));
	}

	/**
	 * The link's remote media stream, created on first use.
	 */
	public static MediaStream getInsertRemoteStream(Link link) {
		// Locking on the link makes the lookup and the insert a single step, so two threads asking
		// at once get the same stream. getDeleteRemoteStream takes the same lock.
		synchronized (link) {
			MediaStream stream = (MediaStream)link.getDynamicValue(remoteStreamKey);
			if (stream == null) {
				stream = new MediaStream();
				link.setDynamicValue(remoteStreamKey, stream);
			}
			return stream;
		}
	}

	/**
	 * Takes the link's remote media stream off the link; null if it has none.
	 */
	public static MediaStream getDeleteRemoteStream(Link link) {
		synchronized (link) {
			MediaStream stream = (MediaStream)link.getDynamicValue(remoteStreamKey);
			// The read and the unset happen under one lock, so no getInsertRemoteStream call can
			// slip in between them; the next such call creates a new stream.
			link.unsetDynamicValue(remoteStreamKey);
			return stream;
		}
	}

	public static AudioRenderProvider getLocalAudioRenderProvider(Link link, int streamIndex) {
		// The cast throws ClassCastException if something of another type was stored under this
		// key; a missing value gives null.
		return (AudioRenderProvider)link.getDynamicValue(indexed(localAudioRenderProviderKey, streamIndex));
	}

	public static void setLocalAudioRenderProvider(Link link, AudioRenderProvider provider, int streamIndex) {
		// Stores under the indexed key, replacing any provider already held for that stream index.
		link.setDynamicValue(indexed(localAudioRenderProviderKey, streamIndex), provider);
	}

	public static void unsetLocalAudioRenderProvider(Link link, int streamIndex) {
		link.unsetDynamicValue(indexed(localAudioRenderProviderKey, streamIndex));
	}

	public static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link, int streamIndex) {
		return (RemoteAudioRenderProvider)link.getDynamicValue(indexed(remoteAudioRenderProviderKey, streamIndex));
	}

	public static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider provider, int streamIndex) {
		link.setDynamicValue(indexed(remoteAudioRenderProviderKey, streamIndex), provider);
	}

	public static void unsetRemoteAudioRenderProvider(Link link, int streamIndex) {
		link.unsetDynamicValue(indexed(remoteAudioRenderProviderKey, streamIndex));
	}

	public static VideoRenderProvider getLocalVideoRenderProvider(Link link, int streamIndex) {
		return (VideoRenderProvider)link.getDynamicValue(indexed(localVideoRenderProviderKey, streamIndex));
	}

	public static void setLocalVideoRenderProvider(Link link, VideoRenderProvider provider, int streamIndex) {
		link.setDynamicValue(indexed(localVideoRenderProviderKey, streamIndex), provider);
	}

	public static void unsetLocalVideoRenderProvider(Link link, int streamIndex) {
		link.unsetDynamicValue(indexed(localVideoRenderProviderKey, streamIndex));
	}

	public static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int streamIndex) {
		return (RemoteVideoRenderProvider)link.getDynamicValue(indexed(remoteVideoRenderProviderKey, streamIndex));
	}

	public static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider provider, int streamIndex) {
		link.setDynamicValue(indexed(remoteVideoRenderProviderKey, streamIndex), provider);
	}

	public static void unsetRemoteVideoRenderProvider(Link link, int streamIndex) {
		link.unsetDynamicValue(indexed(remoteVideoRenderProviderKey, streamIndex));
	}

	static ReliableDataManager getReliableDataManager(Link link) {
		// Null until setReliableDataManager runs, and null again after unsetReliableDataManager;
		// both reliable send methods treat null as having no data stream.
		return (ReliableDataManager)link.getDynamicValue(reliableDataManagerKey);
	}

	static void setReliableDataManager(Link link, ReliableDataManager manager) {
		link.setDynamicValue(reliableDataManagerKey, manager);
	}

	static void unsetReliableDataManager(Link link) {
		link.unsetDynamicValue(reliableDataManagerKey);
	}

	/**
	 * Sends bytes on a reliable data channel (PPID 53, or 57 when empty); false if the link has no
	 * reliable data stream up.
	 */
	public static boolean sendReliableBytes(Link link, ReliableDataChannel channel, byte[] data) {
		ReliableDataManager manager = getReliableDataManager(link);
		if (manager == null) {
			return false;
		}
		// Null and a zero-length array are treated alike: a single zero byte goes out with PPID 57
		// in place of the data.
		boolean empty = data == null || data.length == 0;
		// The manager is handed only the channel, the bytes and the PPID; whether the channel is
		// open is not checked here.
		manager.sendData(channel, empty ? new byte[1] : data, empty ? 57L : 53L);
		return true;
	}

	/**
	 * Sends a string on a reliable data channel (UTF-8 with PPID 51, or 56 when empty); false if
	 * the link has no reliable data stream up.
	 */
	public static boolean sendReliableString(Link link, ReliableDataChannel channel, String data) {
		ReliableDataManager manager = getReliableDataManager(link);
		if (manager == null) {
			return false;
		}
		boolean empty = data == null || data.length() == 0;
		// an SCTP message cannot be empty: the empty forms send one byte the receiver ignores
		manager.sendData(channel, empty ? new byte[1] : Encoding.getUTF8().getBytes(data), empty ? 56L : 51L);
		return true;
	}

	/**
	 * Sends a string on an RTP data channel: UTF-8 in one RTP packet with the channel's SSRC, on
	 * the link's first RTP application stream, in the format named by the channel's label (see
	 * DataChannelStream). Returns what the link's send returns, or -1 when the link has no such
	 * stream or format.
	 */
	public static int sendData(Link link, DataChannelInfo channel, String data) {
		// Only the first stream that is both of Application type and using RTP is used; later
		// matching streams are never tried.
		for (Stream stream : link.getStreams()) {
			if (stream.getType() == StreamType.Application && stream.getProtocol() == StreamProtocol.Rtp) {
				RTPPacket packet = new RTPPacket(Encoding.getUTF8().getBytes(data));
				// Each packet takes the channel's own SSRC; the other RTP header fields are left
				// as RTPPacket's constructor sets them.
				packet.setSynchronizationSource(channel.getSynchronizationSource());
				return link.sendRTP(stream, stream.findFormat(channel.getLabel()), packet);
			}
		}
		return -1;
	}
}
