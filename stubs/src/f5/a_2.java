// Stand-in for Tink's AesSivKey (obfuscated outside code); only its class literal is used.
package f5;

public final class a_2 {
    private a_2() {}
}
