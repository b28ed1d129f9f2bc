// Stand-in for Tink's KeySerializer registration object (obfuscated outside code); nothing reads it back, so it keeps nothing.
package i5;

public final class d_2 {
    public d_2(Class key, b5.f_2 function) {
    }
}
