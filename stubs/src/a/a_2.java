// Stand-in for Tink's byte-array concatenation helper (obfuscated outside code).
package a;

public final class a_2 {
    private a_2() {}

    public static byte[] f(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
