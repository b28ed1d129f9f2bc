// Stand-in for Tink's BinaryKeysetReader (obfuscated outside code): the stream a serialized keyset is read from.
package keyset;

import java.io.InputStream;

public final class KeysetStreamReader {
    public final InputStream stream;

    public KeysetStreamReader(InputStream stream) {
        this.stream = stream;
    }
}
