// Stand-in for Tink's KeysetManager (obfuscated outside code): it owns the builder of the current keyset.
package keysets;

public final class KeysetManager {
    public final Object keysetBuilder;

    public KeysetManager(Object keysetBuilder) {
        this.keysetBuilder = keysetBuilder;
    }
}
