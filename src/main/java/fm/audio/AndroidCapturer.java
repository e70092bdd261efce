/*
 * Opens the device microphone through AudioRecord, trying a fixed list of sample-rate and channel
 * pairs until one works, and starts a capture thread that runs a CaptureLoop over this instance.
 * The constructor checks the RECORD_AUDIO permission and copies the static defaults into the
 * instance settings. initialize must set the event listener before start, because start and
 * startCapture report every attempt and effect result through it without a null check.
 * startCapture creates the recorder, attaches any requested effects to its session, starts
 * recording and then records the format actually opened in clockRate, channels and deviceNumber.
 * stop clears the capturing flag and stops and releases the recorder.
 */
package fm.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.Locale;

/**
 * Captures audio from the device microphone using AudioRecord, with optional
 * echo cancellation, gain control and noise suppression effects where available.
 */
public class AndroidCapturer {

    /**
     * Process-wide defaults that the constructor copies into each new instance, so changing them
     * later only affects capturers built afterwards.
     */
    private static int defaultAudioSource;
    private static boolean defaultUseAcousticEchoCanceler;
    private static boolean defaultUseAutomaticGainControl;
    private static boolean defaultUseNoiseSuppressor;

    static {
    // VOICE_COMMUNICATION exists only from API 11 (Honeycomb), so older devices fall back to the
    // plain MIC source.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        defaultAudioSource = MediaRecorder.AudioSource.MIC;
    } else {
        defaultAudioSource = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
    // Echo cancellation starts off, while gain control and noise suppression start on. Each is
    // applied only when the platform reports the effect as available.
    defaultUseAcousticEchoCanceler = false;
    defaultUseAutomaticGainControl = true;
    defaultUseNoiseSuppressor = true;
}

    /**
     * Per-instance settings read by startCapture when it builds the recorder. Changing them after
     * start has no effect until the next start.
     */
    private int audioSource;
    private boolean useAcousticEchoCanceler;
    private boolean useAutomaticGainControl;
    private boolean useNoiseSuppressor;
    /**
     * Caller preferences that start tries first. They stay 0 until their setters are called.
     */
    private int desiredClockRate;
    private int desiredChannels;
    private int desiredDeviceNumber;
    /**
     * The format that was actually opened. Only a successful startCapture writes these values.
     */
    private int deviceNumber;
    private int clockRate;
    private int channels;

    public static int getDefaultAudioSource() {
        return defaultAudioSource;
    }

    /**
     * Only capturers constructed after this call pick up the new default.
     */
    public static void setDefaultAudioSource(int audioSource) {
        defaultAudioSource = audioSource;
    }

    public static boolean getDefaultUseAcousticEchoCanceler() {
        return defaultUseAcousticEchoCanceler;
    }

    public static void setDefaultUseAcousticEchoCanceler(boolean enable) {
        defaultUseAcousticEchoCanceler = enable;
    }

    public static boolean getDefaultUseAutomaticGainControl() {
        return defaultUseAutomaticGainControl;
    }

    public static void setDefaultUseAutomaticGainControl(boolean enable) {
        defaultUseAutomaticGainControl = enable;
    }

    public static boolean getDefaultUseNoiseSuppressor() {
        return defaultUseNoiseSuppressor;
    }

    /**
     * Sets a value indicating whether to use a noise suppressor, if available.
     *
     * @param enable true to use a noise suppressor, if available; false otherwise.
     */
    public static void setDefaultUseNoiseSuppressor(boolean enable) {
        defaultUseNoiseSuppressor = enable;
    }

    public int getAudioSource() {
        return audioSource;
    }

    /**
     * Sets the audio source.
     *
     * @param source Audio source identifier. See MediaRecorder.AudioSource for details.
     */
    public void setAudioSource(int source) {
        audioSource = source;
    }

    public boolean getUseAcousticEchoCanceler() {
        return useAcousticEchoCanceler;
    }

    /**
     * Sets a value indicating whether to use an acoustic echo canceler, if available.
     *
     * @param enable true to use an acoustic echo canceler, if available; otherwise false.
     */
    public void setUseAcousticEchoCanceler(boolean enable) {
        useAcousticEchoCanceler = enable;
    }

    public boolean getUseAutomaticGainControl() {
        return useAutomaticGainControl;
    }

    /**
     * Sets a value indicating whether to use an automatic gain control, if available.
     *
     * @param enable true to use an automatic gain control, if available; otherwise false.
     */
    public void setUseAutomaticGainControl(boolean enable) {
        useAutomaticGainControl = enable;
    }

    public boolean getUseNoiseSuppressor() {
        return useNoiseSuppressor;
    }

    /**
     * Sets a value indicating whether to use a noise suppressor, if available.
     *
     * @param enable true to use a noise suppressor, if available; otherwise false.
     */
    public void setUseNoiseSuppressor(boolean enable) {
        useNoiseSuppressor = enable;
    }

    public int getDesiredClockRate() {
        return desiredClockRate;
    }

    public int getDesiredChannels() {
        return desiredChannels;
    }

    public int getDesiredDeviceNumber() {
        return desiredDeviceNumber;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Takes effect on the next call to start.
     */
    public void setDesiredClockRate(int value) {
        desiredClockRate = value;
    }

    public void setDesiredChannels(int value) {
        desiredChannels = value;
    }

    public void setDesiredDeviceNumber(int value) {
        desiredDeviceNumber = value;
    }

    private Thread captureThread = null;
    /**
     * Starts as true and is set to true again just before each capture thread starts. stop sets it
     * to false.
     */
    boolean capturing = true;
    /**
     * Replaced by every startCapture call, including attempts that later throw because the
     * recorder did not initialize.
     */
    AudioRecord recorder = null;
    CaptureEvent listener;

    // Need android.permission.RECORD_AUDIO in AndroidManifest.xml
    public AndroidCapturer(Context context) {
        // A null context skips the permission check entirely and still applies the defaults.
        if (context == null || context.checkCallingOrSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            setAudioSource(getDefaultAudioSource());
            setUseAcousticEchoCanceler(getDefaultUseAcousticEchoCanceler());
            setUseAutomaticGainControl(getDefaultUseAutomaticGainControl());
            setUseNoiseSuppressor(getDefaultUseNoiseSuppressor());
        } else {
            // rethrow never returns. Writing throw here only tells the compiler that the
            // constructor ends, and the checked Exception escapes without a throws clause.
            throw rethrow(new Exception(
                    "Audio capture permission has not been granted. " +
                    "Please add android.permission.RECORD_AUDIO to your application manifest."));
        }
    }

    /**
     * Must be called before start. destroy clears the listener, so a later start would fail when
     * it first logs.
     */
    public void initialize(CaptureEvent eventHandler) {
        listener = eventHandler;
    }

    public void destroy() {
        listener = null;
    }

    /**
     * Candidates are tried rate by rate, and for each rate every channel count. For example, with
     * desired 44100 Hz and 1 channel the order is 44100×1, 44100×2, 44100×1, 48000×1, 48000×2, and
     * so on, up to 15 attempts before false is returned.
     */
    public boolean start() {
        // Fire up the android audio capture stack
        int[] sampleRates = { getDesiredClockRate(), 48000, 44100, 16000, 8000 };
        // Any count other than 1, including the default 0, is opened as stereo by startCapture.
        int[] channelCounts = { getDesiredChannels(), 2, 1 };
        for (int sampleRate : sampleRates) {
            for (int channelCount : channelCounts) {
                try {
                    // startCapture either returns true or throws, so reaching the next line means
                    // this pair is running.
                    startCapture(sampleRate, channelCount);

                    listener.onInfoMessageLogged(String.format(Locale.getDefault(),
                            "Audio capture: %dHz, %d channels", sampleRate, channelCount));

                    // Return success
                    return true;

                } catch (Exception e) {
                    // A failed pair is only logged, and the loop moves on to the next candidate.
                    listener.onErrorMessageLogged(String.format(Locale.getDefault(),
                            "Audio capture format not supported: %dHz, %d channels", sampleRate, channelCount));
                }
            }
        }

        // Return failure
        return false;
    }

    /**
     * The sample rate in Hz is passed straight to AudioRecord and stored as clockRate.
     */
    private boolean startCapture(int sampleRate, int channelCount) throws Exception {
        // Select audio format
        int channelLayout = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // The size is for 16-bit PCM. The same value becomes the recorder's buffer size and is
        // passed to CaptureLoop.
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelLayout, AudioFormat.ENCODING_PCM_16BIT);
        // Only a zero result is rejected here. Any other value goes on to the AudioRecord
        // constructor.
        if (minBuffer == 0) {
            throw (new java.lang.Exception("Audio capture min buffer size must be greater than 0."));
        }

        // When another audio source is configured, briefly open and close a MIC recorder first
        if (getAudioSource() != android.media.MediaRecorder.AudioSource.MIC) {
            // Every exception from this preliminary MIC open, start and stop is swallowed, so it
            // can never keep the configured source from being tried.
            try {
                AudioRecord testRecorder = new AudioRecord(android.media.MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        channelLayout,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBuffer
                );
                if (testRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                {
                    testRecorder.startRecording();
                    testRecorder.stop();
                    testRecorder.release();
                }
            } catch (Exception e) {
            }
        }

        // Create the sound recorder
        recorder = new AudioRecord(
                getAudioSource(),
                sampleRate,
                channelLayout,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer
        );
        // An uninitialized recorder throws, so start logs this pair as unsupported and tries the
        // next one.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            throw (new Exception("Could not start audio record using specified configuration."));
        }

        // The effect classes were added in API 16. Each effect has its own try so one failure does
        // not skip the others, and each is bound to the recorder's audio session id.
        if (Build.VERSION.SDK_INT >= 16) {
            try {
                // Acoustic echo canceler
                if (getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                    if (echoCanceler != null) {
                        // Enables the effect if needed, then reads the state back, because
                        // setEnabled may not take effect.
                        if (!echoCanceler.getEnabled())
                            echoCanceler.setEnabled(true);

                        if (echoCanceler.getEnabled()) {
                            listener.onInfoMessageLogged("Acoustic echo canceler is active.");
                        } else {
                            listener.onWarnMessageLogged("Acoustic echo canceler was created, but could not be enabled.");
                        }
                    } else {
                        listener.onWarnMessageLogged("Acoustic echo canceler is available, but could not be created.");
                    }
                } else {
                    // Reached both when the effect is turned off in settings and when the platform
                    // lacks it.
                    listener.onInfoMessageLogged("Acoustic echo canceler is not available.");
                }
            } catch (Exception e) {
                listener.onErrorMessageLogged(String.format(Locale.getDefault(),
                        "Acoustic echo canceler could not be enabled. %s", e.getMessage()));
            }

            try {
                // Automatic gain control
                if (getUseAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
                    AutomaticGainControl gainControl = AutomaticGainControl.create(recorder.getAudioSessionId());
                    if (gainControl != null) {
                        if (!gainControl.getEnabled())
                            gainControl.setEnabled(true);

                        if (gainControl.getEnabled()) {
                            listener.onInfoMessageLogged("Automatic gain control is active.");
                        } else {
                            listener.onWarnMessageLogged("Automatic gain control was created, but could not be enabled.");
                        }
                    } else {
                        listener.onWarnMessageLogged("Automatic gain control is available, but could not be created.");
                    }
                } else {
                    // As with the echo canceler, this message also appears when gain control is
                    // turned off in settings.
                    listener.onInfoMessageLogged("Automatic gain control is not available.");
                }
            } catch (Exception e) {
                listener.onErrorMessageLogged(String.format(Locale.getDefault(),
                        "Automatic gain control could not be enabled. %s", e.getMessage()));
            }

            try {
                // Noise suppressor
                if (getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                    if (noiseSuppressor != null) {
                        if (!noiseSuppressor.getEnabled())
                            noiseSuppressor.setEnabled(true);

                        if (noiseSuppressor.getEnabled()) {
                            listener.onInfoMessageLogged("Noise suppressor is active.");
                        } else {
                            listener.onWarnMessageLogged("Noise suppressor was created, but could not be enabled.");
                        }
                    } else {
                        listener.onWarnMessageLogged("Noise suppressor is available, but could not be created.");
                    }
                } else {
                    // As with the other effects, this message also appears when the noise
                    // suppressor is turned off in settings.
                    listener.onInfoMessageLogged("Noise suppressor is not available.");
                }
            } catch (Exception e) {
                listener.onErrorMessageLogged(String.format(Locale.getDefault(),
                        "Noise suppressor could not be enabled. %s", e.getMessage()));
            }
        }

        // Recording starts before the capture thread is created, so the loop begins on a running
        // recorder.
        recorder.startRecording();

        clockRate = sampleRate;
        // channels is normalized to 1 or 2 to match the layout chosen above. deviceNumber is
        // always 0 because only one device is offered.
        channels = channelCount == 1 ? 1 : 2;
        deviceNumber = 0;

        // Spawn capture thread
        captureThread = new Thread(new CaptureLoop(this, channels, sampleRate, minBuffer));
        // Set before start so the new thread sees capturing as true from its first run.
        capturing = true;
        captureThread.start();

        // Return success
        return true;
    }

    /**
     * The flag is cleared before the recorder is stopped and released. stop is only called when
     * the state is initialized, but release is called in either case.
     */
    public void stop() {
        // Stop the sound recorder
        capturing = false;
        if (recorder != null) {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }
            recorder.release();
        }
    }

    /**
     * Any source other than MIC or VOICE_COMMUNICATION is labelled with its raw integer value.
     */
    public String getLabel() {
        if (audioSource == MediaRecorder.AudioSource.MIC) {
            return "Android Microphone (Mic)";
        } else if (audioSource == android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            return "Android Microphone (Voice Communication)";
        } else {
            return "Android Microphone (" + audioSource + ")";
        }
    }

    /**
     * Always a single entry, matching the fixed deviceNumber of 0.
     */
    public String[] getDeviceNames()
    { return new String[] { getLabel() }; }

    // Throws the given exception without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast is erased and
        // the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
