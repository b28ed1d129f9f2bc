// Stand-in for Tink's KeysetHandle (obfuscated outside code): a checked, read-only view of a keyset.
package keysets;

import java.security.GeneralSecurityException;
import proto.Keyset;

public final class KeysetHandle {
    public final Keyset keyset;

    private KeysetHandle(Keyset keyset) {
        this.keyset = keyset;
    }

    /** A handle is only made for a keyset that has keys and whose primary id names one of them. */
    public static KeysetHandle fromKeyset(Keyset keyset) throws GeneralSecurityException {
        if (keyset == null || keyset.getKeyCount() == 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        if (!keyset.hasKey(keyset.primaryKeyId)) {
            throw new GeneralSecurityException("keyset has no key with the primary key id " + keyset.primaryKeyId);
        }
        return new KeysetHandle(keyset);
    }
}
