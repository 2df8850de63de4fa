/*
 * Stand-in for WebRTC's mobile echo canceller, which no package serves for a JVM: it keeps no
 * far-end state and passes the near-end frame through.
 */
package com.android.webrtc.audio;

public class MobileAEC {

    public enum AggressiveMode {
        MILD, MEDIUM, HIGH, AGGRESSIVE, MOST_AGGRESSIVE
    }

    public MobileAEC(Object samplingFrequency) {
    }

    public void setAecmMode(AggressiveMode mode) {
    }

    public void prepare() {
    }

    public void farendBuffer(short[] farendBuffer, int numOfSamples) {
    }

    /**
     * Writes the clean near-end frame (the noisy one when there is no clean one) to out.
     */
    public void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out, short numOfSamples, short delay) {
        System.arraycopy(nearendClean != null ? nearendClean : nearendNoisy, 0, out, 0, numOfSamples);
    }

    public void close() {
    }
}
