/*
 * Stand-in for the sound-wave encoder library that LinkWiFiConfigApi uses: each UTF-8 byte of the
 * text becomes two base-19 digits, the indices of the tones that carry it.
 */
package voice.encoder;

import java.nio.charset.StandardCharsets;

public final class DataEncoder {

    public static final int SYMBOL_COUNT = 19;

    private DataEncoder() {
    }

    public static int[] encodeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] symbols = new int[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            symbols[2 * i] = value / SYMBOL_COUNT;
            symbols[2 * i + 1] = value % SYMBOL_COUNT;
        }
        return symbols;
    }
}
