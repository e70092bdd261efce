/*
 * resampleAndConvert first fixes the channel count in place, then resamples at the output channel
 * count if a resampler is given. Because position and last samples carry over, one instance holds
 * the state of one stream.
 */
package fm.icelink.webrtc;

/**
 * Changes the clock rate of 16-bit PCM by linear interpolation. The position between samples and
 * the last samples carry over from one call to the next, so audio arriving in pieces resamples
 * as one stream.
 */
class Resampler {
	private int _inputClockRate;
	private int _outputClockRate;
	// where the next output sample lies, in input samples after the last sample of the previous
	// piece (-1 is that last sample itself)
	private double _position;
	private short[] _last;

	public Resampler(int inputClockRate, int outputClockRate) {
		_inputClockRate = inputClockRate;
		_outputClockRate = outputClockRate;
	}

	/**
	 * Converts the buffer in place from inputChannels to outputChannels (1 or 2 each), then
	 * resamples it when a resampler is given. False if the data is not whole samples or a
	 * channel count is not supported.
	 */
	public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int inputChannels, int outputChannels) {
		// The length must hold whole frames of the input: stereo needs a multiple of 4 bytes, so 6
		// bytes fail.
		if (inputChannels < 1 || inputChannels > 2 || outputChannels < 1 || outputChannels > 2 || buffer.getLength() % (2 * inputChannels) != 0) {
			return false;
		}
		if (inputChannels == 1 && outputChannels == 2) {
			if (!buffer.convertMonoToStereo()) {
				return false;
			}
		} else if (inputChannels == 2 && outputChannels == 1) {
			if (!buffer.convertStereoToMono()) {
				return false;
			}
		}
		if (resampler != null) {
			resampler.resample(buffer, outputChannels);
		}
		return true;
	}

	private void resample(AudioBuffer buffer, int channels) {
		byte[] data = buffer.getData();
		int index = buffer.getIndex();
		int frames = buffer.getLength() / (2 * channels);
		// A first call, or a change of channel count, restarts the position and the kept samples.
		if (_last == null || _last.length != channels) {
			_last = new short[channels];
			_position = 0;
		}
		// Input samples per output sample: 48000 to 16000 gives 3.
		double step = (double)_inputClockRate / _outputClockRate;
		int outputFrames = 0;
		byte[] output = new byte[((int)Math.ceil((frames - _position) / step) + 1) * 2 * channels];
		// The small tolerance keeps a position that lands exactly on the last frame from being
		// lost to rounding.
		while (_position < frames - 1 + 1e-9 && frames > 0) {
			int whole = (int)Math.floor(_position);
			double fraction = _position - whole;
			for (int c = 0; c < channels; c++) {
				// A negative whole reaches back to the previous piece. At 8000 to 16000 with 10
				// frames, outputs stop at 9.0 and the position ends at 9.5 - 10 = -0.5, so the
				// next piece's first output mixes the kept sample and its sample 0 half and half.
				int a = whole < 0 ? _last[c] : SoundUtility.readPcmShort(data, index + (whole * channels + c) * 2);
				int b = whole + 1 >= frames ? a : SoundUtility.readPcmShort(data, index + ((whole + 1) * channels + c) * 2);
				SoundUtility.writePcmShort((short)Math.round(a + (b - a) * fraction), output, (outputFrames * channels + c) * 2);
			}
			outputFrames++;
			_position += step;
		}
		if (frames > 0) {
			for (int c = 0; c < channels; c++) {
				_last[c] = SoundUtility.readPcmShort(data, index + ((frames - 1) * channels + c) * 2);
			}
			// At 48000 to 16000 with 10 frames, outputs at 0, 3, 6 and 9 leave the position at 12,
			// carried as 2.
			_position -= frames;
		}
		buffer.setData(output);
		buffer.setIndex(0);
		buffer.setLength(outputFrames * 2 * channels);
	}
}
