package fm.icelink.webrtc;

import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Handles audio capture.
 */
public abstract class AudioCaptureProvider extends CaptureProvider
{	
	/**
	 * The desired number of channels to be captured.
	 */
	public int getDesiredChannels()
	{
		return __desiredChannels;
	}
	
	/**
	 * The desired clock rate to be captured.
	 */
	public int getDesiredClockRate()
	{
		return __desiredClockRate;
	}
	
	/**
	 * The preferred audio capture device number.
	 */
	public NullableInteger getDesiredDeviceNumber()
	{
		return __desiredDeviceNumber;
	}
	
	/**
	 * The current audio capture device number.
	 */
	public int getDeviceNumber()
	{
		return __deviceNumber;
	}	
	
	/**
	 * Indicates whether the audio capture provider is destroyed.
	 */
	public boolean getIsDestroyed()
	{
		// Read under the same lock destroyInternal writes with, so the latest value is seen.
		boolean synchronized1 = false;
		synchronized (__destroyedLock)
		{
			synchronized1 = __destroyed;
		}
		return synchronized1;
	}
	
	/**
	 * Indicates whether the audio capture provider is initialized.
	 */
	public boolean getIsInitialized()
	{
		boolean synchronized1 = false;
		synchronized (__initializedLock)
		{
			synchronized1 = __initialized;
		}
		return synchronized1;
	}
	
	/**
	 * Indicates whether the audio capture provider is muted.
	 */
	public boolean getIsMuted()
	{
		// Read without __mutedLock, unlike the other flags, so a caller may briefly see a stale
		// value.
		return __muted;
	}
	
	/**
	 * Indicates whether the audio capture provider is running.
	 */
	public boolean getIsRunning()
	{
		boolean synchronized1 = false;
		synchronized (__runningLock)
		{
			synchronized1 = __running;
		}
		return synchronized1;
	}
	
	/**
	 * The gain associated with the captured audio samples.
	 * This is set to 1 by default.
	 */
	public float getVolume()
	{
		return __volume;
	}
	
	/**
	 * Initializes the audio capture provider.
	 * @param args Audio initialization args.
	 */
	public abstract void initialize(AudioCaptureInitializeArgs args);
	
	/**
	 * Starts audio capture.
	 */
	public abstract boolean start();
	
	/**
	 * Stops audio capture.
	 */
	public abstract void stop();
	
	protected AudioCaptureProvider()
	{
	}
	
	/**
	 * Adds a delegate for the DeviceNumberChanged event.
	 * @param handler The delegate.
	 */
	public void addOnDeviceNumberChanged(SingleAction handler)
	{
		_onDeviceNumberChanged = (SingleAction)Delegate.combine(_onDeviceNumberChanged, handler);
	}
	
	/**
	 * Adds a delegate for the Disconnected event.
	 * @param handler The delegate.
	 */
	public void addOnDisconnected(SingleAction handler)
	{
		_onDisconnected = (SingleAction)Delegate.combine(_onDisconnected, handler);
	}
	
	/**
	 * Adds a delegate for the Frame event.
	 * @param handler The delegate.
	 */
	public void addOnFrame(SingleAction handler)
	{
		_onFrame = (SingleAction)Delegate.combine(_onFrame, handler);
	}
	
	/**
	 * Adds a delegate for the Muted event.
	 * @param handler The delegate.
	 */
	public void addOnMuted(SingleAction handler)
	{
		_onMuted = (SingleAction)Delegate.combine(_onMuted, handler);
	}
	
	/**
	 * Adds a delegate for the Unmuted event.
	 * @param handler The delegate.
	 */
	public void addOnUnmuted(SingleAction handler)
	{
		_onUnmuted = (SingleAction)Delegate.combine(_onUnmuted, handler);
	}
	
    /**
     * Idempotent: only the first call runs destroy() and raises Disconnected; later calls return
     * false.
     */
    boolean destroyInternal()
    {
    	synchronized (__destroyedLock)
    	{
        	if (__destroyed)
        	{
        		return false;
        	}
        	__destroyed = true;
        	// destroy() runs while __destroyedLock is held, so getIsDestroyed blocks until it
        	// finishes.
        	destroy();
    	}
    	
    	// The handler is copied to a local so a concurrent remove cannot null it between the check
    	// and the invoke; it is raised outside the lock.
    	SingleAction disconnectedHandler = _onDisconnected;
        if (disconnectedHandler != null)
        {
            AudioCaptureDisconnectedArgs args = new AudioCaptureDisconnectedArgs();
            args.setCaptureProvider(this);
            disconnectedHandler.invoke(args);
        }
        
        return true;
    }

    /**
     * Cleans up any resources associated with the audio capture provider.
     */
    public abstract void destroy();
    
    /**
     * Initialization runs at most once; desired values are stored before initialize(args) so the
     * subclass can read them from the getters.
     */
    boolean initializeInternal(AudioCaptureInitializeArgs args)
    {
    	synchronized (__initializedLock)
    	{    	
			if (__initialized)
			{
				return false;
			}
			__initialized = true;
			__desiredDeviceNumber = args.getDeviceNumber();
			__desiredClockRate = args.getClockRate();
			__desiredChannels = args.getChannels();
	    	initialize(args);
	    	return true;
    	}
    }
    
    boolean startInternal()
    {
    	synchronized (__runningLock)
    	{
	    	if (__running)
	    	{
	    		return false;
	    	}
	    	// The flag is set before start() runs, and stays true even if start() returns false or
	    	// throws, so a later startInternal returns false until stopInternal runs.
	    	__running = true;
	    	return start();
    	}
    }
    
    boolean stopInternal()
    {
    	synchronized (__runningLock)
    	{
	    	if (!__running)
	    	{
	    		return false;
	    	}
	    	// The flag is cleared before stop() runs, so it stays false even if stop() throws.
	    	__running = false;
	    	stop();
	    	return true;
    	}
    }
    
	/**
	 * Returns the audio capture provider label.
	 */
	public abstract String getLabel();
	
	/**
	 * Returns the names of the audio capture devices.
	 */
	public abstract String[] getDeviceNames();
	
	/**
	 * Mutes the audio capture provider.
	 */
	public boolean mute()
	{
		// Returns false if already muted, so Muted fires only on a real state change.
		synchronized (__mutedLock)
		{
			if (__muted)
			{
				return false;
			}
			__muted = true;
		}
		
		SingleAction mutedHandler = _onMuted;
        if (mutedHandler != null)
        {
            AudioCaptureMutedArgs args = new AudioCaptureMutedArgs();
            args.setCaptureProvider(this);
            mutedHandler.invoke(args);
        }
        return true;
	}

	/**
	 * Raises the frame event.
	 * @param buffer The audio buffer.
	 */
	protected void raiseFrame(AudioBuffer buffer)
	{
	    raiseFrame(buffer, null);
	}
	
	/**
	 * Raises the frame event.
	 * @param buffer The audio buffer.
	 * @param peerIds The peer IDs.
	 */
    protected void raiseFrame(AudioBuffer buffer, String[] peerIds)
    {
        // A muted buffer is zeroed in place, so the caller's array is overwritten; volume is
        // ignored while muted.
        if (getIsMuted())
        {
            buffer.mute();
        }
        else if (getVolume() != 1.f)
        {
         	// Assumes 16-bit PCM; gain is applied in place with saturation to the short range,
         	// e.g. 20000 at volume 2 becomes 32767.
         	for (int i = buffer.getIndex(); i < buffer.getIndex() + buffer.getLength(); i += 2)
        	{
                float sample = (float)SoundUtility.readPcmShort(buffer.getData(), i);
                sample *= getVolume();
                sample = sample > 32767f ? 32767f : sample;
                sample = sample < -32768f ? -32768f : sample;
                
                SoundUtility.writePcmShort((short)sample, buffer.getData(), i);
        	}
        }
        
        SingleAction frameHandler = _onFrame;
        if (frameHandler != null)
        {
            AudioFrameCapturedArgs args = new AudioFrameCapturedArgs();
            args.setCaptureProvider(this);
            args.setBuffer(buffer);
            args.setPeerIds(peerIds);
            frameHandler.invoke(args);
        }
    }	
	
	/**
	 * Removes a delegate for the DeviceNumberChanged event.
	 * @param handler The delegate.
	 */
	public void removeOnDeviceNumberChanged(SingleAction handler)
	{
		_onDeviceNumberChanged = (SingleAction)Delegate.remove(_onDeviceNumberChanged, handler);
	}
	
	/**
	 * Removes a delegate for the Disconnected event.
	 * @param handler The delegate.
	 */
	public void removeOnDisconnected(SingleAction handler)
	{
		_onDisconnected = (SingleAction)Delegate.remove(_onDisconnected, handler);
	}
	
	/**
	 * Removes a delegate for the Frame event.
	 * @param handler The delegate.
	 */
	public void removeOnFrame(SingleAction handler)
	{
		_onFrame = (SingleAction)Delegate.remove(_onFrame, handler);
	}
	
	/**
	 * Removes a delegate for the Muted event.
	 * @param handler The delegate.
	 */
	public void removeOnMuted(SingleAction handler)
	{
		_onMuted = (SingleAction)Delegate.remove(_onMuted, handler);
	}
	
	/**
	 * Removes a delegate for the Unmuted event.
	 * @param handler The delegate.
	 */
	public void removeOnUnmuted(SingleAction handler)
	{
		_onUnmuted = (SingleAction)Delegate.remove(_onUnmuted, handler);
	}
	
	/**
	 * Sets the current audio capture device number.
	 */
	protected void setDeviceNumber(int value)
	{
		// DeviceNumberChanged fires on every call, even when the value has not changed.
		int lastDeviceNumber = __deviceNumber;
		__deviceNumber = value;
		SingleAction deviceHandler = _onDeviceNumberChanged;
		if (deviceHandler != null)
		{
			AudioDeviceNumberChangedArgs args = new AudioDeviceNumberChangedArgs();
			args.setCaptureProvider(this);
			args.setLastDeviceNumber(lastDeviceNumber);
			args.setDeviceNumber(value);
			deviceHandler.invoke(args);
		}
	}
	
	/**
	 * Sets the gain associated with the captured audio samples.
	 */
	public void setVolume(float value)
	{
		// Negative gain is clamped to 0 (silence); values above 1 amplify with saturation in
		// raiseFrame.
		__volume = MathAssistant.max(value, 0f);
	}
	
	/**
	 * Switches to the specified audio capture device number.
	 * @param deviceNumber The audio capture device number.
	 */
	public boolean switchToDeviceNumber(int deviceNumber)
	{
		// Restarts capture only when the number differs; the same number returns true without
		// stopping.
		if (deviceNumber != __deviceNumber)
		{				
			try
			{
				// stopInternal must clear the running flag first, or startInternal would return
				// false right away.
				stopInternal();
				__desiredDeviceNumber = new NullableInteger(deviceNumber);
				return startInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not switch audio capture to device {0}.", IntegerExtensions.toString(deviceNumber)), ex);
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Unmutes the audio capture provider.
	 */
	public boolean unmute()
	{
		synchronized (__mutedLock)
		{		
			if (__muted == false)
			{
				return false;
			}
			__muted = false;
		}
		
		SingleAction unmutedHandler = _onUnmuted;
        if (unmutedHandler != null)
        {
            AudioCaptureUnmutedArgs args = new AudioCaptureUnmutedArgs();
            args.setCaptureProvider(this);
            unmutedHandler.invoke(args);
        }
        return true;
	}
	
	private SingleAction _onDeviceNumberChanged;
	private SingleAction _onDisconnected;
	private SingleAction _onFrame;
	private SingleAction _onMuted;
	private SingleAction _onUnmuted;
	private int __desiredChannels;
	private int __desiredClockRate;
	private NullableInteger __desiredDeviceNumber = new NullableInteger();
	private int __deviceNumber;
	private Object __mutedLock = new Object();
	private boolean __muted;
	private float __volume = 1;
	private boolean __initialized = false;
	private boolean __running = false;
	private boolean __destroyed = false;
	private Object __initializedLock = new Object();
	private Object __runningLock = new Object();
	private Object __destroyedLock = new Object();
}
