// Stand-in for Tink's PrefixMap of keyset entries (obfuscated outside code).
package i5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class u_2 {
    private final List<byte[]> prefixes = new ArrayList<>();
    private final List<Object> prefixed = new ArrayList<>();
    private final List<Object> raw = new ArrayList<>();

    /** Adds an entry under its 5-byte output prefix; an empty prefix files it among the RAW entries. */
    public u_2 put(byte[] prefix, Object entry) {
        if (prefix.length == 0) {
            raw.add(entry);
        } else if (prefix.length == 5) {
            prefixes.add(prefix.clone());
            prefixed.add(entry);
        } else {
            throw new IllegalArgumentException("prefix must be empty or 5 bytes long");
        }
        return this;
    }

    /** The entries whose prefix starts the ciphertext, in insertion order, followed by every RAW entry. */
    public Object a(byte[] ciphertext) {
        List<Object> hits = new ArrayList<>();
        if (ciphertext.length >= 5) {
            byte[] head = Arrays.copyOf(ciphertext, 5);
            for (int i = 0; i < prefixes.size(); i++) {
                if (Arrays.equals(prefixes.get(i), head)) {
                    hits.add(prefixed.get(i));
                }
            }
        }
        hits.addAll(raw);
        return hits;
    }
}
