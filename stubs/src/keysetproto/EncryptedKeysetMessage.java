// Stand-in for Tink's EncryptedKeyset proto message (obfuscated outside code): ciphertext (field 2), keyset info (field 3).
package keysetproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EncryptedKeysetMessage {
    private ByteString encryptedKeyset = ByteString.EMPTY;
    private KeysetInfo keysetInfo;

    private EncryptedKeysetMessage() {}

    public static EncryptedKeysetMessage parseFrom(InputStream input, ExtensionRegistryLite registry) throws IOException {
        EncryptedKeysetMessage message = new EncryptedKeysetMessage();
        for (Wire.Field field : Wire.parse(input.readAllBytes())) {
            // The keyset info (field 3) of a message read back is never used, so it is skipped.
            if (field.number == 2 && field.type == Wire.LENGTH_DELIMITED) {
                message.encryptedKeyset = ByteString.copyFrom(field.bytes, 0, field.bytes.length);
            }
        }
        return message;
    }

    public ByteString getEncryptedKeyset() {
        return encryptedKeyset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static void setEncryptedKeyset(EncryptedKeysetMessage message, ByteString value) {
        message.encryptedKeyset = value;
    }

    public static void setKeysetInfo(EncryptedKeysetMessage message, KeysetInfo info) {
        message.keysetInfo = info;
    }

    /** Serializes the message. */
    public byte[] e() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (encryptedKeyset.size() != 0) {
            Wire.writeBytes(out, 2, encryptedKeyset.toByteArray());
        }
        if (keysetInfo != null) {
            Wire.writeBytes(out, 3, keysetInfo.bytes);
        }
        return out.toByteArray();
    }

    /** The builder: b is the message being built, e() readies it for a change, b() hands it out. */
    public static final class Builder {
        public Object b = new EncryptedKeysetMessage();

        /** The one caller makes all its changes before b() hands the message out, so nothing needs copying. */
        public void e() {
        }

        public Object b() {
            return b;
        }
    }
}
