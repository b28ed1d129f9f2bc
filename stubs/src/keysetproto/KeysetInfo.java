// Stand-in for Tink's KeysetInfo proto message (obfuscated outside code): a keyset described without key material.
package keysetproto;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import java.io.ByteArrayOutputStream;

public final class KeysetInfo {
    final byte[] bytes;

    /**
     * Describes keyset: its primary key id (field 1) and, per key (field 2), the key's number-valued
     * fields (its id, status and prefix type). Length-delimited fields are left out, because they are
     * where key material lives.
     */
    public KeysetInfo(KeysetMessage keyset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (keyset.primaryKeyId != 0) {
            Wire.writeVarint(out, 1, keyset.primaryKeyId);
        }
        for (byte[] key : keyset.keys) {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            try {
                for (Wire.Field field : Wire.parse(key)) {
                    if (field.type == Wire.VARINT) {
                        Wire.writeVarint(info, field.number, field.value);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // KeysetMessage.parseFrom only keeps keys that parse, so this cannot happen.
                throw new IllegalStateException(e);
            }
            Wire.writeBytes(out, 2, info.toByteArray());
        }
        this.bytes = out.toByteArray();
    }
}
