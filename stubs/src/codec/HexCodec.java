// Stand-in for Tink's Hex encoder (obfuscated outside code): lowercase hex.
package codec;

import java.util.HexFormat;

public final class HexCodec {
    private HexCodec() {}

    public static String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
