// Stand-in for Tink's KMS key-URI validation (obfuscated outside code): android-keystore:// URIs to aliases.
package keyuri;

public final class KeyNames {
    private static final String PREFIX = "android-keystore://";

    private KeyNames() {}

    /** Strips the android-keystore:// scheme; a name without it names no Android keystore key and is refused. */
    public static String toAlias(String name) {
        if (name == null || !name.toLowerCase(java.util.Locale.US).startsWith(PREFIX)) {
            throw new IllegalArgumentException("key URI must start with " + PREFIX + ": " + name);
        }
        return name.substring(PREFIX.length());
    }
}
