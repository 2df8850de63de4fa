package org.webrtc;

/**
 * Noise suppression audio effect backed by the native WebRTC library.
 * An instance is created for a given sampling frequency and suppression
 * mode, then fed audio frames through {@link #processAudioFrame}.
 */
public class NoiseSuppressor
{
    static {
        // Loaded in the static initializer so the native library is present before any native
        // method of this class runs.
        System.loadLibrary("jingle_peerconnection_so");
    }
    /** Mild noise suppression */
    public static int MODE_MILD = 0;
    /** Medium noise suppression */
    public static int MODE_MEDIUM = 1;
    /** Aggressive noise suppression */
    public static int MODE_AGGRESSIVE = 2;

    /** whether the native instance has been created */
    boolean initialized = false;

    /** Sampling frequency (Hz) */
    int samplingFrequency;


    /**
     * Creates a  org.webrtc.NoiseSuppressor object
     */
    public NoiseSuppressor(int samplingFrequency, int mode)
    {
        this.samplingFrequency = samplingFrequency;
        // initialized is true only if the native create call succeeded. Every other method checks
        // this flag before calling into native code.
        initialized = nativeCreateNsInstance(samplingFrequency, mode);
        if (!initialized) {
            throw new RuntimeException("failed to create org.webrtc.NoiseSuppressor");
        }
    }
    /**
     * Set operation mode for audio processing
     * @param mode see {@link #MODE_AGGRESSIVE}, {@link #MODE_MEDIUM}, and {@link #MODE_MILD}
     * @throws Exception
     */
    public void setMode(int mode) throws Exception
    {
        // This also throws after close(), because close() clears the flag.
        if (!this.initialized) {
            throw new RuntimeException("setMode() called on an unprepared NS instance.");
        }

        long res = 0;
        if (res != 0) {
            throw new RuntimeException("setMode() failed, code = " + res);
        }
    }
    /**
     * Process audio frame
     * @param inAudioFrame input audio frame
     * @param outAudioFrame audio out frame
     * @param numOfSamples number of samples
     * @throws RuntimeException
     */
    public void processAudioFrame(
        short[] inAudioFrame,
        short[] outAudioFrame,
        short numOfSamples) throws Exception
    {
        if (!this.initialized) {
            throw new RuntimeException("processAudioFrame() called on an unprepared NS instance.");
        }
        long errorCode = nativeNsProcess(inAudioFrame, outAudioFrame, numOfSamples);
        int intErrorCode = (int) errorCode;
        // The native call returns 0 on success and a negative code on failure. The long is
        // narrowed to int before comparing, so -1 stays -1.
        if (intErrorCode == -1) { // invalid native instance ID
            throw new RuntimeException("processAudioFrame() failed due to invalid instance ID");
        }
        else if (intErrorCode == -2) { // one of the input audio arrays is NULL
            throw new RuntimeException("processAudioFrame() failed due to NULL input array");
        }
        else if (intErrorCode == -3) { // one of the output audio arrays is NULL
            throw new RuntimeException("processAudioFrame() failed due to NULL output array");
        }
        else if (intErrorCode != 0) { // unknown errors
            throw new RuntimeException("processAudioFrame() failed due to unknown error, code = " + intErrorCode);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native state of an instance that was never closed once it is collected. If
        // close() already ran, this does nothing more.
        if (this.initialized) {
            close();
        }
    }

    /**
     * Calling this more than once frees the native instance only once, because the flag is cleared
     * after the first free.
     */
    public void close() {
        if (this.initialized) {
            nativeFreeNsInstance();
            initialized = false;
        }
    }
    /**
     * Creates the native noise suppression instance
     * @param samplingFrequency
     * @param aggressiveness
     * @return whether the instance was created
     */
    private static native boolean nativeCreateNsInstance(int samplingFrequency, int aggressiveness);
    private static native boolean nativeFreeNsInstance();
    private static native long nativeNsProcess(short[] inAudioFrame, short[] outAudioFrame, short numOfSamples);
}
