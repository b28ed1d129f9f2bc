// Stand-in for Tink's ParametersParser registration object (obfuscated outside code); it keeps what it was given.
package i5;

public final class q_2 {
    private final p5.a_2 key;
    private final b5.f_2 function;

    public q_2(p5.a_2 key, b5.f_2 function) {
        this.key = key;
        this.function = function;
    }
}
