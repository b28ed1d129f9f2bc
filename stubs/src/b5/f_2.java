// Stand-in for an R8-merged lambda holder of Tink's (de)serializer functions (obfuscated outside code).
package b5;

public final class f_2 {
    /** Which of the merged functions this instance stands for. */
    private final int kind;

    public f_2(int kind) {
        this.kind = kind;
    }
}
