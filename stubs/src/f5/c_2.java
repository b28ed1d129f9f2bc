// Stand-in for Tink's AesSivParameters.Variant (obfuscated outside code).
package f5;

public final class c_2 {
    public static final c_2 b = new c_2("TINK");
    public static final c_2 c = new c_2("CRUNCHY");
    public static final c_2 d = new c_2("NO_PREFIX");

    private final String name;

    private c_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
