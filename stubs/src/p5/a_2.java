// Stand-in for Tink's immutable Bytes value (obfuscated outside code); nothing reads the bytes back, so it keeps none.
package p5;

public final class a_2 {
    public a_2(byte[] data) {
    }
}
