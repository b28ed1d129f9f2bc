// Stand-in for an R8-merged lambda holder of Tink's (de)serializer functions (obfuscated outside code); none of them is called here.
package b5;

public final class f_2 {
    public f_2(int kind) {
    }
}
