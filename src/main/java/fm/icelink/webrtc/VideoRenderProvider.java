package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

/**
 * Represents an abstract video render provider.
 */
public abstract class VideoRenderProvider extends RenderProvider
{
	/**
	 * Occurs when the integrated chat render is muted.
	 */
	private SingleAction onMuted;

	/**
	 * Occurs when the integrated chat render is unmuted.
	 */
	private SingleAction onUnmuted;

	/**
	 * Adds to the OnMuted event.
	 */
	public void addOnMuted(SingleAction value)
	{
		onMuted = (SingleAction)Delegate.combine(onMuted, value);
	}

	/**
	 * Adds to the OnUnmuted event.
	 */
	public void addOnUnmuted(SingleAction value)
	{
		onUnmuted = (SingleAction)Delegate.combine(onUnmuted, value);
	}

	/**
	 * Called internally to destroy an instance of this render provider.
	 */
	boolean destroyInternal()
	{
		boolean result = true;

		// Unlike the capture provider, this returns false on a repeat call instead of returning
		// early, and it raises no event.
		synchronized (destroyedLock)
		{
			if (destroyed)
				result = false;
			else
			{
				destroyed = true;
				destroy();
			}
		}

		return result;
	}

	/**
	 * Gets the clock rate of the render.
	 */
	private int clockRate;
	public int getClockRate() { return clockRate; }

	/**
	 * Gets a value indicating whether this instance has been destroyed.
	 */
	private boolean destroyed;
	private Object destroyedLock = new Object();
	public boolean getIsDestroyed()
	{
		boolean destroyed;

		synchronized (destroyedLock)
		{
			destroyed = this.destroyed;
		}

		return destroyed;
	}

	/**
	 * Gets a value indicating whether this render is initialized.
	 */
	private boolean initialized = false;
	private Object initializedLock = new Object();
	public boolean getIsInitialized()
	{
		boolean initialized;

		synchronized (initializedLock)
		{
			initialized = this.initialized;
		}

		return initialized;
	}

	/**
	 * Gets a value indicating whether the integrated chat render is muted.
	 */
	private boolean isMuted;
	private Object mutedLock = new Object();
	public boolean getIsMuted()
	{
		boolean isMuted;

		synchronized (mutedLock)
		{
			isMuted = this.isMuted;
		}

		return isMuted;
	}

	/**
	 * Determines whether the provider is currently rendering.
	 */
	private boolean isRendering;
	public boolean getIsRendering() { return isRendering; }

	/**
	 * Gets a control that is the output target for the render.
	 */
	public abstract Object getControl();

	/**
	 * Called when the render provider is initializing.
	 */
	public abstract void initialize(VideoRenderInitializeArgs args);

	/**
	 * Called internally to initialize an instance of this render provider.
	 */
	boolean initializeInternal(VideoRenderInitializeArgs args)
	{
		boolean result = true;

		synchronized (initializedLock)
		{
			if (initialized)
				result = false;
			else
			{
				initialized = true;
				clockRate = args.getClockRate();
				initialize(args);
			}
		}

		return result;
	}

	/**
	 * Mutes the render.
	 * @return Returns true if the mute state changed; otherwise false.
	 */
	public boolean mute()
	{
		// The handler is invoked outside mutedLock and only when the state actually changed.
		boolean result = true;
		SingleAction mutedCallback = null;

		synchronized (mutedLock)
		{
			if (isMuted)
				result = false;
			else
			{
				isMuted = true;
			}
		}

		if (result)
		{
			mutedCallback = onMuted;

			if (mutedCallback != null)
			{
				VideoRenderMutedArgs args = new VideoRenderMutedArgs();
				args.setRenderProvider(this);
				mutedCallback.invoke(args);
			}
		}

		return result;
	}

	/**
	 * Removes from the OnMuted event.
	 */
	public void removeOnMuted(SingleAction value)
	{
		onMuted = (SingleAction)Delegate.remove(onMuted, value);
	}

	/**
	 * Removes from the OnUnmuted event.
	 */
	public void removeOnUnmuted(SingleAction value)
	{
		onUnmuted = (SingleAction)Delegate.remove(onUnmuted, value);
	}

	/**
	 * Called internally to render a video buffer, blanked when muted.
	 */
	void renderInternal(VideoBuffer buffer)
	{
		try
		{
			isRendering = true;
			// A muted render still receives frames, but their pixels are blanked in place first;
			// this overwrites the caller's buffer.
			boolean isBlank = getIsMuted();

			if (isBlank)
			{
				boolean single = ArrayExtensions.getLength(buffer.getPlanes()) == 1;
				// A single plane holding exactly width*height*3 bytes is taken as packed RGB and
				// zeroed entirely (black).
				boolean rgb = single && buffer.getPlane().getLength() == buffer.getWidth() * buffer.getHeight() * 3;

				for (int i = 0; i < ArrayExtensions.getLength(buffer.getPlanes()); i++)
				{
					VideoPlane plane = buffer.getPlanes()[i];
					byte value;

					if (rgb)
					{
						value = 0;
					}
					else if (ArrayExtensions.getLength(buffer.getPlanes()) == 1)
					{
						// single-plane YUV: the first two thirds are luma (set to 0),
						// the rest is chroma (set to 128)
						int yLength = plane.getLength() * 2 / 3;
						// Example: a 640x480 I420 frame holds 460800 bytes, which splits into
						// 307200 luma bytes and 153600 chroma bytes.
						int uvLength = plane.getLength() - yLength;

						BitAssistant.set(plane.getData(), plane.getIndex(), yLength, (byte)0);
						BitAssistant.set(plane.getData(), plane.getIndex() + yLength, uvLength, (byte)128);

						continue;
					}
					else if (i == 1 || i == 2)
					{
						// In multi-plane YUV, planes 1 and 2 are chroma; 128 is neutral chroma,
						// and with zero luma this gives black.
						value = (byte)128;
					}
					else
					{
						value = 0;
					}

					BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), value);
				}
			}

			render(buffer);
		}
		finally
		{
			// The rendering flag is cleared even if render throws.
			isRendering = false;
		}
	}

	/**
	 * Unmutes the render.
	 * @return Returns true if the mute state changed; otherwise false.
	 */
	public boolean unmute()
	{
		boolean result = false;
		SingleAction unmutedCallback = null;

		synchronized (mutedLock)
		{
			if (isMuted)
			{
				isMuted = false;
				result = true;
			}
		}

		if (result)
		{
			unmutedCallback = onUnmuted;

			if (unmutedCallback != null)
			{
				VideoRenderUnmutedArgs args = new VideoRenderUnmutedArgs();
				args.setRenderProvider(this);
				unmutedCallback.invoke(args);
			}
		}

		return result;
	}

	/**
	 * Constructs an instance of a video render provider.
	 */
	protected VideoRenderProvider()
	{
	}

	/**
	 * Destroys this instance.
	 */
	public abstract void destroy();

	/**
	 * Renders a frame of video.
	 */
	public abstract void render(VideoBuffer buffer);
}
