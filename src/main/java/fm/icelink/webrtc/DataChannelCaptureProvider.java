/*
 * Base for data-channel capture sources that pass frames to subscribers through a combined
 * DoubleAction delegate. The package-level initializeInternal, startInternal, stopInternal and
 * destroyInternal wrap the abstract hooks so each hook runs only on a real state change, and their
 * return value reports whether it ran. Each state flag has its own lock, so the initialized,
 * running and destroyed states are guarded separately rather than as one state machine.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

abstract class DataChannelCaptureProvider extends CaptureProvider
{
    private DoubleAction _onFrame;
    public void addOnFrame(DoubleAction value)
    {
        _onFrame = (DoubleAction)Delegate.combine(_onFrame, value);
    }

    public abstract String getLabel();


    private boolean __initialized = false;
    private boolean __running = false;
    private boolean __destroyed = false;
    private Object __initializedLock = new Object();
    private Object __runningLock = new Object();
    private Object __destroyedLock = new Object();
    protected DataChannelCaptureProvider()
    {
    }

    public abstract void destroy();
    /**
     * One-shot: the flag is set before destroy() runs, so a second call returns false even if the
     * first destroy() threw.
     */
    boolean destroyInternal()
    {
        synchronized (__destroyedLock)
        {
            if (__destroyed)
            {
                return false;
            }
            else
            {
                __destroyed = true;
                destroy();
                return true;
            }
        }
    }
    public boolean getIsDestroyed()
    {
        synchronized (__destroyedLock)
        {
            return __destroyed;
        }
    }
    public boolean getIsInitialized()
    {
        synchronized (__initializedLock)
        {
            return __initialized;
        }
    }
    public boolean getIsRunning()
    {
        synchronized (__runningLock)
        {
            return __running;
        }
    }
    public abstract void initialize(DataChannelCaptureInitializeArgs args);
    /**
     * Like destroyInternal, this runs initialize at most once and passes args straight to the
     * subclass hook.
     */
    boolean initializeInternal(DataChannelCaptureInitializeArgs args)
    {
        synchronized (__initializedLock)
        {
            if (__initialized)
            {
                return false;
            }
            else
            {
                __initialized = true;
                initialize(args);
                return true;
            }
        }
    }
    protected void raiseFrame(DataChannelBuffer dataBuffer)
    {
        // Reads the delegate once into a local so the null check and the invoke use the same value
        // even if a handler is removed meanwhile.
        DoubleAction onFrame = _onFrame;
        if (onFrame != null)
        {
            onFrame.invoke(this, dataBuffer);
        }
    }
    public void removeOnFrame(DoubleAction value)
    {
        _onFrame = (DoubleAction)Delegate.remove(_onFrame, value);
    }
    public abstract void start();
    /**
     * start() runs only when not already running, and stopInternal clears the flag, so start and
     * stop can alternate any number of times, each hook running under the running lock.
     */
    boolean startInternal()
    {
        synchronized (__runningLock)
        {
            if (__running)
            {
                return false;
            }
            else
            {
                __running = true;
                start();
                return true;
            }
        }
    }
    public abstract void stop();
    boolean stopInternal()
    {
        synchronized (__runningLock)
        {
            if (__running)
            {
                __running = false;
                stop();
                return true;
            }
            else
            {
                return false;
            }
        }
    }

}
