// Stand-in for Tink's ParametersParser registration object (obfuscated outside code); nothing reads it back, so it keeps nothing.
package i5;

public final class q_2 {
    public q_2(com.google.crypto.tink.util.Bytes key, b5.f_2 function) {
    }
}
