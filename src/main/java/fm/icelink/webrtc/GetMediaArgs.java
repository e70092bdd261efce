package fm.icelink.webrtc;

import fm.SingleAction;
import fm.SingleFunction;

/** 
 * Arguments for a get-media request.
 */
public class GetMediaArgs extends BaseMediaArgs
{
	////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////

	private AudioCaptureProvider _audioCaptureProvider;
	private SingleFunction _createAudioRenderProvider;
	private SingleFunction _createVideoRenderProvider;
	private LayoutScale _defaultVideoPreviewScale;
	private LayoutScale _defaultVideoScale;
	private SingleAction _onComplete;
	private SingleAction _onFailure;
	private SingleAction _onSuccess;
	private VideoCaptureProvider _videoCaptureProvider;

	////////////////////////////////////////////
	//  Public properties
	////////////////////////////////////////////

	/**
	 * Gets/sets an audio capture provider.
	 */
	public AudioCaptureProvider getAudioCaptureProvider()
	{
		return _audioCaptureProvider;
	}

	/**
	 * Gets/sets an callback that will be called when an audio render provider
	 * is required.
	 */
	public SingleFunction getCreateAudioRenderProvider()
	{
		return _createAudioRenderProvider;
	}

	/**
	 * Gets/sets an callback that will be called when a video render provider
	 * is required.
	 */
	public SingleFunction getCreateVideoRenderProvider()
	{
		return _createVideoRenderProvider;
	}

	/**
	 * Gets/sets the layout scale mode used for the preview view.
	 */
	public LayoutScale getDefaultVideoPreviewScale()
	{
		return _defaultVideoPreviewScale;
	}

	/**
	 * Gets/sets the layout scale mode used for the default rendering of views.
	 */
	public LayoutScale getDefaultVideoScale()
	{
		return _defaultVideoScale;
	}

	/** 
	 * A callback that will be invoked whether the media request succeeds or fails.
	 */
	public SingleAction getOnComplete()
	{
		return _onComplete;
	}

	/** 
	 * A callback that will be invoked if the media request fails.
	 */
	public SingleAction getOnFailure()
	{
		return _onFailure;
	}

	/** 
	 * A callback that will be invoked if the media request succeeds.
	 */
	public SingleAction getOnSuccess()
	{
		return _onSuccess;
	}

	/**
	 * Gets/sets a video capture provider.
	 */
	public VideoCaptureProvider getVideoCaptureProvider()
	{
		return _videoCaptureProvider;
	}

	/**
	 * Gets/sets a audio capture provider.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value)
	{
		_audioCaptureProvider = value;
	}

	/**
	 * Gets/sets an callback that will be called when an audio render provider
	 * is required.
	 */
	public void setCreateAudioRenderProvider(SingleFunction value)
	{
		_createAudioRenderProvider = value;
	}

	/**
	 * Gets/sets an callback that will be called when a video render provider
	 * is required.
	 */
	public void setCreateVideoRenderProvider(SingleFunction value)
	{
		_createVideoRenderProvider = value;
	}

	/**
	 * Gets/sets the layout scale mode used for the preview view.
	 */
	public void setDefaultVideoPreviewScale(LayoutScale value)
	{
		_defaultVideoPreviewScale = value;
	}

	/**
	 * Gets/sets the layout scale mode used for the default rendering of views.
	 */
	public void setDefaultVideoScale(LayoutScale value)
	{
		_defaultVideoScale = value;
	}

	/** 
	 * A callback that will be invoked whether the media request succeeds or fails.
	 */
	public void setOnComplete(SingleAction value)
	{
		_onComplete = value;
	}

	/** 
	 * A callback that will be invoked if the media request fails.
	 */
	public void setOnFailure(SingleAction value)
	{
		_onFailure = value;
	}

	/** 
	 * A callback that will be invoked if the media request succeeds.
	 */
	public void setOnSuccess(SingleAction value)
	{
		_onSuccess = value;
	}

	/**
	 * Gets/sets a video capture provider.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value)
	{
		_videoCaptureProvider = value;
	}

	////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////

	public GetMediaArgs(boolean audioState, boolean videoState)
	{
		// Chains to the defaults below, then overrides the audio and video flags on top of them.
		this();
		super.setAudio(audioState);
		super.setVideo(videoState);
	}

	/**
	 * Defaults: 320x240 at 15 fps, and Contain scaling for both normal and preview views. The
	 * constructor is package-private, so callers outside the package must pass the audio and video
	 * flags.
	 */
	GetMediaArgs()
	{
		super.setVideoWidth(320);
		super.setVideoHeight(240);
		super.setVideoFrameRate(15);
		setDefaultVideoScale(LayoutScale.Contain); 
		setDefaultVideoPreviewScale(LayoutScale.Contain);
	}
}
