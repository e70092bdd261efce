package fm.icelink.webrtc;

import fm.Delegate;
import fm.MathAssistant;
import fm.SingleAction;

import javax.sound.sampled.LineUnavailableException;

/**
 * A provider of audio rendering services.
 */
public abstract class AudioRenderProvider extends RenderProvider
{
    private boolean isMuted;

    private Object mutedLock = new Object();

    /**
     * Mutes audio output.
     * @return True if the audio was muted; false otherwise.
     */
    public boolean mute()
    {
        synchronized (mutedLock)
        {
            if (this.isMuted)
            {
                return false;
            }

            this.isMuted = true;
        }

        // The handler is invoked outside mutedLock so a handler that calls mute, unmute or
        // getIsMuted cannot deadlock.
        SingleAction mutedHandler = onMuted;
        if (mutedHandler != null)
        {
            AudioRenderMutedArgs args = new AudioRenderMutedArgs();
            args.setRenderProvider(this);
            mutedHandler.invoke(args);
        }

        return true;
    }

    private SingleAction onMuted;

    public void addOnMuted(SingleAction value)
    {
        onMuted = (SingleAction) Delegate.combine(onMuted, value);
    }

    private SingleAction onUnmuted;

    /**
     * Adds a handler fired when audio output is unmuted.
     */
    public void addOnUnmuted(SingleAction value)
    {
        onUnmuted = (SingleAction) Delegate.combine(onUnmuted, value);
    }

    private float volume = (float)1.0;

    private boolean isRendering;

    private int clockRate;

    private int channels;

    /**
     * Gets the audio channels.
     */
    public int getChannels()
    {
        return channels;
    }

    /**
     * Gets the clock rate.
     */
    public int getClockRate()
    {
        return clockRate;
    }

    private boolean initialized = false;

    private boolean destroyed = false;

    private Object initializedLock = new Object();

    private Object destroyedLock = new Object();

    /**
     * Guarded so destroy runs at most once; later calls return false without calling it again.
     */
    boolean destroyInternal()
    {
        synchronized (destroyedLock)
        {
            boolean result = true;

            if (destroyed)
            {
                result = false;
            }
            else
            {
                destroyed = true;
                destroy();
            }

            return result;
        }
    }

    /**
     * Gets a value indicating whether the render provider has been destroyed.
     */
    public boolean getIsDestroyed()
    {
        synchronized (destroyedLock)
        {
            return destroyed;
        }
    }

    /**
     * Gets a value indicating whether the render provider has been initialized.
     */
    public boolean getIsInitialized()
    {
        synchronized (initializedLock)
        {
            return initialized;
        }
    }

    /**
     * Gets a value indicating whether audio output is muted.
     * @return True if the audio is muted; false otherwise.
     */
    public boolean getIsMuted()
    {
        synchronized (mutedLock)
        {
            return isMuted;
        }
    }

    /**
     * Gets a value indicating whether the audio is being rendered.
     */
    public boolean getIsRendering()
    {
        return isRendering;
    }

    /**
     * Gets the audio volume.
     */
    public float getVolume()
    {
        return volume;
    }

    public abstract void destroy();

    /**
     * The flag is set before initialize runs, so if initialize throws, later calls still return
     * false and clock rate and channels keep the values just set.
     */
    boolean initializeInternal(AudioRenderInitializeArgs args) throws LineUnavailableException
    {
        synchronized (initializedLock)
        {
            boolean result = true;

            if (initialized)
            {
                result = false;
            }
            else
            {
                initialized = true;
                this.clockRate = args.getClockRate();
                this.channels = args.getChannels();
                initialize(args);
            }

            return result;
        }
    }

    public abstract void initialize(AudioRenderInitializeArgs args) throws LineUnavailableException;

    /**
     * Removes a mute handler.
     */
    public void removeOnMuted(SingleAction value)
    {
        onMuted = (SingleAction) Delegate.remove(onMuted, value);
    }

    /**
     * Removes an unmute handler.
     */
    public void removeOnUnmuted(SingleAction value)
    {
        onUnmuted = (SingleAction) Delegate.remove(onUnmuted, value);
    }

    public abstract void render(AudioBuffer buffer);

    void renderInternal(AudioBuffer buffer)
    {


        // The finally clears isRendering even when render throws.
        try
        {
            isRendering = true;

            // mute if required.
            if (this.getIsMuted())
            {
                // Muting takes precedence over volume; a muted buffer is not scaled.
                buffer.mute();
            }
            else if (this.getVolume() != 1)
            {
                // adjust volume.
                for (int position = buffer.getIndex(); position < buffer.getIndex() + buffer.getLength(); position += 2)
                {
                    float value = (SoundUtility.readPcmShort(buffer.getData(), position) * this.getVolume());

                    // Clamping to the signed 16-bit range stops loud samples wrapping on the cast,
                    // e.g. 20000 at volume 2.0 gives 40000, stored as 32767.
                    if (value > 32767)
                    {
                        value = 32767;
                    }

                    if (value < -32768)
                    {
                        value = -32768;
                    }

                    SoundUtility.writePcmShort((short)value, buffer.getData(), position);
                }
            }

            render(buffer);
        }
        finally
        {
            isRendering = false;
        }
    }

    /**
     * Sets the volume as percentage of input (min: 0.0).
     */
    public void setVolume(float value)
    {
        // Negative values become 0; there is no upper bound, and gain above 1.0 relies on the
        // clamp in renderInternal.
        volume = fm.MathAssistant.max(value, (float)0);
    }

    /**
     * Unmutes the audio output.
     * @return True if the audio was muted and is now unmuted; false otherwise.
     */
    public boolean unmute()
    {
        synchronized (mutedLock)
        {
            if (!this.isMuted)
            {
                return false;
            }

            this.isMuted = false;
        }

        // Read once into a local so a concurrent removeOnUnmuted cannot null it between the check
        // and the call.
        SingleAction unmutedHandler = onUnmuted;
        if (unmutedHandler != null)
        {
            AudioRenderUnmutedArgs args = new AudioRenderUnmutedArgs();
            args.setRenderProvider(this);
            unmutedHandler.invoke(args);
        }

        return true;
    }

    protected AudioRenderProvider()
    {
    }
}
