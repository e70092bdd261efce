/*
 * Fans one incoming media stream out to any number of outgoing streams. The constructor builds a
 * single receive stream whose audio and video render factories return the shared
 * Incoming*RenderProvider fields, so whatever that stream renders reaches those providers. Each
 * getSendMediaStream call creates fresh Outgoing*CaptureProvider objects and registers them with
 * the shared providers for each enabled kind. It then wraps them in a new send stream. A capture
 * provider's disconnect event removes it from its shared provider again, so only connected send
 * streams stay fed. Both streams are obtained through DistributorMedia, and a failure is only
 * logged.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * Provides distribution functionality for sending outgoing streams to multiple recipients.
 */
public class Distributor
{
    /**
     * Fixed at construction; these flags decide which outgoing capture providers
     * getSendMediaStream registers and which flags it passes to GetMediaArgs.
     */
    private boolean __audio;
    private boolean __video;

    // Gathers audio from the audio capture providers.
    private IncomingAudioRenderProvider _receiveAudioRenderProvider;

    // Gathers video from the video capture providers.
    private IncomingVideoRenderProvider _receiveVideoRenderProvider;

    /**
     * Created once in the constructor and returned unchanged by getReceiveMediaStream; it is null
     * if DistributorMedia's success callback did not fire.
     */
    private LocalMediaStream __receiveMediaStream;

    /**
     * Every call returns the same shared provider rather than a new one, which is how all
     * registered send streams see what the receive stream renders.
     */
    final AudioRenderProvider createReceiveAudioRenderProvider(CreateAudioRenderProviderArgs args)
    {
        return _receiveAudioRenderProvider;
    }

    /**
     * The receive stream only renders, so it gets Null capture providers and false for both
     * GetMediaArgs flags; its render factories hand out the shared incoming providers.
     */
    private LocalMediaStream createReceiveMediaStream()
    {
        GetMediaArgs args = new GetMediaArgs(false, false);
        args.setAudioCaptureProvider(new NullAudioCaptureProvider());
        args.setVideoCaptureProvider(new NullVideoCaptureProvider());
        args.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>()
        {
            @Override
            public AudioRenderProvider invoke(CreateAudioRenderProviderArgs args)
            {
                // An exception from the factory is swallowed, and the stream then gets a null
                // render provider.
                try
                {
                    return Distributor.this.createReceiveAudioRenderProvider(args);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
        });
        args.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
        {
            @Override
            public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args)
            {
                try
                {
                    return Distributor.this.createReceiveVideoRenderProvider(args);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
        });
        args.setOnFailure(new SingleAction<GetMediaFailureArgs>()
        {
            @Override
            public void invoke(GetMediaFailureArgs args)
            {
                try
                {
                    // Exceptions from the logging handler are discarded, so the failure callback
                    // never throws back into UserMedia.
                    Distributor.this.getReceiveMediaStreamFailure(args);
                }
                catch (Exception e)
                {
                }
            }
        });

        // A new DistributorMedia is used per request because it keeps its result in a field.
        DistributorMedia distributorMedia = new DistributorMedia();
        return distributorMedia.getMedia(args);
    }

    final VideoRenderProvider createReceiveVideoRenderProvider(CreateVideoRenderProviderArgs args)
    {
        return _receiveVideoRenderProvider;
    }

    /**
     * Send streams get a new NullAudioRenderProvider on each request rather than the shared
     * incoming provider. As a result, audio rendered by a send stream is never fed to other send
     * streams.
     */
    final AudioRenderProvider createSendAudioRenderProvider(CreateAudioRenderProviderArgs args)
    {
        return new NullAudioRenderProvider();
    }

    final VideoRenderProvider createSendVideoRenderProvider(CreateVideoRenderProviderArgs args)
    {
        return new NullVideoRenderProvider();
    }

    /**
     * Creates a new instance of the Distributor class.
     * @param audio True if audio is included, false otherwise.
     * @param video True if video is included, false otherwise.
     */
    public Distributor(boolean audio, boolean video)
    {
        // Create a new audio provider.
        _receiveAudioRenderProvider = new IncomingAudioRenderProvider();

        // Create a new video provider.
        _receiveVideoRenderProvider = new IncomingVideoRenderProvider();

        // Initialize values.
        __audio = audio;
        // The shared render providers are assigned before the receive stream is built below, so
        // its render factories never return an unset field.
        __video = video;

        // Create a new media stream.
        __receiveMediaStream = createReceiveMediaStream();
    }

    /**
     * Gets a value indicating whether audio is enabled.
     * @return A value indicating whether audio is enabled.
     */
    public boolean getAudio()
    {
        return __audio;
    }

    /**
     * Gets the media stream for receiving.
     * @return A value indicating the media stream for receiving.
     */
    public LocalMediaStream getReceiveMediaStream()
    {
        return __receiveMediaStream;
    }

    /**
     * Only logs; the failure arguments are ignored, and the constructor still stores whatever
     * getMedia returned.
     */
    final void getReceiveMediaStreamFailure(GetMediaFailureArgs args)
    {
        Log.error("Could not get receive media for distributor.");
    }

    /**
     * Gets the media stream for sending.
     * @return A value indicating the media stream for sending.
     */
    public LocalMediaStream getSendMediaStream()
    {
        // Create a new audio capture provider.
        OutgoingAudioCaptureProvider audio = new OutgoingAudioCaptureProvider();

        // Create a new video capture provider.
        OutgoingVideoCaptureProvider video = new OutgoingVideoCaptureProvider();

        // Both capture providers are always created and always placed in GetMediaArgs, but only an
        // enabled kind is connected to its shared render provider.
        if (getAudio())
        {
            // Have the audio render provider listen for outgoing frames.
            _receiveAudioRenderProvider.addOutgoingCaptureProvider(audio);

            // Have the audio render provider stop listening for outgoing frames when the audio capture provider is disconnected.
            audio.addOnDisconnected(new SingleAction<AudioCaptureDisconnectedArgs>()
            {
                @Override
                public void invoke(AudioCaptureDisconnectedArgs args)
                {
                    // Exceptions from the removal are dropped so they do not propagate into the
                    // capture provider's disconnect event.
                    try
                    {
                        Distributor.this.onSendAudioCaptureProviderDisconnected(args);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }

        // Mirrors the audio branch: register the video capture provider with the shared provider,
        // and unregister it when it disconnects.
        if (getVideo())
        {
            // Have the video render provider listen for outgoing frames.
            _receiveVideoRenderProvider.addOutgoingCaptureProvider(video);

            // Have the video render provider stop listening for outgoing frames when the video capture provider is disconnected.
            video.addOnDisconnected(new SingleAction<VideoCaptureDisconnectedArgs>()
            {
                @Override
                public void invoke(VideoCaptureDisconnectedArgs args)
                {
                    try
                    {
                        Distributor.this.onSendVideoCaptureProviderDisconnected(args);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }

        // Create a new set of user media arguments.
        GetMediaArgs args = new GetMediaArgs(getAudio(), getVideo());

        args.setAudioCaptureProvider(audio);
        args.setVideoCaptureProvider(video);
        // The send stream renders nothing into the distribution; its render factories return fresh
        // Null providers.
        args.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>()
            {
                @Override
                public AudioRenderProvider invoke(CreateAudioRenderProviderArgs args)
                {
                    try
                    {
                        return Distributor.this.createSendAudioRenderProvider(args);
                    }
                    catch (Exception e)
                    {
                        return null;
                    }
                }
            });
        args.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
            {
                @Override
                public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args)
                {
                    try
                    {
                        return Distributor.this.createSendVideoRenderProvider(args);
                    }
                    catch (Exception e)
                    {
                        return null;
                    }
                }
            });
        args.setOnFailure(new SingleAction<GetMediaFailureArgs>()
            {
                @Override
                public void invoke(GetMediaFailureArgs args)
                {
                    try
                    {
                        Distributor.this.getSendMediaStreamFailure(args);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

        // Each call yields a separate send stream. For example, three calls with audio enabled
        // register three OutgoingAudioCaptureProvider objects with _receiveAudioRenderProvider,
        // all fed by the same receive stream.
        DistributorMedia distributorMedia = new DistributorMedia();
        return distributorMedia.getMedia(args);
    }

    final void getSendMediaStreamFailure(GetMediaFailureArgs args)
    {
        Log.error("Could not get send media for distributor.");
    }

    /**
     * Gets a value indicating whether video is enabled.
     * @return A value indicating whether video is enabled.
     */
    public boolean getVideo()
    {
        return __video;
    }

    /**
     * Only providers created in getSendMediaStream subscribe this handler, so the cast holds for
     * them. Removing the provider stops the shared render provider from feeding that send stream.
     */
    final void onSendAudioCaptureProviderDisconnected(AudioCaptureDisconnectedArgs args)
    {
        OutgoingAudioCaptureProvider captureProvider = (OutgoingAudioCaptureProvider)args.getCaptureProvider();
        _receiveAudioRenderProvider.removeOutgoingCaptureProvider(captureProvider);
    }

    /**
     * The video counterpart of the audio removal; it relies on the same cast guarantee.
     */
    final void onSendVideoCaptureProviderDisconnected(VideoCaptureDisconnectedArgs args)
    {
        OutgoingVideoCaptureProvider captureProvider = (OutgoingVideoCaptureProvider)args.getCaptureProvider();
        _receiveVideoRenderProvider.removeOutgoingCaptureProvider(captureProvider);
    }
}
