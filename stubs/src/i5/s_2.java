// Stand-in for Tink's ParametersSerializer registration object (obfuscated outside code); nothing reads it back, so it keeps nothing.
package i5;

public final class s_2 {
    public s_2(Class key, b5.f_2 function) {
    }
}
