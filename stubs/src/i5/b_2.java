// Stand-in for Tink's KeyParser registration object (obfuscated outside code); nothing reads it back, so it keeps nothing.
package i5;

public final class b_2 {
    public b_2(com.google.crypto.tink.util.Bytes key, b5.f_2 function) {
    }
}
