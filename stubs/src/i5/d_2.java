// Stand-in for Tink's KeySerializer registration object (obfuscated outside code); it keeps what it was given.
package i5;

public final class d_2 {
    private final Class key;
    private final b5.f_2 function;

    public d_2(Class key, b5.f_2 function) {
        this.key = key;
        this.function = function;
    }
}
