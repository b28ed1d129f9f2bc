// Stand-in for protobuf's ExtensionRegistryLite as shaded into Tink (obfuscated outside code); the parsers need no extensions.
package com.google.crypto.tink.shaded.protobuf;

public final class n_2 {
    private static final n_2 EMPTY = new n_2();

    private n_2() {}

    public static n_2 a() {
        return EMPTY;
    }
}
