/*
 * Wraps one audio or video capture source and fans each captured frame out to a list of render
 * providers, tracking mute state and raising public events along the way. The static factories
 * call initialize(), which builds the adapter handlers, and only then attach the capture, because
 * the capture setter subscribes those adapters to the provider. On a local track each frame is
 * encoded separately for every remote render, with encoders cached by registration key and
 * optional peer id; on any other track the raw buffer goes straight to each render. Mute and
 * unmute events from captures and renders set two shared flags and raise the track's own
 * listeners, while a capture disconnect calls end(). end() runs once, detaching and destroying
 * captures, renders and encoders before raising the ended listeners and dropping the adapters.
 * Render lists and encoder maps each have their own lock, and readers work on array copies.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaStreamTrack
{
    /**
     * Cleared when the capture is set to null; every frame and mute handler below checks it, so a
     * disabled track drops frames and ignores mute changes, while disconnect handlers still end
     * the track.
     */
    private boolean _enabled;
    private boolean _ended;
    /**
     * Guards only the check-and-set of the ended flag in end(), so the teardown after it runs at
     * most once per track.
     */
    private Object _endedLock = new Object();

    public boolean getEnded()
    {
        return this._ended;
    }

    private void setEnded(boolean value)
    {
        this._ended = value;
    }

    private boolean _local;

    public boolean getLocal()
    {
        return this._local;
    }

    private void setLocal(boolean value)
    {
        this._local = value;
    }

    /**
     * Set by whichever capture setter last attached a non-null provider; clearing the capture
     * leaves it unchanged.
     */
    private MediaStreamTrackKind _kind;

    public MediaStreamTrackKind getKind()
    {
        return this._kind;
    }

    private void setKind(MediaStreamTrackKind value)
    {
        this._kind = value;
    }

    private String _label;

    public String getLabel()
    {
        return this._label;
    }

    private void setLabel(String value)
    {
        this._label = value;
    }

    private MediaStreamTrackState _state;

    public MediaStreamTrackState getState()
    {
        return this._state;
    }

    private void setState(MediaStreamTrackState value)
    {
        this._state = value;
    }

    private SingleAction _onCaptureMuted;

    /**
     * Listeners are combined with Delegate.combine, so several can be registered; each is invoked
     * with this track as its argument.
     */
    public void addOnCaptureMuted(SingleAction value)
    {
        this._onCaptureMuted = Delegate.<SingleAction>combine(this._onCaptureMuted, value);
    }

    public void removeOnCaptureMuted(SingleAction value)
    {
        this._onCaptureMuted = Delegate.<SingleAction>remove(this._onCaptureMuted, value);
    }

    private SingleAction _onRenderMuted;

    public void addOnRenderMuted(SingleAction value)
    {
        this._onRenderMuted = Delegate.<SingleAction>combine(this._onRenderMuted, value);
    }

    public void removeOnRenderMuted(SingleAction value)
    {
        this._onRenderMuted = Delegate.<SingleAction>remove(this._onRenderMuted, value);
    }

    private SingleAction _onCaptureUnmuted;

    public void addOnCaptureUnmuted(SingleAction value)
    {
        this._onCaptureUnmuted = Delegate.<SingleAction>combine(this._onCaptureUnmuted, value);
    }

    public void removeOnCaptureUnmuted(SingleAction value)
    {
        this._onCaptureUnmuted = Delegate.<SingleAction>remove(this._onCaptureUnmuted, value);
    }

    private SingleAction _onRenderUnmuted;

    public void addOnRenderUnmuted(SingleAction value)
    {
        this._onRenderUnmuted = Delegate.<SingleAction>combine(this._onRenderUnmuted, value);
    }

    public void removeOnRenderUnmuted(SingleAction value)
    {
        this._onRenderUnmuted = Delegate.<SingleAction>remove(this._onRenderUnmuted, value);
    }

    /**
     * Raised from end() only after captures, renders and encoders have been released.
     */
    private SingleAction _onEnded;

    public void addOnEnded(SingleAction value)
    {
        this._onEnded = Delegate.<SingleAction>combine(this._onEnded, value);
    }

    public void removeOnEnded(SingleAction value)
    {
        this._onEnded = Delegate.<SingleAction>remove(this._onEnded, value);
    }

    /**
     * Public listeners receive the track and the AudioFrameCapturedArgs before the frame is
     * encoded or rendered.
     */
    private DoubleAction _onAudioCaptured;

    public void addOnAudioCaptured(DoubleAction value)
    {
        this._onAudioCaptured = Delegate.<DoubleAction>combine(this._onAudioCaptured, value);
    }

    public void removeOnAudioCaptured(DoubleAction value)
    {
        this._onAudioCaptured = Delegate.<DoubleAction>remove(this._onAudioCaptured, value);
    }

    /**
     * Adapter handlers created in initialize() and subscribed to the capture and render providers;
     * end() nulls them, so initialize() must run before any provider is attached.
     */
    private SingleAction _onAudioFrameCapturedEvent;
    /**
     * Public listeners receive the track and the VideoFrameCapturedArgs before the frame is
     * encoded or rendered.
     */
    private DoubleAction _onVideoCaptured;

    public void addOnVideoCaptured(DoubleAction value)
    {
        this._onVideoCaptured = Delegate.<DoubleAction>combine(this._onVideoCaptured, value);
    }

    public void removeOnVideoCaptured(DoubleAction value)
    {
        this._onVideoCaptured = Delegate.<DoubleAction>remove(this._onVideoCaptured, value);
    }

    private SingleAction _onVideoFrameCapturedEvent;
    /**
     * Mute, unmute and disconnect adapters, one per media kind, follow the same lifecycle as the
     * frame adapters above.
     */
    private SingleAction _onAudioCaptureMutedEvent;
    private SingleAction _onVideoCaptureMutedEvent;
    private SingleAction _onAudioCaptureUnmutedEvent;
    private SingleAction _onVideoCaptureUnmutedEvent;
    private SingleAction _onAudioRenderMutedEvent;
    private SingleAction _onVideoRenderMutedEvent;
    private SingleAction _onAudioRenderUnmutedEvent;
    private SingleAction _onVideoRenderUnmutedEvent;
    private SingleAction _onAudioDisconnectedEvent;
    private SingleAction _onVideoDisconnectedEvent;

    /**
     * Shared by audio and video captures: whichever capture mute or unmute event arrives last
     * decides its value.
     */
    private boolean __captureMuted;

    public boolean getIsCaptureMuted()
    {
        return this.__captureMuted;
    }

    /**
     * Shared by all audio and video renders: any one muting sets it and any one unmuting clears
     * it, so it reflects the most recent event only.
     */
    private boolean __renderMuted;

    public boolean getIsRenderMuted()
    {
        return this.__renderMuted;
    }

    public boolean getEnabled()
    {
        return this._enabled;
    }

    private void setEnabled(boolean value)
    {
        this._enabled = value;
    }

    private AudioCaptureProvider __audioCapture;

    /**
     * Reads the audio capture's volume; a track without one, such as a video track, reports 1.
     */
    public float getCaptureVolume()
    {
        AudioCaptureProvider audioCapture =
            getAudioCapture();
        return audioCapture != null ? audioCapture.getVolume() : 1f;
    }

    /**
     * Reports only the first audio render's volume; with no renders it reports 1.
     */
    public float getRenderVolume()
    {
        AudioRenderProvider[] audioRenders =
            getAudioRenders();
        return audioRenders != null && 0 < ArrayExtensions.getLength(audioRenders) ? audioRenders[0].getVolume() : 1f;
    }

    /**
     * Only a remote audio capture carries the PLC flag; any other capture, or none, reads as
     * false.
     */
    public boolean getDisablePLC()
    {
        AudioCaptureProvider audioCapture =
            getAudioCapture();
        RemoteAudioCaptureProvider remoteAudioCapture;
        if (audioCapture != null &&
            (remoteAudioCapture = Global.<RemoteAudioCaptureProvider>tryCast(audioCapture, RemoteAudioCaptureProvider.class)) != null)
        {
            return remoteAudioCapture.getDisablePLC();
        }
        return false;
    }

    /**
     * Only a remote video capture carries the PLI flag; any other capture, or none, reads as
     * false.
     */
    public boolean getDisablePLI()
    {
        VideoCaptureProvider videoCapture =
            getVideoCapture();
        RemoteVideoCaptureProvider remoteVideoCapture;
        if (videoCapture != null &&
            (remoteVideoCapture = Global.<RemoteVideoCaptureProvider>tryCast(videoCapture, RemoteVideoCaptureProvider.class)) != null)
        {
            return remoteVideoCapture.getDisablePLI();
        }
        return false;
    }

    /**
     * Does nothing when the track has no audio capture.
     */
    public void setCaptureVolume(float value)
    {
        AudioCaptureProvider audioCapture =
            getAudioCapture();
        if (audioCapture != null)
        {
            audioCapture.setVolume(value);
        }
    }

    /**
     * Writes the same volume to every audio render attached at the time of the call; renders added
     * afterwards are not updated.
     */
    public void setRenderVolume(float value)
    {
        AudioRenderProvider[] audioRenders =
            getAudioRenders();
        if (audioRenders != null)
        {
            for (AudioRenderProvider audioRender : audioRenders)
            {
                audioRender.setVolume(value);
            }
        }
    }

    /**
     * Ignored unless the capture is a remote audio capture, matching what getDisablePLC reads.
     */
    public void setDisablePLC(boolean value)
    {
        AudioCaptureProvider audioCapture =
            getAudioCapture();
        RemoteAudioCaptureProvider remoteAudioCapture;
        if (audioCapture != null &&
            (remoteAudioCapture = Global.<RemoteAudioCaptureProvider>tryCast(audioCapture, RemoteAudioCaptureProvider.class)) != null)
        {
            remoteAudioCapture.setDisablePLC(value);
        }
    }

    public void setDisablePLI(boolean value)
    {
        VideoCaptureProvider videoCapture =
            getVideoCapture();
        RemoteVideoCaptureProvider remoteVideoCapture;
        if (videoCapture != null &&
            (remoteVideoCapture = Global.<RemoteVideoCaptureProvider>tryCast(videoCapture, RemoteVideoCaptureProvider.class)) != null)
        {
            remoteVideoCapture.setDisablePLI(value);
        }
    }

    /**
     * Package-level accessor used by the volume, PLC and mute methods; it returns null once end()
     * has run.
     */
    AudioCaptureProvider getAudioCapture()
    {
        return __audioCapture;
    }

    /**
     * Swaps the audio source: the old provider is unsubscribed, stopped and destroyed, and the new
     * one is subscribed to this track's adapters and supplies the track's kind and label.
     */
    private void setAudioCapture(AudioCaptureProvider value) {
        // Change test that tolerates a null current value: from null it fires for any non-null
        // value, otherwise only when equals() differs, so assigning the same provider again does
        // nothing and never subscribes twice.
        if (__audioCapture == null ? __audioCapture != value : !__audioCapture.equals(value)) {
            if (__audioCapture != null) {
                // Handlers are removed before stopping, so events the old provider raises while
                // stopping or being destroyed no longer reach this track.
                __audioCapture.removeOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.removeOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.removeOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.removeOnDisconnected(_onAudioDisconnectedEvent);
                // A failure here is logged and swallowed so the new provider is still attached.
                try {
                    __audioCapture.stopInternal();
                    __audioCapture.destroyInternal();
                }
                catch (Exception ex) {
                    Log.error("Could not stop/destroy previous audio capture.", ex);
                }
            }
            __audioCapture = value;
            if (__audioCapture != null) {
                // Subscribing needs the adapters created by initialize(); the factories call it
                // first.
                __audioCapture.addOnFrame(_onAudioFrameCapturedEvent);
                __audioCapture.addOnMuted(_onAudioCaptureMutedEvent);
                __audioCapture.addOnUnmuted(_onAudioCaptureUnmutedEvent);
                __audioCapture.addOnDisconnected(_onAudioDisconnectedEvent);

                setKind(MediaStreamTrackKind.Audio);
                setLabel(__audioCapture.getLabel());
                setEnabled(true);
            }
            else {
                // Clearing the capture disables the track but leaves kind and label as they were.
                setEnabled(false);
            }
        }
    }

    private VideoCaptureProvider __videoCapture;

    VideoCaptureProvider getVideoCapture()
    {
        return __videoCapture;
    }

    /**
     * Same swap and subscription rules as setAudioCapture, for the video source.
     */
    void setVideoCapture(VideoCaptureProvider value) {
        if (__videoCapture == null ? __videoCapture != value : !__videoCapture.equals(value)) {
            if (__videoCapture != null) {
                __videoCapture.removeOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.removeOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.removeOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.removeOnDisconnected(_onVideoDisconnectedEvent);
                try {
                    __videoCapture.stopInternal();
                    __videoCapture.destroyInternal();
                }
                catch (Exception ex) {
                    Log.error("Could not stop/destroy previous video capture.", ex);
                }
            }
            __videoCapture = value;
            if (__videoCapture != null) {
                __videoCapture.addOnFrame(_onVideoFrameCapturedEvent);
                __videoCapture.addOnMuted(_onVideoCaptureMutedEvent);
                __videoCapture.addOnUnmuted(_onVideoCaptureUnmutedEvent);
                __videoCapture.addOnDisconnected(_onVideoDisconnectedEvent);

                setKind(MediaStreamTrackKind.Video);
                setLabel(__videoCapture.getLabel());
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
    }

    /**
     * Renders receive every frame in the order they were added; the list allows duplicates.
     */
    private ArrayList<AudioRenderProvider> __audioRenders = new ArrayList<AudioRenderProvider>();
    private ArrayList<VideoRenderProvider> __videoRenders = new ArrayList<VideoRenderProvider>();
    /**
     * Separate locks per list and per encoder map keep the audio and video paths from blocking
     * each other.
     */
    private Object __audioRendersLock = new Object();
    private Object __videoRendersLock = new Object();

    /**
     * Encoders cached per registration key, or per key and peer id, so each is created once and
     * reused for every later frame until end().
     */
    private HashMap<String, AudioCodec> __audioEncoders = new HashMap<String, AudioCodec>();
    private HashMap<String, VideoCodec> __videoEncoders = new HashMap<String, VideoCodec>();
    private Object __audioEncodersLock = new Object();
    private Object __videoEncodersLock = new Object();

    /**
     * Returns a copy taken under the lock, so callers iterate without holding it while renders are
     * added or removed on other threads.
     */
    AudioRenderProvider[] getAudioRenders()
    {
        synchronized (__audioRendersLock)
        {
            return (AudioRenderProvider[])__audioRenders.toArray(new AudioRenderProvider[0]);
        }
    }

    VideoRenderProvider[] getVideoRenders()
    {
        synchronized (__videoRendersLock)
        {
            return (VideoRenderProvider[])__videoRenders.toArray(new VideoRenderProvider[0]);
        }
    }

    /**
     * Looks up or lazily creates the encoder that one remote render needs for the current frame.
     */
    private AudioCodec getAudioCodec(AudioRegistration registration, Conference conference, Link link, String peerId, Object peerState) {
        String key;
        boolean codecExists;
        Holder<AudioCodec> codec;
        synchronized (__audioEncodersLock) {
            key = registration.getKey();
            // A peer-specific render gets its own encoder: key K with peer P becomes K:P, while
            // renders reached with a null peer id share the plain K entry.
            if (peerId != null) {
                key = StringExtensions.concat(key, ":", peerId);
            }
            codec = new Holder<AudioCodec>(null);
            // Lookup and creation happen under one lock, so two threads capturing at once cannot
            // both create the encoder for the same key.
            codecExists = HashMapExtensions.tryGetValue(__audioEncoders, key, codec);
            if (!codecExists)
            {
                Log.infoFormat("Creating audio encoder: {0}", key);
                // If createCodec throws, nothing is cached and null is returned; the caller skips
                // that render for this frame and the next frame tries again.
                try {
                    codec.setValue(registration.createCodec(CodecUsage.Encoder, conference, link, peerId, peerState));
                    HashMapExtensions.<String, AudioCodec>getItem(__audioEncoders).put(key, codec.getValue());
                }
                catch (Exception ex) {
                    Log.error(StringExtensions.format("Could not create audio encoder: {0}", key), ex);
                }
            }
        }
        // The cached or newly created encoder, or null when creation failed.
        return codec.getValue();
    }

    /**
     * Video twin of getAudioCodec with the same key, locking and caching rules.
     */
    private VideoCodec getVideoCodec(VideoRegistration registration, Conference conference, Link link, String peerId, Object peerState) {
        String key;
        boolean codecExists;
        Holder<VideoCodec> codec;
        synchronized (__videoEncodersLock) {
            key = registration.getKey();
            if (peerId != null) {
                key = StringExtensions.concat(key, ":", peerId);
            }
            codec = new Holder<VideoCodec>(null);
            codecExists = HashMapExtensions.tryGetValue(__videoEncoders, key, codec);
            if (!codecExists)
            {
                Log.infoFormat("Creating video encoder: {0}", key);
                try {
                    codec.setValue(registration.createCodec(CodecUsage.Encoder, conference, link, peerId, peerState));
                    HashMapExtensions.<String, VideoCodec>getItem(__videoEncoders).put(key, codec.getValue());
                }
                catch (Exception ex) {
                    Log.error(StringExtensions.format("Could not create video encoder: {0}", key), ex);
                }
            }
        }
        return codec.getValue();
    }

    /**
     * Unsubscribes the render's mute handlers and reports whether it was in the list; the render
     * is not destroyed here, unlike in end().
     */
    boolean removeAudioRender(AudioRenderProvider audioRender)
    {
        synchronized (__audioRendersLock)
        {
            audioRender.removeOnMuted(_onAudioRenderMutedEvent);
            audioRender.removeOnUnmuted(_onAudioRenderUnmutedEvent);
            return __audioRenders.remove(audioRender);
        }
    }

    boolean removeVideoRender(VideoRenderProvider videoRender)
    {
        synchronized (__videoRendersLock)
        {
            videoRender.removeOnMuted(_onVideoRenderMutedEvent);
            videoRender.removeOnUnmuted(_onVideoRenderUnmutedEvent);
            return __videoRenders.remove(videoRender);
        }
    }

    /**
     * Subscribes the render's mute and unmute events to this track's adapters, then appends it; no
     * duplicate check is made.
     */
    void addAudioRender(AudioRenderProvider audioRender)
    {
        synchronized (__audioRendersLock)
        {
            audioRender.addOnMuted(_onAudioRenderMutedEvent);
            audioRender.addOnUnmuted(_onAudioRenderUnmutedEvent);
            __audioRenders.add(audioRender);
        }
    }

    void addVideoRender(VideoRenderProvider videoRender)
    {
        synchronized (__videoRendersLock)
        {
            videoRender.addOnMuted(_onVideoRenderMutedEvent);
            videoRender.addOnUnmuted(_onVideoRenderUnmutedEvent);
            __videoRenders.add(videoRender);
        }
    }

    /**
     * Tears the track down: captures, renders and encoders are released, then ended listeners are
     * notified and the adapters dropped. It is reached directly or through a capture's
     * disconnected event.
     */
    void end() {
        // ensure all disposals only happen once.
        synchronized (_endedLock) {
            // A second call, whether explicit or from a disconnect event, returns here without
            // repeating the teardown.
            if (getEnded()) {
                return;
            }
            setEnded(true);
        }

        try {
            // dispose of captures.
            setAudioCapture(null);
            // Setting each capture to null reuses the setters' unsubscribe, stop and destroy path
            // and disables the track, so frames still arriving are dropped.
            setVideoCapture(null);

            // dispose of renders.
            synchronized (__audioRendersLock) {
                // Render destroy calls have no try of their own: an exception jumps to the outer
                // catch, skipping the remaining steps including the ended event.
                for (AudioRenderProvider audioRender : __audioRenders)
                {
                    audioRender.destroyInternal();
                }
                __audioRenders = new ArrayList<AudioRenderProvider>();
            }
            synchronized (__videoRendersLock) {
                for (VideoRenderProvider videoRender : __videoRenders)
                {
                    videoRender.destroyInternal();
                }
                __videoRenders = new ArrayList<VideoRenderProvider>();
            }

            synchronized (__audioEncodersLock) {
                // Each encoder is destroyed inside its own try, so one failure is logged and the
                // rest are still destroyed.
                for (AudioCodec __audioEncoder : HashMapExtensions.getValues(__audioEncoders))
                {
                    Log.infoFormat("Destroying audio encoder: {0}", __audioEncoder.getKey());
                    try {
                        __audioEncoder.destroyInternal();
                    }
                    catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy audio encoder: {0}", __audioEncoder.getKey()), ex);
                    }
                }
                __audioEncoders = new HashMap<String, AudioCodec>();
            }
            synchronized (__videoEncodersLock) {
                for (VideoCodec __videoEncoder : HashMapExtensions.getValues(__videoEncoders))
                {
                    Log.infoFormat("Destroying video encoder: {0}", __videoEncoder.getKey());
                    try {
                        __videoEncoder.destroyInternal();
                    }
                    catch (Exception ex) {
                        Log.error(StringExtensions.format("Could not destroy video encoder: {0}", __videoEncoder.getKey()), ex);
                    }
                }
                __videoEncoders = new HashMap<String, VideoCodec>();
            }

            // end the track.
            if (_onEnded != null) {
                // Listeners run after all teardown, so a handler sees a track with no captures,
                // renders or encoders.
                _onEnded.invoke(this);
            }

            // clear captures and renders events.
            _onAudioFrameCapturedEvent = null;
            _onVideoFrameCapturedEvent = null;
            _onAudioCaptureMutedEvent = null;
            _onVideoCaptureMutedEvent = null;
            _onAudioCaptureUnmutedEvent = null;
            _onVideoCaptureUnmutedEvent = null;
            _onAudioRenderMutedEvent = null;
            _onVideoRenderMutedEvent = null;
            _onAudioRenderUnmutedEvent = null;
            _onVideoRenderUnmutedEvent = null;
            _onAudioDisconnectedEvent = null;
            _onVideoDisconnectedEvent = null;
        }
        catch (Exception ex) {
            // Any failure that reaches here is logged; the ended flag stays set, so a later end()
            // returns early instead of retrying.
            Log.error("Could not end media track.", ex);
        }
    }

    /**
     * Records whether the track encodes frames for remote renders (local) or passes them straight
     * through (not local), then builds twelve adapters, each casting the event's argument to its
     * typed args and forwarding to the matching on* method.
     */
    private void initialize(boolean local) {
        // set local.
        this.setLocal(local);

        // configure events.
        _onAudioFrameCapturedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioFrameCaptured((AudioFrameCapturedArgs)o);
            }
        };
        _onVideoFrameCapturedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoFrameCaptured((VideoFrameCapturedArgs)o);
            }
        };
        _onAudioCaptureMutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioCaptureMuted((AudioCaptureMutedArgs)o);
            }
        };
        _onVideoCaptureMutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoCaptureMuted((VideoCaptureMutedArgs)o);
            }
        };
        _onAudioCaptureUnmutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioCaptureUnmuted((AudioCaptureUnmutedArgs)o);
            }
        };
        _onVideoCaptureUnmutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoCaptureUnmuted((VideoCaptureUnmutedArgs)o);
            }
        };
        _onAudioRenderMutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioRenderMuted((AudioRenderMutedArgs)o);
            }
        };
        _onVideoRenderMutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoRenderMuted((VideoRenderMutedArgs)o);
            }
        };
        _onAudioRenderUnmutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioRenderUnmuted((AudioRenderUnmutedArgs)o);
            }
        };
        _onVideoRenderUnmutedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoRenderUnmuted((VideoRenderUnmutedArgs)o);
            }
        };
        _onAudioDisconnectedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onAudioDisconnected((AudioCaptureDisconnectedArgs)o);
            }
        };
        _onVideoDisconnectedEvent = new SingleAction(this) {
            @Override
            protected void invokeDynamic(Object o) {
                onVideoDisconnected((VideoCaptureDisconnectedArgs)o);
            }
        };
    }

    /**
     * Mutes every audio render, then every video render. The result is true only while every call
     * made returned true; after the first false the && short-circuits, so mute() is not called on
     * the remaining renders and the result stays false.
     */
    public boolean muteRender()
    {
        boolean result = true;

        AudioRenderProvider[] audioRenders =
            getAudioRenders();
        if (audioRenders != null)
        {
            for (AudioRenderProvider audioRender : audioRenders)
            {
                if (result && audioRender.mute())
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        VideoRenderProvider[] videoRenders =
            getVideoRenders();
        if (videoRenders != null)
        {
            for (VideoRenderProvider videoRender : videoRenders)
            {
                if (result && videoRender.mute())
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * The result is the video capture's mute() value when one is set, otherwise the audio
     * capture's, and true when neither is set.
     */
    public boolean muteCapture()
    {
        boolean result = true;

        AudioCaptureProvider audioCapture =
            getAudioCapture();
        if (audioCapture != null)
        {
            result = audioCapture.mute();
        }

        VideoCaptureProvider videoCapture =
            getVideoCapture();
        if (videoCapture != null)
        {
            result = videoCapture.mute();
        }

        return result;
    }

    /**
     * Same short-circuit rule as muteRender: renders after the first failed unmute are not called.
     */
    public boolean unmuteRender()
    {
        boolean result = true;

        AudioRenderProvider[] audioRenders =
            getAudioRenders();
        if (audioRenders != null)
        {
            for (AudioRenderProvider audioRender : audioRenders)
            {
                if (result && audioRender.unmute())
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        VideoRenderProvider[] videoRenders =
            getVideoRenders();
        if (videoRenders != null)
        {
            for (VideoRenderProvider videoRender : videoRenders)
            {
                if (result && videoRender.unmute())
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Result follows the same precedence as muteCapture.
     */
    public boolean unmuteCapture()
    {
        boolean result = true;

        AudioCaptureProvider audioCapture =
            getAudioCapture();
        if (audioCapture != null)
        {
            result = audioCapture.unmute();
        }

        VideoCaptureProvider videoCapture =
            getVideoCapture();
        if (videoCapture != null)
        {
            result = videoCapture.unmute();
        }

        return result;
    }

    /**
     * Called for each captured audio frame through the frame adapter; nothing at all happens once
     * the track is disabled.
     */
    final void onAudioFrameCaptured(AudioFrameCapturedArgs audioFrameCaptured)
    {
        if (getEnabled())
        {
            if (_onAudioCaptured != null)
            {
                _onAudioCaptured.invoke(this, audioFrameCaptured);
            }

            AudioRenderProvider[] audioRenders =
                getAudioRenders();
            // A local track encodes the frame separately for each render; any other track hands
            // the buffer as is to each render.
            if (getLocal())
            {
                for (AudioRenderProvider audioRender : audioRenders)
                {
                    // Every render on a local track must be a RemoteAudioRenderProvider; any other
                    // type makes this cast throw.
                    RemoteAudioRenderProvider remoteAudioRender =
                        (RemoteAudioRenderProvider)audioRender;

                    boolean shouldRender = true;
                    Link link = null;
                    String peerId = null;
                    Object peerState = null;
                    // Filtering applies only when the frame names target peers and the render has
                    // a link. Example: peers {a, b} and a render linked to peer c gives
                    // shouldRender false, so c gets nothing; with no peer list every render is
                    // used and the encoder key has no peer suffix.
                    if (audioFrameCaptured.getPeerIds() != null && remoteAudioRender.getLink() != null) {
                        link = remoteAudioRender.getLink();
                        peerId = link.getPeerId();
                        peerState = link.getPeerState();
                        shouldRender = peerIdExists(peerId, audioFrameCaptured.getPeerIds());
                    }

                    if (shouldRender) {
                        AudioCodec audioCodec = getAudioCodec(remoteAudioRender.getRegistration(), remoteAudioRender.getConference(), link, peerId, peerState);
                        // A null codec, from a failed creation, skips this render for this frame
                        // only.
                        if (audioCodec != null)
                        {
                            // RTCP packets queued on the render are handed to the encoder before
                            // this frame is encoded.
                            RTCPPacket[] rtcpPackets = remoteAudioRender.dequeueRtcpPackets();
                            if (rtcpPackets != null) {
                                audioCodec.processRTCP(rtcpPackets);
                            }

                            // With bypass set the buffer is rendered without being encoded by this
                            // codec.
                            if (!remoteAudioRender.getBypassEncode()) {
                                audioFrameCaptured.getBuffer().encode(audioCodec);
                            }

                            remoteAudioRender.renderInternal(audioFrameCaptured.getBuffer());
                        }
                    }
                }
            }
            else
            {
                // Non-local tracks render the captured buffer directly, with no encoding, RTCP
                // handling or peer filtering.
                for (AudioRenderProvider audioRender : audioRenders) {
                    audioRender.renderInternal(audioFrameCaptured.getBuffer());
                }
            }
        }
    }

    /**
     * Video twin of onAudioFrameCaptured: the same enabled check, listener call, peer filtering,
     * RTCP, bypass and per-key encoder rules apply.
     */
    final void onVideoFrameCaptured(VideoFrameCapturedArgs videoFrameCaptured) {
        if (getEnabled())
        {
            if (_onVideoCaptured != null)
            {
                _onVideoCaptured.invoke(this, videoFrameCaptured);
            }

            VideoRenderProvider[] videoRenders =
                getVideoRenders();
            if (getLocal())
            {
                for (VideoRenderProvider videoRender : videoRenders)
                {
                    RemoteVideoRenderProvider remoteVideoRender =
                        (RemoteVideoRenderProvider)videoRender;

                    boolean shouldRender = true;
                    Link link = null;
                    String peerId = null;
                    Object peerState = null;
                    if (videoFrameCaptured.getPeerIds() != null && remoteVideoRender.getLink() != null) {
                        link = remoteVideoRender.getLink();
                        peerId = link.getPeerId();
                        peerState = link.getPeerState();
                        shouldRender = peerIdExists(peerId, videoFrameCaptured.getPeerIds());
                    }

                    if (shouldRender) {
                        VideoCodec videoCodec = getVideoCodec(remoteVideoRender.getRegistration(), remoteVideoRender.getConference(), link, peerId, peerState);
                        if (videoCodec != null)
                        {
                            RTCPPacket[] rtcpPackets = remoteVideoRender.dequeueRtcpPackets();
                            if (rtcpPackets != null) {
                                videoCodec.processRTCP(rtcpPackets);
                            }

                            if (!remoteVideoRender.getBypassEncode()) {
                                videoFrameCaptured.getBuffer().encode(videoCodec);
                            }

                            remoteVideoRender.renderInternal(videoFrameCaptured.getBuffer());
                        }
                    }
                }
            }
            else
            {
                for (VideoRenderProvider videoRender : videoRenders) {
                    videoRender.renderInternal(videoFrameCaptured.getBuffer());
                }
            }
        }
    }

    /**
     * Pushes an external buffer to every audio render through render() rather than
     * renderInternal(); each render has its own try, so one failure is logged and the rest still
     * render.
     */
    public void renderAudio(AudioBuffer buffer) {
        for (AudioRenderProvider audioRender : getAudioRenders()) {
            try {
                audioRender.render(buffer);
            }
            catch (Exception ex) {
                Log.error("Could not render audio.", ex);
            }
        }
    }

    /**
     * Video twin of renderAudio with the same per-render error handling.
     */
    public void renderVideo(VideoBuffer buffer) {
        for (VideoRenderProvider videoRender : getVideoRenders()) {
            try {
                videoRender.render(buffer);
            }
            catch (Exception ex) {
                Log.error("Could not render video.", ex);
            }
        }
    }

    /**
     * Capture mute events set the shared capture flag and raise the capture-muted listeners; they
     * are ignored while the track is disabled.
     */
    final void onAudioCaptureMuted(AudioCaptureMutedArgs audioCaptureMuted) {
        if (getEnabled()) {
            __captureMuted = true;

            if (_onCaptureMuted != null) {
                _onCaptureMuted.invoke(this);
            }
        }
    }

    final void onVideoCaptureMuted(VideoCaptureMutedArgs videoCaptureMuted) {
        if (getEnabled()) {
            __captureMuted = true;

            if (_onCaptureMuted != null) {
                _onCaptureMuted.invoke(this);
            }
        }
    }

    /**
     * Clears the shared capture flag even if another capture kind is still muted, then raises the
     * unmuted listeners.
     */
    final void onAudioCaptureUnmuted(AudioCaptureUnmutedArgs audioCaptureUnmuted) {
        if (getEnabled()) {
            __captureMuted = false;

            if (_onCaptureUnmuted != null) {
                _onCaptureUnmuted.invoke(this);
            }
        }
    }

    final void onVideoCaptureUnmuted(VideoCaptureUnmutedArgs videoCaptureUnmuted) {
        if (getEnabled()) {
            __captureMuted = false;

            if (_onCaptureUnmuted != null) {
                _onCaptureUnmuted.invoke(this);
            }
        }
    }

    /**
     * Render events drive the shared render flag the same way capture events drive the capture
     * flag, and are likewise ignored while disabled.
     */
    final void onAudioRenderMuted(AudioRenderMutedArgs audioRenderMuted) {
        if (getEnabled()) {
            __renderMuted = true;

            if (_onRenderMuted != null) {
                _onRenderMuted.invoke(this);
            }
        }
    }

    final void onVideoRenderMuted(VideoRenderMutedArgs videoRenderMuted) {
        if (getEnabled()) {
            __renderMuted = true;

            if (_onRenderMuted != null) {
                _onRenderMuted.invoke(this);
            }
        }
    }

    final void onAudioRenderUnmuted(AudioRenderUnmutedArgs audioRenderUnmuted) {
        if (getEnabled()) {
            __renderMuted = false;

            if (_onRenderUnmuted != null) {
                _onRenderUnmuted.invoke(this);
            }
        }
    }

    final void onVideoRenderUnmuted(VideoRenderUnmutedArgs videoRenderUnmuted) {
        if (getEnabled()) {
            __renderMuted = false;

            if (_onRenderUnmuted != null) {
                _onRenderUnmuted.invoke(this);
            }
        }
    }

    /**
     * Losing either capture ends the whole track, releasing everything it holds; end() ignores any
     * second call.
     */
    final void onAudioDisconnected(AudioCaptureDisconnectedArgs audioCaptureDisconnected) {
        this.end();
    }

    final void onVideoDisconnected(VideoCaptureDisconnectedArgs videoCaptureDisconnected) {
        this.end();
    }

    /**
     * Linear scan that returns false for an empty array. A null peerId matches only a null entry,
     * compared with ==, and any other id is compared with equals().
     */
    private boolean peerIdExists(String peerId, String[] peerIds) {
        boolean result = false;
        for (String s : peerIds) {
            if (peerId == null ? peerId == s : peerId.equals(s)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The order matters: initialize() builds the adapters that setAudioCapture subscribes, so
     * reversing the calls would subscribe null handlers.
     */
    static MediaStreamTrack fromAudioCapture(AudioCaptureProvider audioCapture, boolean local) {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);
        track.setAudioCapture(audioCapture);
        return track;
    }

    /**
     * Same construction order for a video source, with setVideoCapture supplying kind and label.
     */
    static MediaStreamTrack fromVideoCapture(VideoCaptureProvider videoCapture, boolean local) {
        MediaStreamTrack track = new MediaStreamTrack();
        track.initialize(local);
        track.setVideoCapture(videoCapture);
        return track;
    }
}
