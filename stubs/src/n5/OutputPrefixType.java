// Stand-in for Tink's OutputPrefixType proto enum (obfuscated outside code); b() is the wire number.
package n5;

public enum OutputPrefixType {
    UNKNOWN_PREFIX(0),
    TINK(1),
    LEGACY(2),
    RAW(3),
    CRUNCHY(4);

    private final int number;

    OutputPrefixType(int number) {
        this.number = number;
    }

    public int b() {
        return number;
    }
}
