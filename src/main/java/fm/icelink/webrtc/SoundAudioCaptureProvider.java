/*
 * Captures microphone audio through Java Sound and passes it to the base provider as frames. start
 * builds a 16-bit signed little-endian format from the desired clock rate and channel count, picks
 * a mixer that supports it, opens and starts a TargetDataLine on it, then launches a thread that
 * reads chunks of about 100 ms and raises each as an AudioBuffer. stop clears the running flag and
 * closes the line, which ends the reader loop. getDeviceNames and getMixer both index the same
 * filtered mixer list, so a device number means the same mixer in each.
 */
package fm.icelink.webrtc;

import fm.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class SoundAudioCaptureProvider extends AudioCaptureProvider
{
    public SoundAudioCaptureProvider()
    {
    }

    private Thread _captureThread = null;
    boolean _captureThreadRunning = false;
    TargetDataLine _line = null;
    /**
     * Read only in start, where it turns an unsupported format into a dedicated error instead of
     * falling through to the mixer search.
     */
    private boolean _isSafari;
    public boolean getIsSafari()
    {
        return _isSafari;
    }
    public void setIsSafari(boolean value)
    {
        _isSafari = value;
    }

    @Override
    public void initialize(AudioCaptureInitializeArgs args)
    {
    }

    @Override
    public boolean start()
    {
        try
        {
            Class<?> type = TargetDataLine.class;
            int channels = getDesiredChannels();
            int clockRate = getDesiredClockRate();
            // Frames are 2 bytes per channel. At 48000 Hz stereo a frame is 4 bytes, so the 100 ms
            // buffer below is 48000 * 4 / 10 = 19200 bytes.
            AudioFormat format = new AudioFormat(clockRate, 16, channels, true, false);
            DataLine.Info info = new DataLine.Info(type, format);

            if (!AudioSystem.isLineSupported(info) && _isSafari)
            {
                throw new Exception("Audio capture unavailable while in Safe Mode. Open Safari Preferences / Security / Manage Website Settings / Java and allow this website to run in Unsafe Mode.");
            }

            Mixer mixer = getMixer(info);
            if (mixer == null)
            {
                throw new Exception("No audio devices found to support audio format.");
            }

            // buffer holds 100 ms of audio
            final int bufferSize = ((int)format.getSampleRate()) * format.getFrameSize() / 10;
            Log.info(String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels, %d buffer size", clockRate, channels, bufferSize));
            _line = (TargetDataLine)mixer.getLine(info);
            _line.open(format, bufferSize);
            _line.start();

            Runnable o = new Runnable()
            {
                // One array is handed to every AudioBuffer and refilled by the next read.
                private final byte[] _buffer = new byte[bufferSize];

                @Override
                public void run()
                {
                    int length;
                    // Checking thread identity lets a restart replace the reader: the old loop
                    // exits once _captureThread names a newer thread.
                    while (_captureThreadRunning && _captureThread == Thread.currentThread())
                    {
                        // Blocks until the buffer is filled or the line is closed; after stop
                        // closes it, reads end and the loop sees the cleared flag, or the newer
                        // thread of a quick restart.
                        length = _line.read(_buffer, 0, _buffer.length);
                        if (length > 0)
                        {
                            raiseFrame(new AudioBuffer(_buffer, 0, length));
                        }
                    }
                }
            };

            _captureThread = new Thread(o);
            // The flag is set before the thread starts so the loop's first check sees true.
            _captureThreadRunning = true;
            _captureThread.start();
            return true;
        }
        catch (Throwable thrown)
        {
            // rethrow always throws, so this throw never runs; it only satisfies the compiler and
            // lets checked exceptions escape undeclared.
            throw rethrow(thrown);
        }
    }

    private String _label = null;
    /**
     * Falls back to index 0 when no desired device number is set or it is not below the list size.
     * For example, with three capturing mixers and a desired number of 5, index 0 is tried first.
     * If it lacks the format, 1 and then 2 are tried, and the first match is recorded via
     * setDeviceNumber and as the label. Returns null, with the label cleared, when the list is
     * empty or nothing matches.
     */
    private Mixer getMixer(DataLine.Info info)
    {
        List<Mixer.Info> mixerInfoList = getMixerInfos();
        Mixer result;
        if (mixerInfoList.size() == 0)
        {
            _label = null;
            result = null;
        }
        else
        {
            int deviceNumber = 0;
            if (getDesiredDeviceNumber() != null && getDesiredDeviceNumber().hasValue() && getDesiredDeviceNumber().getValue() < mixerInfoList.size())
            {
                deviceNumber = getDesiredDeviceNumber().getValue();
            }
			
			Mixer.Info selectedMixerInfo = mixerInfoList.get(deviceNumber);
			result = AudioSystem.getMixer(selectedMixerInfo);
			
			if (result.isLineSupported(info))
            {
                setDeviceNumber(deviceNumber);
                _label = selectedMixerInfo.getName();
            }
            else
            {
                result = null;
				
                for (int i = 0; i < mixerInfoList.size(); i++)
                {
                    if (i != deviceNumber)
                    {
                        Mixer.Info secondaryMixerInfo = mixerInfoList.get(i);
                        result = AudioSystem.getMixer(secondaryMixerInfo);
                        if (result.isLineSupported(info))
                        {
                            setDeviceNumber(i);
                            _label = secondaryMixerInfo.getName();
                            return result;
                        }
                    }
                    // Cleared each pass so that a loop ending without a match returns null rather
                    // than the last unsupported mixer.
                    result = null;
                }
				
				_label = null;
            }
        }

        return result;
    }

    @Override
    public void stop()
    {
        // The flag is cleared before closing, so the read that close unblocks is followed by a
        // loop check that exits. With no open line only the flag changes.
        _captureThreadRunning = false;
        if (_line != null)
        {
            _line.close();
            _line = null;
        }
    }

    @Override
    public String getLabel()
    {
        return _label;
    }

    @Override
    public void destroy()
    {
    }

	@Override
	public String[] getDeviceNames()
	{
		// Order matches getMixerInfos, so name i belongs to device number i used by getMixer.
		List<Mixer.Info> mixerInfoList = getMixerInfos();
		
        String[] deviceNames = new String[mixerInfoList.size()];
        for (int i = 0; i < deviceNames.length; i++)
        {
			Mixer.Info info = mixerInfoList.get(i);
            deviceNames[i] = info.getName();
        }
        return deviceNames;
	}
	
	/**
	 * Keeps mixers that offer any TargetDataLine, in AudioSystem order; support for the exact
	 * format is checked later in getMixer.
	 */
	private List<Mixer.Info> getMixerInfos()
	{
		List<Mixer.Info> result = new ArrayList<Mixer.Info>();
		Line.Info lineInfo = new Line.Info(TargetDataLine.class);
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo())
		{
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(lineInfo))
			{
				result.add(mixerInfo);
			}
		}
		return result;
	}

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so no ClassCastException occurs and the original throwable
        // propagates unchanged.
        throw (T)thrown;
    }
}
