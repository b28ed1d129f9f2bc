// Stand-in for Tink's immutable Bytes value (obfuscated outside code).
package p5;

import java.util.Arrays;

public final class a_2 {
    private final byte[] data;

    public a_2(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a_2 && Arrays.equals(data, ((a_2) other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
