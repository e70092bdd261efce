package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

/**
 * A local media stream.
 */
public class LocalMediaStream extends MediaStream implements LocalStream
{
    /**
     * Gets or sets the audio capture provider.
     * @property
     * @return The audio capture provider.
     */
    private AudioCaptureProvider __audioCaptureProvider;
    public AudioCaptureProvider getAudioCaptureProvider()
    {
        return __audioCaptureProvider;
    }
    public void setAudioCaptureProvider(AudioCaptureProvider value)
    {
        // Handlers move from the old provider to the new one, so only the current provider
        // forwards device-number changes; null on either side is skipped.
        AudioCaptureProvider oldValue = __audioCaptureProvider;
        detachAudioEvents(oldValue);
        __audioCaptureProvider = value;
        attachAudioEvents(value);
    }

    /**
     * Gets a list of audio device names.
     * @property
     * @return A list of audio device names.
     */
    public String[] getAudioDeviceNames()
    {
        AudioCaptureProvider provider = getAudioCaptureProvider();
        if (provider == null) return new String[0];
        return provider.getDeviceNames();
    }

    /**
     * Gets or sets the audio device number.
     * @property
     * @return The audio device number.
     */
    public int getAudioDeviceNumber()
    {
        AudioCaptureProvider provider = getAudioCaptureProvider();
        if (provider == null) return 0;
        return provider.getDeviceNumber();
    }
    public void setAudioDeviceNumber(int value)
    {
        AudioCaptureProvider provider = getAudioCaptureProvider();

        // Verify provider is available.
        if (provider == null) return;

        // Verify audio device number has changed.
        if (provider.getDeviceNumber() == value) return;

        // Set audio device number.
        provider.switchToDeviceNumber(value);
    }

    /**
     * Gets if audio is paused.
     */
    public boolean getAudioIsPaused()
    {
        AudioCaptureProvider provider = getAudioCaptureProvider();
        if (provider == null) return false;
        // Paused means the provider is not running, so a provider that was never started also
        // reads as paused.
        return !provider.getIsRunning();
    }

    /**
     * A callback that creates audio render providers for this stream.
     */
    private SingleFunction _createAudioRenderProvider;
    public SingleFunction getCreateAudioRenderProvider()
    {
        return _createAudioRenderProvider;
    }
    public void setCreateAudioRenderProvider(SingleFunction value)
    {
        _createAudioRenderProvider = value;
    }

    /**
     * A callback that creates video render providers for this stream.
     */
    private SingleFunction _createVideoRenderProvider;
    public SingleFunction getCreateVideoRenderProvider()
    {
        return _createVideoRenderProvider;
    }
    public void setCreateVideoRenderProvider(SingleFunction value)
    {
        _createVideoRenderProvider = value;
    }

    /**
     * The layout scale used by default for all previews of this media stream. This value can be null.
     * @property
     * @return The layout scale used by default for all previews of this media stream.
     */
    private LayoutScale _defaultVideoPreviewScale;
    public LayoutScale getDefaultVideoPreviewScale()
    {
        return _defaultVideoPreviewScale;
    }
    public void setDefaultVideoPreviewScale(LayoutScale value)
    {
        _defaultVideoPreviewScale = value;
    }

    /**
     * The layout scale used by default for all renders of this media stream. This value can be null.
     * @property
     * @return The layout scale used by default for all renders of this media stream.
     */
    private LayoutScale _defaultVideoScale;
    public LayoutScale getDefaultVideoScale()
    {
        return _defaultVideoScale;
    }
    public void setDefaultVideoScale(LayoutScale value)
    {
        _defaultVideoScale = value;
    }

    /**
     * Gets the front video device number.
     * @property
     * @return The front video device number.
     */
    public int getFrontVideoDeviceNumber()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return 0;
        return provider.getFrontDeviceNumber();
    }

    /**
     * Gets the rear video device number.
     * @property
     * @return The rear video device number.
     */
    public int getRearVideoDeviceNumber()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return 0;
        return provider.getRearDeviceNumber();
    }

    /**
     * Gets or sets the video capture provider.
     * @property
     * @return The video capture provider.
     */
    private VideoCaptureProvider __videoCaptureProvider;
    public VideoCaptureProvider getVideoCaptureProvider()
    {
        return __videoCaptureProvider;
    }
    public void setVideoCaptureProvider(VideoCaptureProvider value)
    {
        // Same hand-over as the audio setter: detach from the old provider, then attach to the new
        // one.
        VideoCaptureProvider oldValue = __videoCaptureProvider;
        detachVideoEvents(oldValue);
        __videoCaptureProvider = value;
        attachVideoEvents(value);
    }

    /**
     * Gets a list of video device names.
     * @property
     * @return A list of video device names.
     */
    public String[] getVideoDeviceNames()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return new String[0];
        return provider.getDeviceNames();
    }

    /**
     * Gets or sets the video device number.
     * @property
     * @return The video device number.
     */
    public int getVideoDeviceNumber()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return 0;
        return provider.getDeviceNumber();
    }
    public void setVideoDeviceNumber(int value)
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();

        // Verify provider is available.
        if (provider == null) return;

        // Verify video device number has changed.
        if (provider.getDeviceNumber() == value) return;

        // Set video device number.
        provider.switchToDeviceNumber(value);
    }

    /**
     * Gets if video is paused.
     */
    public boolean getVideoIsPaused()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return false;
        // Same rule as audio: a provider not yet started counts as paused.
        return !provider.getIsRunning();
    }

    /**
     * Gets if video preview is muted.
     */
    public boolean getVideoPreviewIsMuted()
    {
        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider == null) return false;
        return provider.getIsPreviewMuted();
    }

    /**
     * Initialize the local media stream.
     * @param onInitializeSuccess Callback raised when initialization has succeeded.
     */
    public void initialize(SingleAction onInitializeSuccess)
    {
        // Only sets the flag that start and stop check; nothing is acquired, and the success
        // callback runs synchronously with this stream.
        _initialized = true;

        if (onInitializeSuccess != null)
        {
            onInitializeSuccess.invoke(this);
        }
    }

    /**
     * Initialize the local media stream.
     */
    public void initialize()
    {
        initialize(null);
    }

    /**
     * Mutes video preview.
     * @return If video preview is muted.
     */
    public boolean muteVideoPreview()
    {
        boolean result = false;

        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider != null)
        {
            // The muted event fires only when the provider reports that the preview was actually
            // muted.
            result = provider.mutePreview();
            if (result)
            {
                if (_onVideoPreviewMuted != null)
                {
                    _onVideoPreviewMuted.invoke(this);
                }
            }
        }

        return result;
    }

    /**
     * Pauses audio.
     */
    public boolean pauseAudio()
    {
        boolean result = false;
        AudioCaptureProvider provider = getAudioCaptureProvider();
        // Pausing an already paused stream returns false and raises no event, so the paused event
        // fires once per real transition.
        if (provider == null || getAudioIsPaused()) return result;

        // Pause the provider.
        try
        {
            // A thrown error is logged and leaves the result false, so callers see a false return
            // and no paused event, never the exception.
            result = provider.stopInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not pause audio.",ex);
        }

        // Raise paused event.
        if (result)
        {
            if (_onAudioPaused != null)
            {
                _onAudioPaused.invoke(this);
            }
        }

        return result;
    }

    /**
     * Pauses video.
     */
    public boolean pauseVideo()
    {
        boolean result = false;
        VideoCaptureProvider provider = getVideoCaptureProvider();
        // Same rules as pausing audio: no provider or already paused gives false with no event.
        if (provider == null || getVideoIsPaused()) return result;

        // Pause the provider.
        try
        {
            result = provider.stopInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not pause video.",ex);
        }

        // Raise paused event.
        if (result)
        {
            if (_onVideoPaused != null)
            {
                _onVideoPaused.invoke(this);
            }
        }

        return result;
    }

    /**
     * @featured
     * Raised when the audio device number changes.
     * @property
     */
    private SingleAction _onAudioDeviceNumberChanged;
    public void addOnAudioDeviceNumberChanged(SingleAction value)
    {
        // Combining keeps earlier subscribers; remove detaches one handler, and the field becomes
        // null when none are left.
        _onAudioDeviceNumberChanged = (SingleAction)Delegate.combine(_onAudioDeviceNumberChanged, value);
    }
    public void removeOnAudioDeviceNumberChanged(SingleAction value)
    {
        _onAudioDeviceNumberChanged = (SingleAction)Delegate.remove(_onAudioDeviceNumberChanged, value);
    }

    /**
     * @featured
     * Raised when the audio is paused.
     * @property
     */
    private SingleAction _onAudioPaused;
    public void addOnAudioPaused(SingleAction value)
    {
        _onAudioPaused = (SingleAction)Delegate.combine(_onAudioPaused, value);
    }
    public void removeOnAudioPaused(SingleAction value)
    {
        _onAudioPaused = (SingleAction)Delegate.remove(_onAudioPaused, value);
    }

    /**
     * @featured
     * Raised when the audio is resumed.
     * @property
     */
    private SingleAction _onAudioResumed;
    public void addOnAudioResumed(SingleAction value)
    {
        _onAudioResumed = (SingleAction)Delegate.combine(_onAudioResumed, value);
    }
    public void removeOnAudioResumed(SingleAction value)
    {
        _onAudioResumed = (SingleAction)Delegate.remove(_onAudioResumed, value);
    }

    /**
     * @featured
     * Raised when the video device number changes.
     * @property
     */
    private SingleAction _onVideoDeviceNumberChanged;
    public void addOnVideoDeviceNumberChanged(SingleAction value)
    {
        _onVideoDeviceNumberChanged = (SingleAction)Delegate.combine(_onVideoDeviceNumberChanged, value);
    }
    public void removeOnVideoDeviceNumberChanged(SingleAction value)
    {
        _onVideoDeviceNumberChanged = (SingleAction)Delegate.remove(_onVideoDeviceNumberChanged, value);
    }

    /**
     * @featured
     * Raised when the video is paused.
     * @property
     */
    private SingleAction _onVideoPaused;
    public void addOnVideoPaused(SingleAction value)
    {
        _onVideoPaused = (SingleAction)Delegate.combine(_onVideoPaused, value);
    }
    public void removeOnVideoPaused(SingleAction value)
    {
        _onVideoPaused = (SingleAction)Delegate.remove(_onVideoPaused, value);
    }

    /**
     * @featured
     * Raised when the video preview is muted.
     * @property
     */
    private SingleAction _onVideoPreviewMuted;
    public void addOnVideoPreviewMuted(SingleAction value)
    {
        _onVideoPreviewMuted = (SingleAction)Delegate.combine(_onVideoPreviewMuted, value);
    }
    public void removeOnVideoPreviewMuted(SingleAction value)
    {
        _onVideoPreviewMuted = (SingleAction)Delegate.remove(_onVideoPreviewMuted, value);
    }

    /**
     * @featured
     * Raised when the video preview is unmuted.
     * @property
     */
    private SingleAction _onVideoPreviewUnmuted;
    public void addOnVideoPreviewUnmuted(SingleAction value)
    {
        _onVideoPreviewUnmuted = (SingleAction)Delegate.combine(_onVideoPreviewUnmuted, value);
    }
    public void removeOnVideoPreviewUnmuted(SingleAction value)
    {
        _onVideoPreviewUnmuted = (SingleAction)Delegate.remove(_onVideoPreviewUnmuted, value);
    }

    /**
     * @featured
     * Raised when the video is resumed.
     * @property
     */
    private SingleAction _onVideoResumed;
    public void addOnVideoResumed(SingleAction value)
    {
        _onVideoResumed = (SingleAction)Delegate.combine(_onVideoResumed, value);
    }
    public void removeOnVideoResumed(SingleAction value)
    {
        _onVideoResumed = (SingleAction)Delegate.remove(_onVideoResumed, value);
    }

    /**
     * Resumes audio.
     */
    public boolean resumeAudio()
    {
        boolean result = false;
        AudioCaptureProvider provider = getAudioCaptureProvider();
        // Resuming only acts when paused; with no provider, getAudioIsPaused reports false, so
        // this also returns false.
        if (provider == null || !getAudioIsPaused()) return result;

        // Resume the provider.
        try
        {
            // As with pausing, an exception is logged and reported only as a false return.
            result = provider.startInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not resume audio.",ex);
        }

        // Raise resumed event.
        if (result)
        {
            if (_onAudioResumed != null)
            {
                _onAudioResumed.invoke(this);
            }
        }

        return result;
    }

    /**
     * Resumes video.
     */
    public boolean resumeVideo()
    {
        boolean result = false;
        VideoCaptureProvider provider = getVideoCaptureProvider();
        // Same guard as resuming audio, applied to the video provider.
        if (provider == null || !getVideoIsPaused()) return result;

        // Resume the provider.
        try
        {
            result = provider.startInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not resume video.",ex);
        }

        // Raise resumed event.
        if (result)
        {
            if (_onVideoResumed != null)
            {
                _onVideoResumed.invoke(this);
            }
        }

        return result;
    }

    /**
     * Start the local media stream.
     * @param startArgs Start arguments and callbacks.
     */
    public void start(LocalStartArgs startArgs)
    {
        try
        {
            // Verify local media stream is initialized.
            if (!_initialized)
            {
                throw new Exception("Local media stream must be initialized using Initialize before calling Start.");
            }

            // Start capture.
            if (startArgs.getAudio())
            {
                startAudio(startArgs);
            }
            else if (startArgs.getVideo())
            {
                startVideo(startArgs);
            }
            else // no audio or video
            {
                // Raise start success.
                raiseStartSuccess(startArgs);
            }
        }
        catch (Throwable ex)
        {
            // Rethrows whatever start raised, including the checked "not initialized" exception,
            // without declaring it; failures inside audio or video startup never reach here
            // because they are routed to the failure callback instead.
            throw sneakyThrow(ex);
        }
    }

    private boolean _initialized = false;

    /**
     * Forwards device number changes of the audio capture provider to this stream's event.
     */
    private SingleAction _raiseOnAudioDeviceNumberChangedEvent = new SingleAction()
    {
        @Override
        public void invoke(Object o)
        {
            // Casts the untyped argument; anything other than AudioDeviceNumberChangedArgs raises
            // ClassCastException here, outside the try below.
            invoke((AudioDeviceNumberChangedArgs) o);
        }

        public void invoke(AudioDeviceNumberChangedArgs e)
        {
            // Exceptions from subscriber handlers are swallowed so they never propagate back into
            // the capture provider that raised the change.
            try
            {
                raiseOnAudioDeviceNumberChanged(e);
            }
            catch (Exception ex)
            {
                // intentionally swallow
            }
        }
    };

    /**
     * Forwards device number changes of the video capture provider to this stream's event.
     */
    private SingleAction _raiseOnVideoDeviceNumberChangedEvent = new SingleAction()
    {
        @Override
        public void invoke(Object o)
        {
            invoke((VideoDeviceNumberChangedArgs) o);
        }

        public void invoke(VideoDeviceNumberChangedArgs e)
        {
            // Same isolation as the audio forwarder: subscriber exceptions stay out of the video
            // provider.
            try
            {
                raiseOnVideoDeviceNumberChanged(e);
            }
            catch (Exception ex)
            {
                // intentionally swallow
            }
        }
    };

    private void attachAudioEvents(AudioCaptureProvider provider)
    {
        if (provider == null) return;
        provider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
    }

    private void attachVideoEvents(VideoCaptureProvider provider)
    {
        if (provider == null) return;
        provider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
    }

    private void detachAudioEvents(AudioCaptureProvider provider)
    {
        if (provider == null) return;
        provider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
    }

    private void detachVideoEvents(VideoCaptureProvider provider)
    {
        if (provider == null) return;
        provider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
    }

    /**
     * @featured
     * Raises the <see cref="OnAudioDeviceNumberChanged"/> event.
     * @param e An event containing arguments for the <see cref="OnAudioDeviceNumberChanged"/> event.
     */
    final void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs e)
    {
        // The null check covers the case where every handler has been removed and the combined
        // delegate is null.
        if (_onAudioDeviceNumberChanged != null) _onAudioDeviceNumberChanged.invoke(e);
    }

    /**
     * @featured
     * Raises the <see cref="OnVideoDeviceNumberChanged"/> event.
     * @param e An event containing arguments for the <see cref="OnVideoDeviceNumberChanged"/> event.
     */
    final void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs e)
    {
        if (_onVideoDeviceNumberChanged != null) _onVideoDeviceNumberChanged.invoke(e);
    }

    private void raiseStartFailure(LocalStartArgs args, Exception e)
    {
        SingleAction onStartFailure = args.getOnFailure();
        if (onStartFailure != null)
        {
            LocalStartFailureArgs failureArgs = new LocalStartFailureArgs();
            failureArgs.setAudio(args.getAudio());
            failureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
            failureArgs.setVideo(args.getVideo());
            failureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
            failureArgs.setVideoWidth(args.getVideoWidth());
            failureArgs.setVideoHeight(args.getVideoHeight());
            failureArgs.setVideoFrameRate(args.getVideoFrameRate());
            failureArgs.setLocalStream(this);
            failureArgs.setException(e);
            onStartFailure.invoke(failureArgs);
        }
    }

    private void raiseStartSuccess(LocalStartArgs args)
    {
        SingleAction onStartSuccess = args.getOnSuccess();
        if (onStartSuccess != null)
        {
            LocalStartSuccessArgs successArgs = new LocalStartSuccessArgs();
            successArgs.setAudio(args.getAudio());
            successArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
            successArgs.setVideo(args.getVideo());
            successArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
            successArgs.setVideoWidth(args.getVideoWidth());
            successArgs.setVideoHeight(args.getVideoHeight());
            successArgs.setVideoFrameRate(args.getVideoFrameRate());
            successArgs.setLocalStream(this);
            onStartSuccess.invoke(successArgs);
        }
    }

    private void startAudio(final LocalStartArgs args)
    {
        try
        {
            // Initialize audio capture provider.
            AudioCaptureInitializeArgs initializeArgs = new AudioCaptureInitializeArgs();
            initializeArgs.setLocalStream(this);
            // The video settings are passed along even while only audio is being initialized, so
            // the audio provider sees the whole requested configuration.
            initializeArgs.setVideo(args.getVideo());
            initializeArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
            initializeArgs.setVideoWidth(args.getVideoWidth());
            initializeArgs.setVideoHeight(args.getVideoHeight());
            initializeArgs.setVideoFrameRate(args.getVideoFrameRate());
            initializeArgs.setDeviceNumber(args.getAudioDeviceNumber());
            // Clock rate and channel count come from the audio codec's capture settings rather
            // than from the start arguments, so the caller cannot override them here.
            initializeArgs.setClockRate(AudioCodec.getCaptureClockRate());
            initializeArgs.setChannels(AudioCodec.getCaptureChannels());
            // Assumes the audio capture provider was set before start; if it is null this throws,
            // and the catch below turns that into a failure callback.
            getAudioCaptureProvider().initializeInternal(initializeArgs);

            // Add audio track.
            MediaStreamTrack audioTrack = MediaStreamTrack.fromAudioCapture(getAudioCaptureProvider(), true);
            super.addAudioTrack(audioTrack);

            // Start audio capture provider.
            if (getAudioCaptureProvider().startInternal())
            {
                startAudioSuccess(args);
            }
            else
            {
                startAudioFailure(args, new Exception("Audio device is unavailable."));
            }
        }
        catch (Exception ex)
        {
            startAudioFailure(args, ex);
        }
    }

    private void startAudioFailure(LocalStartArgs args, Exception e)
    {
        try
        {
            // Stopping tears down everything, including any audio already running when video
            // fails, and clears both providers; errors while stopping are ignored so the original
            // failure still reaches the caller.
            this.stop();
        }
        catch (Exception ex)
        {
            // intentionally swallow
        }

        // The failure message is prefixed for the device kind and keeps the original exception as
        // the cause; the failure args repeat every requested start setting.
        raiseStartFailure(args, new Exception(StringExtensions.format("Could not access audio device. {0}", e.getMessage()), e));
    }

    private void startAudioSuccess(LocalStartArgs args)
    {
        // This chaining is what makes a combined audio and video start report success only once,
        // after both have started.
        if (args.getVideo())
        {
            startVideo(args);
        }
        else
        {
            raiseStartSuccess(args);
        }
    }

    private void startVideo(final LocalStartArgs args)
    {
        try
        {
            // Initialize video capture provider.
            VideoCaptureInitializeArgs initializeArgs = new VideoCaptureInitializeArgs();
            initializeArgs.setLocalStream(this);
            initializeArgs.setAudio(args.getAudio());
            initializeArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
            initializeArgs.setDeviceNumber(args.getVideoDeviceNumber());
            initializeArgs.setWidth(args.getVideoWidth());
            initializeArgs.setHeight(args.getVideoHeight());
            initializeArgs.setFrameRate(args.getVideoFrameRate());
            // The clock rate comes from the video codec's capture setting, not from the start
            // arguments.
            initializeArgs.setClockRate(VideoCodec.getCaptureClockRate());
            // Same precondition as audio: a null video capture provider throws here and is
            // reported through the failure callback.
            getVideoCaptureProvider().initializeInternal(initializeArgs);

            // Add video track.
            MediaStreamTrack videoTrack = MediaStreamTrack.fromVideoCapture(getVideoCaptureProvider(), true);
            super.addVideoTrack(videoTrack);

            // Start video capture provider.
            if (getVideoCaptureProvider().startInternal())
            {
                startVideoSuccess(args);
            }
            else
            {
                startVideoFailure(args, new Exception("Video device is unavailable."));
            }
        }
        catch (Exception ex)
        {
            startVideoFailure(args, ex);
        }
    }

    private void startVideoFailure(LocalStartArgs args, Exception e)
    {
        try
        {
            // The empty catch ignores stop errors so the video failure is still reported.
            this.stop();
        }
        catch (Exception ex)
        {
        }

        raiseStartFailure(args, new Exception(StringExtensions.format("Could not access video device. {0}", e.getMessage()), e));
    }

    private void startVideoSuccess(LocalStartArgs args)
    {
        raiseStartSuccess(args);
    }

    /**
     * Stop the local media stream.
     */
    public void stop()
    {
        try
        {
            // Verify local media stream is initialized.
            if (!_initialized)
            {
                throw new Exception("Local media stream must be initialized using Initialize before calling Stop.");
            }

            // Ending the base stream comes before the providers are cleared, while they are still
            // attached.
            super.end();

            // Clear audio capture provider.
            setAudioCaptureProvider(null);

            // Clear video capture provider.
            setVideoCaptureProvider(null);

            // Remove properties.
            setCreateAudioRenderProvider(null);
            setCreateVideoRenderProvider(null);

            // Nulling the forwarders after detaching means a provider set after stop gets a null
            // handler added. The order matters: clearing these first would make the detach above
            // remove null instead of the handler.
            _raiseOnAudioDeviceNumberChangedEvent = null;
            _raiseOnVideoDeviceNumberChangedEvent = null;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Toggles the audio pause.
     */
    public boolean toggleAudioPause()
    {
        // Toggling reads the pause state first, so when the state cannot change, such as with no
        // provider, the result is false.
        return getAudioIsPaused() ? resumeAudio() : pauseAudio();
    }

    /**
     * Toggles the video pause.
     */
    public boolean toggleVideoPause()
    {
        return getVideoIsPaused() ? resumeVideo() : pauseVideo();
    }

    /**
     * Toggles the video preview mute.
     */
    public boolean toggleVideoPreviewMute()
    {
        // With no video provider the preview reads as unmuted, so this tries muteVideoPreview,
        // which returns false.
        return getVideoPreviewIsMuted() ? unmuteVideoPreview() : muteVideoPreview();
    }

    /**
     * Un-mutes video preview.
     * @return If video preview was unmuted.
     */
    public boolean unmuteVideoPreview()
    {
        boolean result = false;

        VideoCaptureProvider provider = getVideoCaptureProvider();
        if (provider != null)
        {
            result = provider.unmutePreview();
            if (result)
            {
                if (_onVideoPreviewUnmuted != null)
                {
                    _onVideoPreviewUnmuted.invoke(this);
                }
            }
        }

        return result;
    }

    /**
     * Uses the front video device.
     */
    public void useFrontVideoDevice()
    {
        // The front number goes through the no-op guard, so using the front device when it is
        // already active does nothing; with no provider both numbers read 0 and the setter returns
        // early.
        setVideoDeviceNumber(getFrontVideoDeviceNumber());
    }

    /**
     * Uses the next audio device.
     */
    public void useNextAudioDevice()
    {
        // Get  device count.
        int deviceCount = ArrayExtensions.getLength(getAudioDeviceNames());

        // Get next device number. 0 indexed.
        int nextDeviceNumber = getAudioDeviceNumber() + 1;

        // Verify device number rolls over to 0.
        if (nextDeviceNumber >= deviceCount)
        {
            nextDeviceNumber = 0;
        }

        // Set the device number.
        this.setAudioDeviceNumber(nextDeviceNumber);
    }

    /**
     * Uses the next video device.
     */
    public void useNextVideoDevice()
    {
        // Get  device count.
        int deviceCount = ArrayExtensions.getLength(getVideoDeviceNames());

        // Get next device number. 0 indexed.
        int nextDeviceNumber = getVideoDeviceNumber() + 1;

        // Verify device number rolls over to 0.
        if (nextDeviceNumber >= deviceCount)
        {
            nextDeviceNumber = 0;
        }

        // Set the device number.
        this.setVideoDeviceNumber(nextDeviceNumber);
    }

    /**
     * Uses the rear video device.
     */
    public void useRearVideoDevice()
    {
        setVideoDeviceNumber(getRearVideoDeviceNumber());
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased at runtime, so any throwable, checked or not, leaves
        // unchanged; the declared RuntimeException return only lets callers write "throw
        // sneakyThrow(ex)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
