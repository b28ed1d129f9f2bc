// Stand-in for Tink's Keyset proto message (obfuscated outside code): the primary key id and the ids of its keys.
package proto;

import java.util.Arrays;

public final class Keyset {
    public final int primaryKeyId;
    private final int[] keyIds;

    public Keyset(int primaryKeyId, int... keyIds) {
        this.primaryKeyId = primaryKeyId;
        this.keyIds = keyIds.clone();
    }

    public int getKeyCount() {
        return keyIds.length;
    }

    public boolean hasKey(int keyId) {
        return Arrays.stream(keyIds).anyMatch(id -> id == keyId);
    }
}
