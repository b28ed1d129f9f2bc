// Stand-in for protobuf's ByteString as shaded into Tink (obfuscated outside code): immutable bytes.
package com.google.crypto.tink.shaded.protobuf;

import java.util.Arrays;

public final class h_2 {
    private final byte[] bytes;

    private h_2(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Copies size bytes of data from offset. */
    public static h_2 d(byte[] data, int offset, int size) {
        return new h_2(Arrays.copyOfRange(data, offset, offset + size));
    }

    public int size() {
        return bytes.length;
    }

    /** A fresh copy of the bytes. */
    public byte[] f() {
        return bytes.clone();
    }
}
