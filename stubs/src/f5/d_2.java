// Stand-in for Tink's AesSivParameters (obfuscated outside code); only its class literal is used.
package f5;

public final class d_2 {
    private d_2() {}
}
