// Stand-in for Tink's internal byte utilities (obfuscated outside code): printable ASCII to bytes, prefix test.
package i5;

import java.nio.charset.StandardCharsets;

public final class H {
    private H() {}

    public static p5.a_2 c(String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            char ch = ascii.charAt(i);
            if (ch < '!' || ch > '~') {
                throw new IllegalArgumentException("Not a printable ASCII character: " + ch);
            }
        }
        return new p5.a_2(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    /** True when data starts with all of prefix. */
    public static boolean b(byte[] prefix, byte[] data) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
