/*
 * Requests local audio and video media, in the manner of WebRTC getUserMedia, and reports the
 * outcome through callbacks on the caller's GetMediaArgs. getMedia fills in any missing capture
 * and render providers from DefaultProviders, builds a LocalMediaStream and stores the args on
 * that stream under _getMediaArgsKey. When initialize calls back, onLocalStreamInitialize reads
 * the args back and starts the stream. The start success or failure handler then raises the
 * caller's success or failure callback, then the complete callback, and finally removes the stored
 * args from the stream. The device-name helpers ask a capture provider for its device list.
 */
package fm.icelink.webrtc;

import fm.Global;

/** 
 * Provides a set of methods for requesting user media.
 * Similar to the getUserMedia method in WebRTC.
 */
public class UserMedia {
    /** 
     * Gets an array of audio device names (microphones). 
     * @return An array of audio device names (microphones). 
     */
    public static String[] getAudioDeviceNames(AudioCaptureProvider provider) {
        // With no provider, for example when the platform has no default, an empty array is
        // returned instead of null, so callers can iterate the result without checking.
        if (provider == null) {
            return new String[0];
        }

        return provider.getDeviceNames();
    }
    /** 
     * Gets an array of audio device names (microphones). 
     * @return An array of audio device names (microphones). 
     */
    public static String[] getAudioDeviceNames() {
        // Uses the platform's default audio capture provider; if there is none, the overload above
        // returns an empty array.
        return getAudioDeviceNames(DefaultProviders.getAudioCaptureProvider());
    }

    /** 
     * Gets local media (audio and video) as a {@link LocalMediaStream}. 
     * @param getMediaArgs Arguments describing the local media devices from which to get a {@link LocalMediaStream}.
     */
    public static void getMedia(GetMediaArgs getMediaArgs) {
        // Checked exceptions are passed through rethrow$ unwrapped, so validation errors reach
        // this method's caller directly as thrown exceptions; they do not go through the onFailure
        // callback.
        try {
            if (getMediaArgs == null) {
                throw new Exception("getMediaArgs cannot be null.");
            }

            // A capture provider is defaulted and required only when audio is requested; with
            // audio off, a null provider is allowed and stays null.
            if (getMediaArgs.getAudio()) {
                if (getMediaArgs.getAudioCaptureProvider() == null) {
                    getMediaArgs.setAudioCaptureProvider(
                        DefaultProviders.getAudioCaptureProvider()
                    );
                }
                if (getMediaArgs.getAudioCaptureProvider() == null) {
                    throw new Exception("AudioCaptureProvider must be set to capture audio media (no default exists for this platform).");
                }
            }

            // Render provider factories are defaulted whether or not audio or video is requested.
            if (getMediaArgs.getCreateAudioRenderProvider() == null) {
                getMediaArgs.setCreateAudioRenderProvider(
                    DefaultProviders.getCreateAudioRenderProvider()
                );            
            }

            // Video uses the same rule as audio, but its default capture provider is built with
            // the preview scale and its render factory with the plain video scale.
            if (getMediaArgs.getVideo()) {
                if (getMediaArgs.getVideoCaptureProvider() == null) {
                    getMediaArgs.setVideoCaptureProvider(
                        DefaultProviders.getVideoCaptureProvider(getMediaArgs.getDefaultVideoPreviewScale())
                    );
                }
                if (getMediaArgs.getVideoCaptureProvider() == null) {
                    throw new Exception("VideoCaptureProvider must be set to capture video media (no default exists for this platform).");
                }
            }

            if (getMediaArgs.getCreateVideoRenderProvider() == null) {
                getMediaArgs.setCreateVideoRenderProvider(
                    DefaultProviders.getCreateVideoRenderProvider(getMediaArgs.getDefaultVideoScale())
                );                    
            }

            // The defaults chosen above have been written back into the caller's GetMediaArgs, so
            // that object is changed by this call.
            LocalMediaStream localStream = new LocalMediaStream();
            localStream.setAudioCaptureProvider(getMediaArgs.getAudioCaptureProvider());
            localStream.setVideoCaptureProvider(getMediaArgs.getVideoCaptureProvider());
            localStream.setCreateAudioRenderProvider(getMediaArgs.getCreateAudioRenderProvider());
            localStream.setCreateVideoRenderProvider(getMediaArgs.getCreateVideoRenderProvider());
            localStream.setDefaultVideoScale(getMediaArgs.getDefaultVideoScale());
            localStream.setDefaultVideoPreviewScale(getMediaArgs.getDefaultVideoPreviewScale());
            // The callbacks below receive only the stream, so the args travel on the stream itself
            // and are looked up again by key in each later step.
            localStream.setDynamicValue(_getMediaArgsKey, getMediaArgs);
            localStream.initialize(new Action<LocalStream>() { public void invoke(LocalStream localStream) {
                // initialize hands back a LocalStream, which is cast back to the LocalMediaStream
                // created above.
                UserMedia.onLocalStreamInitialize((LocalMediaStream)localStream);
            }});
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    /**
     * The same key is used to set the args here, read them in all three callbacks and unset them
     * after success or failure; all uses must stay identical.
     */
    private static String _getMediaArgsKey = "fm.icelink.webrtc.usermedia.getmediaargs";

    /** 
     * Gets an array of video device names (webcams). 
     * @return An array of video device names (webcams). 
     */
    public static String[] getVideoDeviceNames(VideoCaptureProvider provider) {
        // As with audio, a missing provider gives an empty array.
        if (provider == null) {
            return new String[0];
        }

        return provider.getDeviceNames();
    }
    /** 
     * Gets an array of video device names (webcams). 
     * @return An array of video device names (webcams). 
     */
    public static String[] getVideoDeviceNames() {
        // Contain is passed only because the default provider needs a scale to be built; the
        // result is used just for its device names.
        return getVideoDeviceNames(
            DefaultProviders.getVideoCaptureProvider(
                LayoutScale.Contain
            )
        );
    } 
 
    /**
     * Runs once the stream has initialized; it copies the requested devices, frame rate and size
     * into LocalStartArgs and routes the start outcome to the two handlers below.
     */
    static void onLocalStreamInitialize(LocalMediaStream localStream) {
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            localStream.getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class
        );

        LocalStartArgs localStartArgs = new LocalStartArgs();
        localStartArgs.setAudio(getMediaArgs.getAudio());
        localStartArgs.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
        localStartArgs.setVideo(getMediaArgs.getVideo());
        localStartArgs.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
        localStartArgs.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
        localStartArgs.setVideoHeight(getMediaArgs.getVideoHeight());
        localStartArgs.setVideoWidth(getMediaArgs.getVideoWidth());
        localStartArgs.setOnSuccess(new Action<LocalStartSuccessArgs>() { public void invoke(LocalStartSuccessArgs e) {
            UserMedia.localStreamStartSuccess(e);
        }});
        localStartArgs.setOnFailure(new Action<LocalStartFailureArgs>() { public void invoke(LocalStartFailureArgs e) {
            UserMedia.localStreamStartFailure(e);
        }});

        localStream.start(localStartArgs);
    }

    static void localStreamStartSuccess(LocalStartSuccessArgs e) {
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            e.getLocalStream().getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class
        );

        // Success is raised before complete, so a complete handler runs after the caller has seen
        // the stream.
        raiseGetMediaSuccess(getMediaArgs, e.getLocalStream());
        raiseGetMediaComplete(getMediaArgs);

        // The args are removed only after both callbacks have run, so the stream no longer holds
        // the args or their callbacks.
        e.getLocalStream().unsetDynamicValue(_getMediaArgsKey);
    }

    static void localStreamStartFailure(LocalStartFailureArgs e) {
        GetMediaArgs getMediaArgs = (GetMediaArgs)Global.tryCast(
            e.getLocalStream().getDynamicValue(_getMediaArgsKey),
            GetMediaArgs.class
        );

        // The exception from the start attempt is forwarded unchanged; complete follows, just as
        // on success.
        raiseGetMediaFailure(getMediaArgs, e.getException());
        raiseGetMediaComplete(getMediaArgs);

        e.getLocalStream().unsetDynamicValue(_getMediaArgsKey);
    }

    /**
     * Complete is raised on both the success and the failure path; as in the other raise methods,
     * nothing happens when the matching handler is null.
     */
    private static void raiseGetMediaComplete(GetMediaArgs getMediaArgs) {
        if (getMediaArgs.getOnComplete() != null) {
            GetMediaCompleteArgs e = new GetMediaCompleteArgs();
            // The args' dynamic properties are carried over, so state the caller attached to the
            // request comes back on the event.
            e.setDynamicProperties(getMediaArgs.getDynamicProperties());
            e.setAudio(getMediaArgs.getAudio());
            e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
            e.setVideo(getMediaArgs.getVideo());
            e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
            e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
            e.setVideoHeight(getMediaArgs.getVideoHeight());
            e.setVideoWidth(getMediaArgs.getVideoWidth());
            getMediaArgs.getOnComplete().invoke(e);
        }
    }

    private static void raiseGetMediaFailure(GetMediaArgs getMediaArgs, Exception exception) {
        if (getMediaArgs.getOnFailure() != null) {
            GetMediaFailureArgs e = new GetMediaFailureArgs();
            e.setDynamicProperties(getMediaArgs.getDynamicProperties());
            e.setAudio(getMediaArgs.getAudio());
            e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
            e.setVideo(getMediaArgs.getVideo());
            e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
            e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
            e.setVideoHeight(getMediaArgs.getVideoHeight());
            e.setVideoWidth(getMediaArgs.getVideoWidth());
            e.setException(exception);
            getMediaArgs.getOnFailure().invoke(e);
        }
    }

    private static void raiseGetMediaSuccess(GetMediaArgs getMediaArgs, LocalMediaStream localStream) {
        if (getMediaArgs.getOnSuccess() != null) {
            // The providers are read from the stream, not from the args, so the labels and preview
            // control reflect the stream's own providers.
            AudioCaptureProvider audioCaptureProvider = localStream.getAudioCaptureProvider();
            VideoCaptureProvider videoCaptureProvider = localStream.getVideoCaptureProvider();

            GetMediaSuccessArgs e = new GetMediaSuccessArgs();
            e.setDynamicProperties(getMediaArgs.getDynamicProperties());
            e.setAudio(getMediaArgs.getAudio());
            e.setAudioDeviceNumber(getMediaArgs.getAudioDeviceNumber());
            e.setVideo(getMediaArgs.getVideo());
            e.setVideoDeviceNumber(getMediaArgs.getVideoDeviceNumber());
            e.setVideoFrameRate(getMediaArgs.getVideoFrameRate());
            e.setVideoHeight(getMediaArgs.getVideoHeight());
            e.setVideoWidth(getMediaArgs.getVideoWidth());
            e.setLocalStream(localStream);
            // The preview control and labels are null whenever the stream has no provider of that
            // kind, for example an audio-only request with no video provider set.
            e.setLocalVideoControl(videoCaptureProvider == null ? null : videoCaptureProvider.getPreviewControl());
            e.setAudioDeviceLabel(audioCaptureProvider == null ? null : audioCaptureProvider.getLabel());
            e.setVideoDeviceLabel(videoCaptureProvider == null ? null : videoCaptureProvider.getLabel());
            getMediaArgs.getOnSuccess().invoke(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because of type erasure, the cast to T is unchecked and does nothing at run time, so any
        // Throwable, including a checked one, is thrown without a throws clause; the
        // RuntimeException return type lets callers write "throw rethrow$(...)".
        throw (T) thrown;
    }
}
