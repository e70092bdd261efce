/*
 * Keeps a process-wide registry of audio codecs and turns the negotiated audio on each peer link
 * into a working pipeline. Codecs are registered through registerCodec into a map plus a preferred
 * list and a regular list, all guarded by one lock; PCMU and PCMA are registered when the class
 * loads. The constructor offers a snapshot of these registrations as stream formats and hooks the
 * link init, up and down events. Link init stores a local render provider on the link, link up
 * matches the negotiated formats to registrations and builds decoders, a capture provider and the
 * tracks, and link down ends and detaches what link up attached.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages audio streams between IceLink and WebRTC.
 */
public class AudioStream extends BaseWebRTCStream {
	/**
	 * Registrations keyed by registration.getKey(), one entry per key; every entry here is also in
	 * exactly one of the two lists below.
	 */
	private static HashMap<String, AudioRegistration> _registrationsHash;
	/**
	 * Non-preferred registrations in the order they were added; they are listed after every
	 * preferred one.
	 */
	private static ArrayList<AudioRegistration> _registrationsList;
	/**
	 * Guards the map and both lists together, so a registration is never seen in the map without
	 * its list entry, or the reverse.
	 */
	private static Object _registrationsLock;
	/**
	 * Preferred registrations; getRegistrations returns these first, which puts them first in the
	 * offered formats.
	 */
	private static ArrayList<AudioRegistration> _preferredRegistrationsList;
	private static String __pcmuEncodingName = "PCMU";
	/**
	 * Specifies the default encoding name for the PCMU (G711 µ-law) codec.
	 */
	public static String getPcmuEncodingName() { return __pcmuEncodingName; }
	private static String __pcmaEncodingName = "PCMA";
	/**
	 * Specifies the default encoding name for the PCMA (G711 A-law) codec.
	 */
	public static String getPcmaEncodingName() { return __pcmaEncodingName; }
	private static int __pcmuPayloadType = 0;
	/**
	 * Specifies the default payload type for the PCMU (G711 µ-law) codec.
	 */
	public static int getPcmuPayloadType() { return __pcmuPayloadType; }
	private static int __pcmaPayloadType = 8;
	/**
	 * Specifies the default payload type for the PCMA (G711 A-law) codec.
	 */
	public static int getPcmaPayloadType() { return __pcmaPayloadType; }
	
	static {
		// Initialize shared fields.
		_registrationsHash = new HashMap<String, AudioRegistration>();
		_registrationsList = new ArrayList<AudioRegistration>();
		_preferredRegistrationsList = new ArrayList<AudioRegistration>();
		_registrationsLock = new Object();

		// A failure here is logged as fatal rather than thrown, so the class still loads, possibly
		// with fewer default codecs.
		try {
			// Register default codecs.
			AudioStream.registerCodec(__pcmuEncodingName, 8000, 1, __pcmuPayloadType, new EmptyFunction() {
				@Override
				public AudioCodec invoke() {
					// The factory returns null instead of throwing if construction fails, so
					// callers of the callback must handle a null codec.
					AudioCodec audioCodec = null;
					try {
						audioCodec = createPcmuCodec();
					} catch (Exception ex) {
					}
					return audioCodec;
				}
			}, false);
			AudioStream.registerCodec(__pcmaEncodingName, 8000, 1, __pcmaPayloadType, new EmptyFunction() {
				@Override
				public AudioCodec invoke() {
					AudioCodec audioCodec = null;
					try {
						audioCodec = createPcmaCodec();
					} catch (Exception ex) {
					}
					return audioCodec;
				}
			}, false);
		} catch (Exception ex) {
			// An unexpected exception occurred.
			Log.fatal(
				"Could not register default audio stream formats.",
				ex
			);
		}
	}

	/**
	 * The constructor rejects null, so the link handlers use this field without checking it.
	 */
	private LocalMediaStream _localStream = null;

	/**
	 * Initializes an instance of <code>AudioStream</code>.
	 * @param localStream The local media stream to source from.
	 */
	public AudioStream(
		LocalMediaStream localStream
	) {
		// Delegates with ICE support turned on.
		this(localStream, true);
	}

	/**
	 * Initializes an instance of <code>AudioStream</code>.
	 * @param localStream The local media stream to source from.
	 */
	public AudioStream(
		LocalMediaStream localStream,
		boolean initFormats
	) {
		// Passes true for ICE support and the formats registered at this moment, preferred first;
		// codecs registered later are not offered by this instance.
		this(localStream, true, getStreamFormats());
	}

	/**
	 * Initializes an instance of <code>AudioStream</code>.
	 * @param localStream The local media stream to source from.
	 * @param formats The stream formats to offer.
	 */
	public AudioStream(
		LocalMediaStream localStream,
		boolean supportIce,
		StreamFormat[] formats
	) {
		// Java requires the super call first, so the null check on localStream can only come after
		// it.
		super(StreamType.Audio, StreamProtocol.Rtp, formats, supportIce);
		try {
			if (localStream == null) {
				// The checked exception is thrown on unchanged through rethrow, without a throws
				// clause.
				throw new Exception("localStream cannot be null.");
			}
			_localStream = localStream;
			// Caps the queue of pending packets for this stream at 50.
			super.setMaxQueuedPackets(50);
			// Each handler swallows exceptions; the handler methods also catch and log their own,
			// so an event handler never throws into the base class.
			super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
				@Override
				public void invoke(StreamLinkInitArgs e) {
					try {
						onStreamLinkInit(e);
					} catch (Exception ex) {
					}
				}
			});
			super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
				@Override
				public void invoke(StreamLinkUpArgs e) {
					try {
						onStreamLinkUp(e);
					} catch (Exception ex) {
					}
				}
			});
			super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
				@Override
				public void invoke(StreamLinkDownArgs e) {
					try {
						onStreamLinkDown(e);
					} catch (Exception ex) {
					}
				}
			});
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Used by the PCMA registration callback in the static block.
	 */
	static AudioCodec createPcmaCodec() {
		return new PcmaCodec();
	}

	/**
	 * Used by the PCMU registration callback in the static block.
	 */
	static AudioCodec createPcmuCodec() {
		return new PcmuCodec();
	}

	/**
	 * Copies both lists under the lock into a new array, preferred first, so callers can iterate
	 * without holding the lock while registrations change.
	 */
	static AudioRegistration[] getRegistrations() {
		ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
		synchronized (_registrationsLock) {
			for (AudioRegistration registration : _preferredRegistrationsList) {
				registrations.add(registration);
			}
			for (AudioRegistration registration : _registrationsList) {
				registrations.add(registration);
			}
		}
		return registrations.toArray(new AudioRegistration[0]);
	}

	/**
	 * Returns the registrations whose encoding name matches, case-insensitively, in the same
	 * preferred-first order; for example "pcmu" matches the default "PCMU" entry.
	 */
	static AudioRegistration[] getRegistrations(String encodingName) {
		ArrayList<AudioRegistration> registrations2 = new ArrayList<AudioRegistration>();
		synchronized (_registrationsLock) {
			for (AudioRegistration registration : _preferredRegistrationsList) {
				String registrationName = StringExtensions.toLower(registration.getEncodingName());
				// If the lowered registration name is null, it matches only when the lowered
				// argument is also null; otherwise equals compares the two.
				if (registrationName == null ? registrationName == StringExtensions.toLower(encodingName) : registrationName.equals(StringExtensions.toLower(encodingName))) {
					registrations2.add(registration);
				}
			}
			for (AudioRegistration registration : _registrationsList) {
				String registrationName = StringExtensions.toLower(registration.getEncodingName());
				if (registrationName == null ? registrationName == StringExtensions.toLower(encodingName) : registrationName.equals(StringExtensions.toLower(encodingName))) {
					registrations2.add(registration);
				}
			}
		}
		return registrations2.toArray(new AudioRegistration[0]);
	}

	/**
	 * Builds one StreamFormat per registration, in preferred-first order, which becomes the order
	 * of the formats offered.
	 */
	private static StreamFormat[] getStreamFormats() {
		ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
		for (AudioRegistration registration : getRegistrations()) {
			// A registration made without a static payload type carries -1 here.
			StreamFormat streamFormat = new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters());
			streamFormats.add(streamFormat);
		}
		return streamFormats.toArray(new StreamFormat[0]);
	}

	/**
	 * Registers a non-preferred codec with an explicit static payload type.
	 */
	public static void registerCodec(String encodingName, int clockRate, int numberOfChannels, int staticPayloadType, EmptyFunction createCodecCallback) {
		registerCodec(encodingName, clockRate, numberOfChannels, staticPayloadType, createCodecCallback, false);
	}

	/**
	 * Registers a non-preferred codec with -1 as its static payload type.
	 */
	public static void registerCodec(String encodingName, int clockRate, int numberOfChannels, EmptyFunction createCodecCallback) {
		registerCodec(encodingName, clockRate, numberOfChannels, createCodecCallback, false);
	}

	/**
	 * Registers a codec with -1 as its static payload type.
	 */
	public static void registerCodec(String encodingName, int clockRate, int numberOfChannels, EmptyFunction createCodecCallback, boolean preferred) {
		registerCodec(encodingName, clockRate, numberOfChannels, -1, createCodecCallback, preferred);
	}

	/**
	 * Validates the arguments, then adds or replaces the registration under the lock; any
	 * exception is rethrown unchecked to the caller.
	 */
	public static void registerCodec(String encodingName, int clockRate, int numberOfChannels, int staticPayloadType, EmptyFunction createCodecCallback, boolean preferred) {
		try {
			if (encodingName == null) {
				throw new Exception("Encoding name cannot be null.");
			}
			if (clockRate < 0) {
				throw new Exception("Clock rate cannot be negative.");
			}
			// Accepted payload types are 127 or lower and outside 72 to 76, so -1 and any other
			// negative value pass.
			if (staticPayloadType > 127) {
				throw new Exception("Static payload types cannot be greater than 127.");
			}
			if (staticPayloadType >= 72 && staticPayloadType <= 76) {
				throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
			}
			AudioRegistration registration = new AudioRegistration();
			registration.setEncodingName(encodingName);
			registration.setClockRate(clockRate);
			registration.setChannels(numberOfChannels);
			registration.setStaticPayloadType(staticPayloadType);
			registration.setCreateCodecCallback(createCodecCallback);
			registration.setPreferred(preferred);
			synchronized (_registrationsLock) {
				Holder<AudioRegistration> existingValue = new Holder<AudioRegistration>(null);
				// The lookup uses the same key as the put below, so a second registration with the
				// same key replaces the first.
				boolean exists = HashMapExtensions.tryGetValue(_registrationsHash, registration.getKey(), existingValue);
				AudioRegistration existing = existingValue.getValue();
				if (exists) {
					Log.warnFormat("Overwriting existing audio codec registration ({0}).", new String[] { registration.getKey() });
					// The old entry is removed from both lists because it may sit in either. The
					// new one is then appended to the list given by its own flag, so
					// re-registering can move a codec between lists and always puts it last in
					// that list.
					_registrationsList.remove(existing);
					_preferredRegistrationsList.remove(existing);
				}
				HashMapExtensions.getItem(_registrationsHash).put(registration.getKey(), registration);
				if (registration.getPreferred()) {
					_preferredRegistrationsList.add(registration);
				} else {
					_registrationsList.add(registration);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private boolean _bypassDecode;
	/**
	 * Gets whether codecs should be bypassed.
	 */
	public boolean getBypassCodec() {
		// True when either direction is bypassed, so it can be true while the other flag is false.
		return getBypassEncode() || getBypassDecode();
	}

	/**
	 * Sets whether codecs should be bypassed.
	 */
	public void setBypassCodec(boolean value) {
		// Sets both flags to the same value.
		setBypassEncode(value);
		setBypassDecode(value);
	}

	/**
	 * Gets whether decoding should be bypassed.
	 */
	public boolean getBypassDecode() {
		return _bypassDecode;
	}

	/**
	 * Sets whether decoding should be bypassed.
	 */
	public void setBypassDecode(boolean value) {
		_bypassDecode = value;
	}

	private boolean _bypassEncode;
	/**
	 * Gets whether encoding should be bypassed.
	 */
	public boolean getBypassEncode() {
		return _bypassEncode;
	}

	/**
	 * Sets whether encoding should be bypassed.
	 */
	public void setBypassEncode(boolean value) {
		_bypassEncode = value;
	}

	/**
	 * Specifies the maximum packet delay.
	 */
	private int __delayPacketMaximum = 0;
	public int getDelayPacketMaximum() {
		return __delayPacketMaximum;
	}
	public void setDelayPacketMaximum(int value) {
		// Negative values are stored as 0, for example -10 becomes 0.
		__delayPacketMaximum = MathAssistant.max(value, 0);
	}

	/**
	 * Specifies the packet delaying probability.
	 */
	private int __delayPacketProbability = 0;
	public int getDelayPacketProbability() {
		return __delayPacketProbability;
	}
	public void setDelayPacketProbability(int value) {
		// Clamped to 0 to 100, for example 150 becomes 100 and -20 becomes 0. The value is copied
		// to the remote render provider only when a link comes up.
		__delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Gets whether PLC is disabled.
	 */
	private boolean _disablePLC;
	public boolean getDisablePLC() {
		return _disablePLC;
	}
	public void setDisablePLC(boolean value) {
		_disablePLC = value;
	}

	/**
	 * Specifies the packet dropping probability.
	 */
	private int __dropPacketProbability = 0;
	public int getDropPacketProbability() {
		return __dropPacketProbability;
	}
	public void setDropPacketProbability(int value) {
		// Clamped to 0 to 100 like the delay probability, and likewise copied to the remote render
		// provider at link up, so later changes reach only links that come up afterwards.
		__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	/**
	 * Specifies the initial jitter buffer length.
	 */
	private int __jitterBufferLength = 100;
	public int getJitterBufferLength() {
		return __jitterBufferLength;
	}
	public void setJitterBufferLength(int value) {
		// Negative values become 0. The value is passed to the capture provider when a link comes
		// up.
		__jitterBufferLength = MathAssistant.max(value, 0);
	}

	/**
	 * Specifies the maximum jitter buffer length.
	 */
	private int __jitterBufferMaxLength = 300;
	public int getJitterBufferMaxLength() {
		return __jitterBufferMaxLength;
	}
	public void setJitterBufferMaxLength(int value) {
		// Negative values become 0; nothing here checks it against the initial length.
		__jitterBufferMaxLength = MathAssistant.max(value, 0);
	}

	/**
	 * Undoes what onStreamLinkUp and onStreamLinkInit attached to the link, in reverse: ends the
	 * remote stream, detaches the remote render provider, then clears the local render provider.
	 */
	final void onStreamLinkDown(StreamLinkDownArgs e) {
		try {
			// Ending the remote stream also covers the track that onStreamLinkUp added to it.
			MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
			if (remoteStream != null) {
				remoteStream.end();
			}

			// Detach the remote audio render provider from the local audio track.
			if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
				MediaStreamTrack localAudioTrack = _localStream.getAudioTracks()[0];
				RemoteAudioRenderProvider renderProvider = LinkExtensions.getRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
				if (renderProvider != null) {
					localAudioTrack.removeAudioRender(renderProvider);
					LinkExtensions.unsetRemoteAudioRenderProvider(e.getLink(), e.getStreamIndex());
				}
			}

			// Unset the local audio render provider.
			LinkExtensions.unsetLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());
		} catch (Exception ex) {
			// Errors are logged, not thrown, so a failing step stops the remaining cleanup for
			// this link.
			Log.error(
				"Could not process audio stream link down event.",
				ex
			);
		}
	}

	/**
	 * Asks the local stream's factory for a render provider for this peer and stores it on the
	 * link under the stream index, where onStreamLinkUp picks it up.
	 */
	final void onStreamLinkInit(StreamLinkInitArgs e) {
		// Raised when negotiated audio is initializing on a link.
		try {
			SingleFunction<CreateAudioRenderProviderArgs,AudioRenderProvider> createAudioRenderProviderCallback = _localStream.getCreateAudioRenderProvider();

			// A null factory is logged as an error and no provider is stored, so onStreamLinkUp
			// later finds none and attaches no local render.
			if (createAudioRenderProviderCallback == null) {
				Log.error("Audio stream initialized for a new peer link, but local media stream has been stopped!");
			} else {
				CreateAudioRenderProviderArgs args = new CreateAudioRenderProviderArgs();
				args.setPeerId(e.getPeerId());
				args.setPeerState(e.getPeerState());

				// The peer id and state are passed in args so the factory can build a provider for
				// this peer.
				AudioRenderProvider renderProvider = createAudioRenderProviderCallback.invoke(args);
				if (renderProvider == null) {
					Log.warn("Audio stream initialized for a new peer link, but no audio render provider could be found. Incoming audio will be discarded. GetMediaArgs.CreateAudioRenderProvider must be set to render audio media (no default exists for this platform).");
				} else {
					// Set the audio render provider.
					LinkExtensions.setLocalAudioRenderProvider(e.getLink(), renderProvider, e.getStreamIndex());
				}
			}
		} catch (Exception ex) {
			Log.error(
				"Could not process audio stream link init event.",
				ex
			);
		}
	}

	/**
	 * Matches the negotiated formats to registrations, then builds the pipeline: a remote render
	 * provider on the local track, decoders, a capture provider for incoming audio, and a track
	 * holding it in the remote stream.
	 */
	final void onStreamLinkUp(StreamLinkUpArgs e) {
		try {
			// Ensure we have a negotiated stream.
			if (e.getNegotiatedStream() == null) {
				Log.error("Could not find negotiated audio stream. Perhaps the peer did not include an audio stream in their offer/answer.");
			} else {
				ArrayList<StreamFormat> negotiatedFormats = new ArrayList<StreamFormat>();
				ArrayList<AudioRegistration> negotiatedRegistrations = new ArrayList<AudioRegistration>();
				// Each match adds the format and the registration at the same index, so the two
				// lists stay paired. A format can pair with several registrations, and the pair
				// order follows the order of the negotiated formats.
				for (StreamFormat format : e.getNegotiatedStream().getFormats()) {
					for (AudioRegistration registration : AudioStream.getRegistrations(format.getEncodingName())) {
						boolean matched = true;

						// Match clock rate and encoding parameters.
						String encodingParameters = registration.getEncodingParameters();
						// A pair needs equal clock rates and equal encoding parameters, where a
						// null registration value matches only a null format value.
						if (
							registration.getClockRate() != format.getClockRate() ||
							(encodingParameters == null ? encodingParameters != format.getEncodingParameters() : !encodingParameters.equals(format.getEncodingParameters()))
						) {
							matched = false;
						}

						if (matched) {
							negotiatedFormats.add(format);
							negotiatedRegistrations.add(registration);
						}
					}
				}
				// The first pair sets the clock rate and channels for both render providers. For
				// example, if the peer lists PCMA then PCMU, the pairs are PCMA then PCMU and
				// PCMA's 8000 Hz and one channel are used.
				if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0) {
					StreamFormat negotiatedFormat = ArrayListExtensions.getItem(negotiatedFormats).get(0);
					AudioRegistration negotiatedRegistration = ArrayListExtensions.getItem(negotiatedRegistrations).get(0);

					// Remote audio.
					MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());
					RemoteAudioRenderProvider remoteRenderProvider = null;
					// Only attach a remote provider if the local stream has an audio track.
					if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
						// Drop and delay settings and the encode bypass are copied now, so later
						// changes to this stream do not reach this provider.
						remoteRenderProvider = new RemoteAudioRenderProvider(e.getConference(), e.getLink(), this, negotiatedFormat, negotiatedRegistration);
						remoteRenderProvider.setDropPacketProbability(getDropPacketProbability());
						remoteRenderProvider.setDelayPacketProbability(getDelayPacketProbability());
						remoteRenderProvider.setDelayPacketMaximum(getDelayPacketMaximum());
						remoteRenderProvider.setBypassEncode(getBypassEncode());
						// It is stored before initialization so onStreamLinkDown can still detach
						// it if initialization fails.
						LinkExtensions.setRemoteAudioRenderProvider(e.getLink(), remoteRenderProvider, e.getStreamIndex());
						try {
							AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
							args.setLocalStream(_localStream);
							args.setRemoteStream(remoteStream);
							args.setClockRate(negotiatedRegistration.getClockRate());
							args.setChannels(negotiatedRegistration.getChannels());
							remoteRenderProvider.initializeInternal(args);
						} catch (Exception ex) {
							Log.error(
								"Could not initialize remote audio render provider.",
								ex
							);
						}
						// Attached to the first local audio track even when initialization threw
						// above.
						_localStream.getAudioTracks()[0].addAudioRender(remoteRenderProvider);
					}

					// Create codecs.
					ArrayList<AudioCodec> localCodecs = new ArrayList<AudioCodec>();
					// One decoder is created for every pair, not just the first, so the capture
					// provider can handle each negotiated format.
					for (int index = 0; index < ArrayListExtensions.getCount(negotiatedRegistrations); index++) {
						Log.infoFormat("Creating audio decoder: {0}", new String[] { ArrayListExtensions.getItem(negotiatedRegistrations).get(index).getKey() });
						try {
							AudioCodec audioCodec = ArrayListExtensions.getItem(negotiatedRegistrations).get(index).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
							// Uses the payload type from the negotiated format, not the
							// registration's static one, so a format negotiated as 96 gets a
							// decoder tagged 96.
							audioCodec.setPayloadType(ArrayListExtensions.getItem(negotiatedFormats).get(index).getPayloadType());
							localCodecs.add(audioCodec);
						} catch (Exception ex) {
							Log.error(
								StringExtensions.format("Could not create audio decoder: {0}", ArrayListExtensions.getItem(negotiatedRegistrations).get(index).getKey()),
								ex
							);
						}
					}

					// Remote audio capture.
					RemoteAudioCaptureProvider localCaptureProvider = new RemoteAudioCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), localCodecs.toArray(new AudioCodec[0]), remoteRenderProvider, getJitterBufferLength(), getJitterBufferMaxLength());
					// The capture provider receives the decoders, the remote render provider (null
					// when the local stream has no audio track) and both jitter lengths; the PLC
					// and decode bypass settings are copied before it starts.
					localCaptureProvider.setDisablePLC(getDisablePLC());
					localCaptureProvider.setBypassDecode(getBypassDecode());
					try {
						// A failed start is logged, and the track is still built and added below.
						localCaptureProvider.startInternal();
					} catch (Exception ex) {
						Log.error(
							"Could not start remote audio capture provider.",
							ex
						);
					}
					// This is the provider stored by onStreamLinkInit; it is null if that step
					// stored none.
					AudioRenderProvider localRenderProvider = LinkExtensions.getLocalAudioRenderProvider(e.getLink(), e.getStreamIndex());
					if (localRenderProvider != null) {
						try {
							AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
							args.setLocalStream(_localStream);
							args.setRemoteStream(remoteStream);
							args.setClockRate(negotiatedRegistration.getClockRate());
							args.setChannels(negotiatedRegistration.getChannels());
							localRenderProvider.initializeInternal(args);
						} catch (Exception ex) {
							Log.error(
								"Could not initialize local audio render provider.",
								ex
							);
						}
					}
					// The capture provider feeds this track, and the local render provider, when
					// present, plays it.
					MediaStreamTrack localTrack = MediaStreamTrack.fromAudioCapture(localCaptureProvider, false);
					if (localRenderProvider != null) {
						localTrack.addAudioRender(localRenderProvider);
					}
					// Putting the track in the remote stream ties its lifetime to the end() call
					// in onStreamLinkDown.
					remoteStream.addAudioTrack(localTrack);
				} else {
					// With no pair, nothing is attached and incoming audio on this link is not
					// decoded.
					Log.warn("No matching audio registrations found for active audio stream.");
				}
			}
		} catch (Exception ex) {
			Log.error(
				"Could not process audio stream link up event.",
				ex
			);
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is to an inferred type parameter, so checked exceptions pass through without a
		// throws clause; the RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}

}
