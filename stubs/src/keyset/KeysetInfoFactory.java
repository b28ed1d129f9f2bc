// Stand-in for Tink's keyset-info helper (obfuscated outside code): a description of a keyset without its key material.
package keyset;

import keysetproto.KeysetInfo;
import keysetproto.KeysetMessage;

public final class KeysetInfoFactory {
    private KeysetInfoFactory() {}

    public static KeysetInfo create(KeysetMessage keyset) {
        return new KeysetInfo(keyset);
    }
}
