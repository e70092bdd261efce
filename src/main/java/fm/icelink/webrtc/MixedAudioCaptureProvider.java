/*
 * Offers an AudioMixer's output as a one-device audio capture source. initialize builds the mixer
 * from the desired clock rate and channels, start subscribes a handler and starts the mixer, and
 * each mixed frame is raised as a captured frame. initialize must run before start.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

public class MixedAudioCaptureProvider extends AudioCaptureProvider
{
	private AudioMixer __mixer;
	private SingleAction __onFrame;

	public AudioMixer getMixer()
	{
		return __mixer;
	}

	@Override
	public String[] getDeviceNames()
	{
		String[] deviceNames = new String[1];
		deviceNames[0] = getLabel();
		return deviceNames;
	}

	@Override
	public String getLabel()
	{
		return "Mixed Audio Capture";
	}

	@Override
	public void initialize(AudioCaptureInitializeArgs args)
	{
		__mixer = new AudioMixer(super.getDesiredClockRate(), super.getDesiredChannels(), 20);
	}

	@Override
	public boolean start()
	{
		__onFrame = new SingleAction()
		{
			@Override
			public void invoke(Object buffer)
			{
				// Exceptions from raising a frame are caught and discarded inside this handler.
				try
				{
					MixedAudioCaptureProvider.this.onMixerFrame((AudioBuffer)buffer);
				}
				catch (Exception ex)
				{
				}
			}
		};
		__mixer.addOnFrame(__onFrame);
		__mixer.start();
		return true;
	}

	@Override
	public void stop()
	{
		__mixer.stop();
		// This removes the handler object that was added in start.
		__mixer.removeOnFrame(__onFrame);
	}

	final void onMixerFrame(AudioBuffer audioBuffer)
	{
		super.raiseFrame(audioBuffer);
	}

	@Override
	public void destroy()
	{
		// Once the mixer is cleared, start or stop would need initialize again.
		__mixer = null;
	}
}
