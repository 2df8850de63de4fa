/*
 * Stand-in for the sound-wave player library (see VoicePlayer): the start and end of a play.
 */
package voice.encoder;

public interface VoicePlayerListener {
    void onPlayStart(VoicePlayer player);

    void onPlayEnd(VoicePlayer player);
}
