/*
 * Robolectric tests of RallariaDevice's sound smart config, which carries the network name and
 * passwords as audio tones. A ShadowAudioTrack listener, added before each test, decodes every PCM
 * buffer the app writes into one text packet. The tests check the packet layout, that packets
 * repeat, and that stopSmartConfig ends both the sound and the multicast. The teardown stops the
 * config before removing the listener, so a config left running by one test cannot refuse the
 * start in the next.
 */
package pro.surveillance.i.comfortlifecompanion.rallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.rallaria.wificonfig.LinkWiFiConfigApi;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

    /**
     * Index to character for the header fields: the sequence number, packet count and lengths are
     * each written as the character at that index.
     */
    private static final String CODE_BOOK = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples in one 40 ms symbol: 44100 × 40 / 1000 = 1764.
     */
    private static final int SYMBOL_SAMPLES = SAMPLE_RATE * 40 / 1000;

    /** Each AudioTrack write of the smart config: one packet, as the tones carry it. */
    private final List<String> packets = Collections.synchronizedList(new ArrayList<>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener decoder = (track, pcm, format) -> packets.add(decode(pcm));

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(decoder);
    }

    @After
    public void stop() {
        RallariaDevice.stopSmartConfig();
        ShadowAudioTrack.removeAudioDataListener(decoder);
    }

    @Test
    public void packetsCarryTheNetworkRoundAndRoundUntilStopped() throws Exception {
        RallariaDevice.startSmartConfig(RuntimeEnvironment.getApplication(), "Home", "pass1234", "cam");
        // While the config runs, a second start through the library returns -1.
        assertEquals("a second start is refused", -1, LinkWiFiConfigApi.getInstance().startSmartConfig(RuntimeEnvironment.getApplication(), "", "x", "y", "z", false));
        awaitPackets(2);
        // Header, then the texts: sequence 0, packet count 1, then the lengths 4, 8 and 3 of Home,
        // pass1234 and cam, 20 characters in all.
        assertEquals("01" + "483" + "Home" + "pass1234" + "cam", packets.get(0));
        assertEquals(packets.get(0), packets.get(1));

        RallariaDevice.stopSmartConfig();
        int played = packets.size();
        Thread.sleep(2500);
        assertEquals("the sound stops", played, packets.size());
        // This start returns 0 and runs a new config, which the teardown stops.
        assertEquals("the multicast has ended, so a new start runs", 0, LinkWiFiConfigApi.getInstance().startSmartConfig(RuntimeEnvironment.getApplication(), "", "a", "b", "c", false));
    }

    @Test
    public void aLongNetworkNameIsSplitOverSeveralPackets() throws Exception {
        // 32 and 21 characters. With the 8 of cam-pass and the 4 header characters, the message is
        // 65 characters long. At most 19 fit after each sequence character, and three packets
        // carry only 57, so four are needed and the fifth is the first again.
        String ssid = "MyVeryLongHomeNetworkName-5GHz-2";
        String password = "correct horse battery";
        RallariaDevice.startSmartConfig(RuntimeEnvironment.getApplication(), ssid, password, "cam-pass");
        awaitPackets(5);

        // The lengths 32 and 21 are written from the code book as w and l, while the count 4 and
        // the length 8 come out as digits.
        String message = "" + CODE_BOOK.charAt(4) + CODE_BOOK.charAt(ssid.length()) + CODE_BOOK.charAt(password.length()) + "8" + ssid + password + "cam-pass";
        StringBuilder carried = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            String packet = packets.get(i);
            assertEquals("sequence character", CODE_BOOK.charAt(i), packet.charAt(0));
            assertTrue(packet.length() <= 20);
            carried.append(packet.substring(1));
        }
        assertEquals(message, carried.toString());
        assertEquals("round and round", packets.get(0), packets.get(4));
    }

    /**
     * Returns after 30 s even when fewer packets came; the caller's packets.get then fails.
     */
    private void awaitPackets(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (packets.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** The strongest of the 19 tones in each symbol, two base-19 digits a byte. */
    private static String decode(byte[] pcm) {
        // Little-endian 16-bit samples, two bytes each; a trailing part of a symbol is dropped.
        int symbols = pcm.length / 2 / SYMBOL_SAMPLES;
        byte[] bytes = new byte[symbols / 2];
        for (int s = 0; s < symbols; s++) {
            int best = 0;
            double bestPower = -1;
            for (int tone = 0; tone < 19; tone++) {
                // Goertzel coefficient 2·cos(2πf/44100) for the tone's frequency f = 4500 + 300 ×
                // tone Hz, running from 4500 Hz for tone 0 to 9900 Hz for tone 18.
                double coefficient = 2 * Math.cos(2 * Math.PI * (4500 + 300 * tone) / SAMPLE_RATE);
                double previous = 0;
                double beforePrevious = 0;
                for (int i = 0; i < SYMBOL_SAMPLES; i++) {
                    int at = 2 * (s * SYMBOL_SAMPLES + i);
                    // The low byte is masked to 0–255 and the high byte is shifted with its sign,
                    // then the result is cut to a signed short.
                    double sample = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
                    double current = sample + coefficient * previous - beforePrevious;
                    beforePrevious = previous;
                    previous = current;
                }
                // Squared magnitude of the tone from the last two Goertzel states; the tone with
                // the largest value wins the symbol.
                double power = previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious;
                if (power > bestPower) {
                    bestPower = power;
                    best = tone;
                }
            }
            // The even symbol gives the high base-19 digit and the odd one adds the low digit. For
            // example, H, 72, is 3 × 19 + 15, sent as tones 3 and 15.
            if (s % 2 == 0) {
                bytes[s / 2] = (byte) (best * 19);
            } else {
                bytes[s / 2] += (byte) best;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
