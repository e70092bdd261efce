/*
 * Wraps a PanelVideoRenderer as a VideoRenderProvider. Render calls pass straight to the renderer.
 * initialize places the renderer's Swing component into the Container given as context and, unless
 * disabled, sets up a ContextMenu whose four actions call mute and unmute on the local stream.
 * Stream events then feed device numbers and mute flags back into that menu. Swing work in
 * initialize and destroy is queued onto the AWT event thread, so initialize returns before binding
 * happens, and the docs ask that it be called before render.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * Represents provider that renders decoded video frames to a Swing control.
 */
public class PanelVideoRenderProvider extends VideoRenderProvider
{
	/**
	 * When passed to a constructor this is the caller's own renderer object; mirror settings and
	 * every frame go through it.
	 */
	private PanelVideoRenderer _renderer;

		// used to show the context menu to select audio/video devices
	ContextMenu _contextMenu;
	/**
	 * Both stream fields are assigned in attachContextMenu, so they stay null until the task
	 * queued by initialize has run.
	 */
	LocalMediaStream _localMedia;
	MediaStream _remoteMedia;

	/**
	 * Taken once from the renderer in the constructor; this same object is bound into the context,
	 * returned by getControl and used as the menu's owner.
	 */
	private Component _control;

	/** 
	* Indicates if the image should be mirrored.
	*/
	public boolean getMirror()
	{
		return _renderer.getMirror();
	}
	
	/** 
	* Indicates if the image should be mirrored.
	*/
	public void setMirror(boolean value)
	{
		_renderer.setMirror(value);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider() 
	{       
		// The overloads chain down to the last constructor, filling in the context menu as enabled
		// and LayoutScale.Contain where an argument is missing.
		this(false);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider(LayoutScale layoutScale) 
	{       
		this(false, layoutScale);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider(boolean disableContextMenu) 
	{       
		this(disableContextMenu, LayoutScale.Contain);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider(boolean disableContextMenu, LayoutScale layoutScale) 
	{       
		// Builds a new renderer here, so the caller reaches it only through this provider.
		this(new PanelVideoRenderer(layoutScale), disableContextMenu);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider(PanelVideoRenderer renderer) 
	{       
		this(renderer, false);
	}

	/** 
	* Initializes a new instance of the PanelVideoRenderProvider class.
	*/
	public PanelVideoRenderProvider(PanelVideoRenderer renderer, boolean disableContextMenu) 
	{       
		_renderer = renderer;
		// The cast throws ClassCastException during construction if the renderer's control is not
		// an AWT Component.
		_control = (Component)_renderer.getControl();

		// When the menu is disabled _contextMenu stays null, and attachContextMenu skips
		// attaching it.
		if (!disableContextMenu)
		{
			_contextMenu = new ContextMenu();
		}
	}

	/** 
	* Initializes the renderer to the specified arguments. The type of arguments passed 
	* to this method determine the renderer mode. This method should be called before 
	* any calls to <see cref="VideoRenderProvider.render" />.
	*/
	@Override
	public void initialize(final VideoRenderInitializeArgs args)
	{
		// Runs later on the AWT event thread because it touches Swing components; exceptions are
		// caught and logged there, so the caller of initialize never sees them.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A null context also fails instanceof, so both a null and a non-Container
					// context end in the exception below.
					if(args.getContext() instanceof Container)
					{
						Container containerCtx = (Container)args.getContext();

						Component control = _control;
						bind(control, containerCtx);
					}
					else
					{
						throw new Exception("Cannot attach to a null control context.");
					}

					// Reached only after a successful bind; if binding throws, the menu is never
					// attached and the stream fields stay unset.
					attachContextMenu(args);
				}
				catch (Exception ex)
				{
					Log.error("Cannot initialize PanelVideoRenderProvider.", ex);
										// Besides the log, the failure is reported to the
										// authenticator when one is set.
										if (getAuthenticator() != null)
					{
						getAuthenticator().failed(ex);
					}
				}
			}
		});
	}

	/** 
	* Renders the frame.
	*/
	@Override
	public void render(VideoBuffer frame)
	{
		// Defaults to synchronous mode; the flag is passed unchanged to the renderer's image
		// conversion.
		render(frame, false);
	}

	/** 
	* Renders the frame.
	*/
	public void render(VideoBuffer frame, boolean asyncMode)
	{
		_renderer.render(frame, asyncMode);
	}

	/** 
	* Destroys the PanelVideoRenderProvider.
	*/
	@Override
	public void destroy()
	{
		// Only detaches the menu, on the event thread; the control stays in its container, and the
		// stream handlers added in attachContextMenu are not removed here.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (_contextMenu != null)
				{
					_contextMenu.detach();
				}
			}
		});
	}

	@Override
	public Object getControl()
	{
		return _control;
	}

	/**
	 * Stores the streams before the menu check, so they are recorded even when the menu is
	 * disabled.
	 */
	final void attachContextMenu(VideoRenderInitializeArgs args)
	{
		_localMedia = args.getLocalStream();
		_remoteMedia = args.getRemoteStream();

		if (_contextMenu == null)
		{
			return;
		}

		// These defaults, device numbers 0 and null name arrays, are what the menu gets for a
		// remote stream, since device data is read only from the local stream.
		int audioDeviceNumber = 0;
		int videoDeviceNumber = 0;
		String[] audioDeviceNames = null;
		String[] videoDeviceNames = null;

		// A null remote stream marks a local preview; only then is _localMedia read, so it must be
		// non-null in that case.
		if (_remoteMedia == null)
		{
			audioDeviceNumber = _localMedia.getAudioDeviceNumber();
			videoDeviceNumber = _localMedia.getVideoDeviceNumber();
			audioDeviceNames = _localMedia.getAudioDeviceNames();
			videoDeviceNames = _localMedia.getVideoDeviceNames();
		}

		// After the device data come four listeners, in the order unmute audio, unmute video, mute
		// audio, mute video, each acting on the local stream.
		_contextMenu.attach(
			_control, 
			audioDeviceNumber, 
			videoDeviceNumber, 
			audioDeviceNames, 
			videoDeviceNames, 
			new ActionListener() 
				{
					@Override
					public void actionPerformed(final ActionEvent ae) 
					{
						// Each click schedules the call with zero delay on a new java.util.Timer,
						// so the media call runs on that timer's thread rather than the Swing
						// event thread, and its exceptions are logged there.
						new java.util.Timer().schedule( 
							new java.util.TimerTask() {
								@Override
								public void run() {
									try 
									{
										_localMedia.unmuteAudio();	
									} 
									catch (final Exception ex) 
									{
										Log.error("MuteAudio failed.", ex);
									}
								}
							}, 
							0 
						);
					}
				}, 
			new ActionListener() 
				{						
					@Override
					public void actionPerformed(final ActionEvent ae) 
					{
						new java.util.Timer().schedule( 
							new java.util.TimerTask() {
								@Override
								public void run() {									
									try 
									{
										_localMedia.unmuteVideo();	
									} 
									catch (final Exception ex) 
									{
										Log.error("MuteVideo failed.", ex);
									}	
								}
							}, 
							0 
						);
						
						
					}
				}, 
			new ActionListener()
				{
					@Override
					public void actionPerformed(final ActionEvent e)
					{
						new java.util.Timer().schedule( 
							new java.util.TimerTask() {
								@Override
								public void run() {	
									try 
									{
										_localMedia.muteAudio();
									} 
									catch (final Exception ex)
									{
										Log.error("UnmuteAudio failed.", ex);
									}
								}
							}, 
							0 
						);
					}
				}, 
			new ActionListener()
				{
					@Override
					public void actionPerformed(final ActionEvent ae)
					{
						new java.util.Timer().schedule( 
							new java.util.TimerTask() {
								@Override
								public void run() {	
									try
									{
										_localMedia.muteVideo();
									}
									catch (final Exception ex)
									{
										Log.error("UnmuteVideo failed.", ex);
									}
								}
							}, 
							0 
						);
					}
				}
		);

		// Subscribes to the stream being shown: device changes and mute state for a local preview,
		// mute state only for a remote stream.
		if (_remoteMedia == null)
		{
			_localMedia.addOnAudioDeviceNumberChanged(
					new SingleAction<LocalMediaStreamAudioDeviceNumberChangeArgs>() 
				{
					@Override
					public void invoke(LocalMediaStreamAudioDeviceNumberChangeArgs args)
					{
						_contextMenu.setAudioDeviceNumber(args.getNewDeviceNumber());
					}
				}
			);
			_localMedia.addOnVideoDeviceNumberChanged(
					new SingleAction<LocalMediaStreamVideoDeviceNumberChangeArgs>() 
						{
							@Override
							public void invoke(LocalMediaStreamVideoDeviceNumberChangeArgs args)
							{
								_contextMenu.setVideoDeviceNumber(args.getNewDeviceNumber());
							}
						}
			);
					// Mute and unmute events both re-read the stream's current flag through
					// onAudioMuteChange or onVideoMuteChange rather than using the event args.
					_localMedia.addOnAudioMuted(
							new SingleAction<LocalMediaStreamMuteArgs>()
						{
							@Override
							public void invoke(final LocalMediaStreamMuteArgs args)
							{
								onAudioMuteChange(_localMedia);
							}
						}
					);
					_localMedia.addOnVideoMuted(
							new SingleAction<LocalMediaStreamMuteArgs>()
							{
								@Override
								public void invoke(final LocalMediaStreamMuteArgs args)
								{
									onVideoMuteChange(_localMedia);
								}
							}
					);
					_localMedia.addOnAudioUnmuted(
							new SingleAction<LocalMediaStreamUnmuteArgs>()
						{
							@Override
							public void invoke(final LocalMediaStreamUnmuteArgs args)
							{
								onAudioMuteChange(_localMedia);
							}
						}
					);
					_localMedia.addOnVideoUnmuted(
							new SingleAction<LocalMediaStreamUnmuteArgs>()
							{
								@Override
								public void invoke(final LocalMediaStreamUnmuteArgs args)
								{
									onVideoMuteChange(_localMedia);
								}
							}
					);
		}
		else
		{
			_remoteMedia.addOnAudioMuted(
					new SingleAction<RemoteMediaStreamMuteArgs>()
						{
							@Override
							public void invoke(final RemoteMediaStreamMuteArgs args)
							{
								onAudioMuteChange(_remoteMedia);
							}
						}
					);
			_remoteMedia.addOnVideoMuted(
					new SingleAction<RemoteMediaStreamMuteArgs>()
						{
							@Override
							public void invoke(final RemoteMediaStreamMuteArgs args)
							{
								onVideoMuteChange(_remoteMedia);
							}
						}
					);
			_remoteMedia.addOnAudioUnmuted(
					new SingleAction<RemoteMediaStreamUnmuteArgs>()
						{
							@Override
							public void invoke(final RemoteMediaStreamUnmuteArgs args)
							{
								onAudioMuteChange(_remoteMedia);
							}
						}
					);
			_remoteMedia.addOnVideoUnmuted(
					new SingleAction<RemoteMediaStreamUnmuteArgs>()
						{
							@Override
							public void invoke(final RemoteMediaStreamUnmuteArgs args)
							{
								onVideoMuteChange(_remoteMedia);
							}
						}
					);
		}
	}

	/**
	 * Called only from handlers added after the null check on _contextMenu, so the menu is
	 * non-null here.
	 */
	final void onAudioMuteChange(MediaStream mediaStream)
	{
		_contextMenu.setAudioMuted(mediaStream.getAudioIsMuted());
	}

	final void onVideoMuteChange(MediaStream mediaStream)
	{
		_contextMenu.setVideoMuted(mediaStream.getVideoIsMuted());
	}
}
