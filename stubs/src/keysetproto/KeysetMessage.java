// Stand-in for Tink's Keyset proto message (obfuscated outside code): primary key id (field 1), keys (field 2).
package keysetproto;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KeysetMessage {
    final long primaryKeyId;
    /** Each key as its own serialized message; a key is only ever copied or described, never opened here. */
    final List<byte[]> keys;

    private KeysetMessage(long primaryKeyId, List<byte[]> keys) {
        this.primaryKeyId = primaryKeyId;
        this.keys = Collections.unmodifiableList(keys);
    }

    public static KeysetMessage parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        long primaryKeyId = 0;
        List<byte[]> keys = new ArrayList<>();
        for (Wire.Field field : Wire.parse(data)) {
            if (field.number == 1 && field.type == Wire.VARINT) {
                primaryKeyId = field.value;
            } else if (field.number == 2 && field.type == Wire.LENGTH_DELIMITED) {
                // A key that is not itself a well-formed message is corrupted key material.
                Wire.parse(field.bytes);
                keys.add(field.bytes);
            }
        }
        return new KeysetMessage(primaryKeyId, keys);
    }

    public int getKeyCount() {
        return keys.size();
    }

    /** Serializes the message. */
    public byte[] e() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (primaryKeyId != 0) {
            Wire.writeVarint(out, 1, primaryKeyId);
        }
        for (byte[] key : keys) {
            Wire.writeBytes(out, 2, key);
        }
        return out.toByteArray();
    }
}
