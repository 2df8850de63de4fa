/*
 * Stand-in for the sound-wave player library that LinkWiFiConfigApi uses: on a thread of its own
 * it plays each symbol as a sine tone at its frequency through an AudioTrack, playCount times with
 * muteInterval ms of silence between, then tells onPlayEnd.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VoicePlayer {

    public static final int SYMBOL_MS = 40;

    private final int sampleRate;
    private int[] freqs;
    private VoicePlayerListener listener;
    private volatile boolean stopped = true;
    private Thread thread;

    public VoicePlayer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    public void setListener(VoicePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; the tones play on the player's thread.
     */
    public synchronized void play(final int[] symbols, final int playCount, final int muteInterval) {
        stop();
        stopped = false;
        thread = new Thread(() -> run(symbols, playCount, muteInterval), "VoicePlayer");
        thread.start();
    }

    private void run(int[] symbols, int playCount, int muteInterval) {
        int samplesPerSymbol = sampleRate * SYMBOL_MS / 1000;
        byte[] pcm = new byte[symbols.length * samplesPerSymbol * 2];
        for (int s = 0; s < symbols.length; s++) {
            double step = 2 * Math.PI * freqs[symbols[s]] / sampleRate;
            for (int i = 0; i < samplesPerSymbol; i++) {
                short sample = (short) (Short.MAX_VALUE / 2 * Math.sin(step * i));
                int at = 2 * (s * samplesPerSymbol + i);
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STREAM);
        if (listener != null) {
            listener.onPlayStart(this);
        }
        track.play();
        try {
            for (int count = 0; count < playCount && !stopped; count++) {
                if (count > 0) {
                    Thread.sleep(muteInterval);
                }
                long start = System.currentTimeMillis();
                track.write(pcm, 0, pcm.length);
                // a blocking write has taken about that long already; wait for the rest
                Thread.sleep(Math.max(0, (long) symbols.length * SYMBOL_MS - (System.currentTimeMillis() - start)));
            }
        } catch (InterruptedException e) {
            stopped = true;
        }
        track.stop();
        track.release();

        if (!stopped) {
            stopped = true;
            if (listener != null) {
                listener.onPlayEnd(this);
            }
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
