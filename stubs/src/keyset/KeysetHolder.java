// Stand-in for Tink's KeysetHandle (obfuscated outside code): a keyset that has keys.
package keyset;

import java.security.GeneralSecurityException;
import keysetproto.KeysetMessage;

public final class KeysetHolder {
    private final KeysetMessage keyset;

    private KeysetHolder(KeysetMessage keyset) {
        this.keyset = keyset;
    }

    public static KeysetHolder fromKeyset(KeysetMessage keyset) throws GeneralSecurityException {
        if (keyset.getKeyCount() == 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        return new KeysetHolder(keyset);
    }

    public KeysetMessage getKeyset() {
        return keyset;
    }
}
