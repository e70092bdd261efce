package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Represents an abstract video capture provider.
 */
public abstract class VideoCaptureProvider extends CaptureProvider
{
	/**
	 * Gets the closest capture size for a provided desired capture width and height.
	 */
	public static int getClosestSize(int desiredWidth, int desiredHeight, int[] widths, int[] heights)
	{
		// init
		if (widths == null ||
			heights == null ||
			ArrayExtensions.getLength(widths) == 0 ||
			ArrayExtensions.getLength(heights) == 0)
			return -1;

		// mismatched lists or no preference
		if (ArrayExtensions.getLength(widths) != ArrayExtensions.getLength(heights) ||
			(desiredWidth <= 0 && desiredHeight <= 0))
			return 0;

		// find closest (or first if matching)
		int index = 0;
		// -1 marks "no candidate yet", so the first entry always wins and later ones replace it
		// only when strictly closer; ties keep the earliest index.
		int minDistance = -1;

		for (int i = 0; i < ArrayExtensions.getLength(widths); i++)
		{
			// Example: desired 640x480 against 320x240 gives 320+240 = 560, against 1280x720 gives
			// 640+240 = 880, so 320x240 is chosen.
			int distance = getSizeDistance(desiredWidth, desiredHeight, widths[i], heights[i]);

			if (minDistance == -1 || distance < minDistance)
			{
				minDistance = distance;
				index = i;
			}
		}

		// Reached only when both arrays have the same non-zero length and at least one desired
		// dimension is positive; 0 is returned for mismatched lists or no preference, -1 for null
		// or empty input.
		return index;
	}

	/**
	 * Gets the closest capture frame rate for a provided desired capture frame rate.
	 * @param desiredFrameRate The desired capture frame rate.
	 * @param frameRates Available capture frame rates.
	 */
	public static int getClosestFrameRate(int desiredFrameRate, int[] frameRates)
	{
		// init
		if (frameRates == null ||
			ArrayExtensions.getLength(frameRates) == 0)
			return -1;

		// no preference
		if (desiredFrameRate <= 0)
			return 0;

		// find closest (or first if matching)
		int index = 0;
		// Same scheme as the size search: -1 means no candidate yet, and ties keep the earliest
		// index.
		int minDistance = -1;

		for (int i = 0; i < ArrayExtensions.getLength(frameRates); i++)
		{
			int distance = getFrameRateDistance(desiredFrameRate, frameRates[i]);

			if (minDistance == -1 || distance < minDistance)
			{
				minDistance = distance;
				index = i;
			}
		}

		return index;
	}

	/**
	 * Sums the absolute width and height differences; a non-positive candidate dimension is left
	 * out of the sum.
	 */
	public static int getSizeDistance(int desiredWidth, int desiredHeight, int width, int height)
	{
		if (width > 0 && height > 0)
		{
			return MathAssistant.abs(width - desiredWidth) + MathAssistant.abs(height - desiredHeight);
		}
		else if (width <= 0)
		{
			return MathAssistant.abs(height - desiredHeight);
		}
		else if (height <= 0)
		{
			return MathAssistant.abs(width - desiredWidth);
		}
		else
		{
			// Never reached, because one of the branches above always matches.
			return -1;
		}
	}

	/**
	 * A non-positive frame rate yields -1. The caller then takes -1 as a new minimum only if no
	 * candidate has been seen yet.
	 */
	public static int getFrameRateDistance(int desiredFrameRate, int frameRate)
	{
		if (frameRate > 0)
		{
			return MathAssistant.abs(frameRate - desiredFrameRate);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Occurs when the device number changes.
	 */
	private SingleAction onDeviceNumberChanged;

	/**
	 * Occurs when the capture is disconnected.
	 */
	private SingleAction onDisconnected;

	/**
	 * Occurs when a frame has been captured.
	 */
	private SingleAction onFrame;

	/**
	 * Occurs when the integrated capture is muted.
	 */
	private SingleAction onMuted;

	/**
	 * Occurs when capture preview is muted.
	 */
	private SingleAction onPreviewMuted;

	/**
	 * Occurs when capture preview is unmuted.
	 */
	private SingleAction onPreviewUnmuted;

	/**
	 * Occurs when the integrated capture is unmuted.
	 */
	private SingleAction onUnmuted;

	/**
	 * Adds to the OnDeviceNumberChanged event.
	 */
	public void addOnDeviceNumberChanged(SingleAction value)
	{
		onDeviceNumberChanged = (SingleAction)Delegate.combine(onDeviceNumberChanged, value);
	}

	/**
	 * Adds to the OnDisconnected event.
	 */
	public void addOnDisconnected(SingleAction value)
	{
		onDisconnected = (SingleAction)Delegate.combine(onDisconnected, value);
	}

	/**
	 * Adds to the OnFrame event.
	 */
	public void addOnFrame(SingleAction value)
	{
		onFrame = (SingleAction)Delegate.combine(onFrame, value);
	}

	/**
	 * Adds to the OnMuted event.
	 */
	public void addOnMuted(SingleAction value)
	{
		onMuted = (SingleAction)Delegate.combine(onMuted, value);
	}

	/**
	 * Adds to the OnPreviewMuted event.
	 */
	public void addOnPreviewMuted(SingleAction value)
	{
		onPreviewMuted = (SingleAction)Delegate.combine(onPreviewMuted, value);
	}

	/**
	 * Adds to the OnPreviewUnmuted event.
	 */
	public void addOnPreviewUnmuted(SingleAction value)
	{
		onPreviewUnmuted = (SingleAction)Delegate.combine(onPreviewUnmuted, value);
	}

	/**
	 * Adds to the OnUnmuted event.
	 */
	public void addOnUnmuted(SingleAction value)
	{
		onUnmuted = (SingleAction)Delegate.combine(onUnmuted, value);
	}

	/**
	 * Called internally to destroy an instance of this capture provider.
	 */
	boolean destroyInternal()
	{
		boolean result = true;
		SingleAction disconnectedCallback = null;

		// The destroyed flag is set and destroy() is run under the lock, so destroy() runs at most
		// once even when threads race.
		synchronized (destroyedLock)
		{
			if (destroyed)
				return false;

			destroyed = true;
			destroy();
		}

		// The disconnected event is raised outside the lock, so a handler that queries or
		// re-enters this provider does not block on destroyedLock.
		disconnectedCallback = onDisconnected;

		if (disconnectedCallback != null)
		{
			VideoCaptureDisconnectedArgs args = new VideoCaptureDisconnectedArgs();
			args.setCaptureProvider(this);
			disconnectedCallback.invoke(args);
		}

		return result;
	}

	/**
	 * Gets the desired capture clock rate.
	 */
	private int desiredClockRate;

	/**
	 * Gets the desired capture clock rate.
	 */
	public int getDesiredClockRate() { return desiredClockRate; }

	/**
	 * Gets the desired capture device number. null uses default.
	 */
	private NullableInteger desiredDeviceNumber = new NullableInteger();

	/**
	 * Gets the desired capture device number. Null uses default.
	 */
	public NullableInteger getDesiredDeviceNumber() { return desiredDeviceNumber; }

	/**
	 * Gets the desired capture frame rate.
	 */
	private int desiredFrameRate;

	/**
	 * Gets the desired capture frame rate.
	 */
	public int getDesiredFrameRate() { return desiredFrameRate; }

	/**
	 * Gets the desired capture height.
	 */
	private int desiredHeight;

	/**
	 * Gets the desired capture height.
	 */
	public int getDesiredHeight() { return desiredHeight; }

	/**
	 * Gets the desired capture width.
	 */
	private int desiredWidth;

	/**
	 * Gets the desired capture width.
	 */
	public int getDesiredWidth() { return desiredWidth; }

	/**
	 * Gets the capture device names.
	 */
	public abstract String[] getDeviceNames();

	/**
	 * Gets the capture device number.
	 */
	private int deviceNumber;

	/**
	 * Gets the capture device number.
	 */
	public int getDeviceNumber() { return deviceNumber; }

	/**
	 * Sets the device number.
	 */
	public void setDeviceNumber(int value)
	{
		// The event fires even when the value is unchanged; handlers can compare the last and new
		// numbers.
		int lastDeviceNumber = deviceNumber;
		deviceNumber = value;
		// A local copy of the handler is taken so that a concurrent add or remove cannot null it
		// between the check and the invoke.
		SingleAction deviceNumberChangedCallback = onDeviceNumberChanged;

		if (deviceNumberChangedCallback != null)
		{
			VideoDeviceNumberChangedArgs args = new VideoDeviceNumberChangedArgs();
			args.setCaptureProvider(this);
			args.setLastDeviceNumber(lastDeviceNumber);
			args.setDeviceNumber(value);
			deviceNumberChangedCallback.invoke(args);
		}
	}

	/**
	 * Gets the front device number.
	 */
	public abstract int getFrontDeviceNumber();

	/**
	 * Gets the label of this capture provider.
	 */
	public abstract String getLabel();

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
	 * Gets a value indicating whether this capture is initialized.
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
	 * Gets a value indicating whether the integrated chat capture is muted.
	 */
	private boolean muted = false;
	private Object mutedLock = new Object();
	/**
	 * Read without mutedLock, unlike the destroyed, initialized and running getters.
	 */
	public boolean getIsMuted() { return muted; }

	/**
	 * Gets a value indicating whether preview is muted.
	 */
	private boolean previewMuted = false;
	private Object previewMutedLock = new Object();
	public boolean getIsPreviewMuted() { return previewMuted; }

	/**
	 * Gets a value indicating whether this capture is running.
	 */
	private boolean running = false;
	private Object runningLock = new Object();
	public boolean getIsRunning()
	{
		boolean running;

		synchronized (runningLock)
		{
			running = this.running;
		}

		return running;
	}

	/**
	 * Gets an object representing the capture preview control.
	 */
	public abstract Object getPreviewControl();

	/**
	 * Gets the rear capture device number.
	 */
	public abstract int getRearDeviceNumber();

	/**
	 * Called when the capture provider is initializing.
	 */
	public abstract void initialize(VideoCaptureInitializeArgs args);

	/**
	 * Called internally to initialize an instance of this capture provider.
	 */
	boolean initializeInternal(VideoCaptureInitializeArgs args)
	{
		boolean result = true;

		// Only the first call stores the desired settings and calls initialize(args); later calls
		// return false and change nothing.
		synchronized (initializedLock)
		{
			if (initialized)
				return false;

			initialized = true;
			desiredDeviceNumber = args.getDeviceNumber();
			desiredHeight = args.getHeight();
			desiredWidth = args.getWidth();
			desiredFrameRate = args.getFrameRate();
			desiredClockRate = args.getClockRate();

			initialize(args);
		}

		return result;
	}

	/**
	 * Mutes the capture.
	 */
	public boolean mute()
	{
		boolean result = true;
		SingleAction mutedCallback = null;

		// Only the transition from unmuted to muted raises the event; a repeat mute returns false
		// with no event.
		synchronized (mutedLock)
		{
			if (muted)
				return false;

			muted = true;
		}

		mutedCallback = onMuted;

		if (mutedCallback != null)
		{
			VideoCaptureMutedArgs args = new VideoCaptureMutedArgs();
			args.setCaptureProvider(this);
			mutedCallback.invoke(args);
		}

		return result;
	}

	/**
	 * Mutes capture preview.
	 */
	public boolean mutePreview()
	{
		boolean result = true;
		SingleAction previewMutedCallback = null;

		synchronized (previewMutedLock)
		{
			if (previewMuted)
				return false;

			previewMuted = true;
		}

		previewMutedCallback = onPreviewMuted;

		if (previewMutedCallback != null)
		{
			VideoCapturePreviewMutedArgs args = new VideoCapturePreviewMutedArgs();
			args.setCaptureProvider(this);
			previewMutedCallback.invoke(args);
		}

		return result;
	}

	/**
	 * Raises a captured frame for the given peers.
	 */
	protected void raiseFrame(VideoBuffer buffer, String[] peerIds)
	{
		// A null peerIds is what the single-argument overload passes for an unaddressed frame.
		SingleAction captureCallback = onFrame;

		if (captureCallback != null)
		{
			VideoFrameCapturedArgs args = new VideoFrameCapturedArgs();
			args.setCaptureProvider(this);
			args.setBuffer(buffer);
			args.setPeerIds(peerIds);
			captureCallback.invoke(args);
		}
	}

	/**
	 * Raises a captured frame.
	 */
	protected void raiseFrame(VideoBuffer buffer)
	{
		raiseFrame(buffer, null);
	}

	/**
	 * Removes from the OnDeviceNumberChanged event.
	 */
	public void removeOnDeviceNumberChanged(SingleAction value)
	{
		onDeviceNumberChanged = (SingleAction)Delegate.remove(onDeviceNumberChanged, value);
	}

	/**
	 * Removes from the OnDisconnected event.
	 */
	public void removeOnDisconnected(SingleAction value)
	{
		onDisconnected = (SingleAction)Delegate.remove(onDisconnected, value);
	}

	/**
	 * Removes from the OnFrame event.
	 */
	public void removeOnFrame(SingleAction value)
	{
		onFrame = (SingleAction)Delegate.remove(onFrame, value);
	}

	/**
	 * Removes from the OnMuted event.
	 */
	public void removeOnMuted(SingleAction value)
	{
		onMuted = (SingleAction)Delegate.remove(onMuted, value);
	}

	/**
	 * Removes from the OnPreviewMuted event.
	 */
	public void removeOnPreviewMuted(SingleAction value)
	{
		onPreviewMuted = (SingleAction)Delegate.remove(onPreviewMuted, value);
	}

	/**
	 * Removes from the OnPreviewUnmuted event.
	 */
	public void removeOnPreviewUnmuted(SingleAction value)
	{
		onPreviewUnmuted = (SingleAction)Delegate.remove(onPreviewUnmuted, value);
	}

	/**
	 * Removes from the OnUnmuted event.
	 */
	public void removeOnUnmuted(SingleAction value)
	{
		onUnmuted = (SingleAction)Delegate.remove(onUnmuted, value);
	}

	/**
	 * Called internally to start the capture.
	 */
	boolean startInternal()
	{
		synchronized (runningLock)
		{
			if (running)
				return false;

			// running is set before start() is called and stays true even when start() returns
			// false.
			running = true;
			boolean started = start();

			return started;
		}
	}

	/**
	 * Called internally to stop the capture.
	 */
	boolean stopInternal()
	{
		synchronized (runningLock)
		{
			if (!running)
				return false;

			running = false;
			stop();

			return true;
		}
	}

	/**
	 * Attempts to switch the capture to the device number specified.
	 *
	 * @param value The device number to switch to.
	 */
	public boolean switchToDeviceNumber(int value)
	{
		// Switching to the current device is a no-op that reports success.
		if (value != this.deviceNumber)
		{
			try
			{
				// Capture is stopped before the desired device changes so that the restart picks
				// up the new number. deviceNumber itself is not updated here.
				this.stopInternal();
				desiredDeviceNumber = new NullableInteger(value);
				return this.startInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not switch video capture to device {0}.", IntegerExtensions.toString(value)), ex);
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Unmutes the capture.
	 */
	public boolean unmute()
	{
		boolean result = false;
		SingleAction unmutedCallback = null;

		// Mirrors mute(): only the muted-to-unmuted transition raises the event.
		synchronized (mutedLock)
		{
			if (!muted)
				return false;

			muted = false;
		}

		unmutedCallback = onUnmuted;

		if (unmutedCallback != null)
		{
			VideoCaptureUnmutedArgs args = new VideoCaptureUnmutedArgs();
			args.setCaptureProvider(this);
			unmutedCallback.invoke(args);
		}

		result = true;

		return result;
	}

	/**
	 * Unmutes capture preview.
	 */
	public boolean unmutePreview()
	{
		boolean result = false;
		SingleAction previewUnmutedCallback = null;

		synchronized (previewMutedLock)
		{
			if (!previewMuted)
				return false;

			previewMuted = false;
		}

		previewUnmutedCallback = onPreviewUnmuted;

		if (previewUnmutedCallback != null)
		{
			VideoCapturePreviewUnmutedArgs args = new VideoCapturePreviewUnmutedArgs();
			args.setCaptureProvider(this);
			previewUnmutedCallback.invoke(args);
		}

		result = true;

		return result;
	}

	/**
	 * Constructs an instance of a video capture provider.
	 */
	protected VideoCaptureProvider()
	{
	}

	/**
	 * Destroys this instance.
	 */
	public abstract void destroy();

	/**
	 * Starts capture.
	 */
	public abstract boolean start();

	/**
	 * Stops capture.
	 */
	public abstract void stop();
}
