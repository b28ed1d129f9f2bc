// Stand-in for the protobuf wire codec shared by Tink's proto messages (obfuscated outside code).
package keysetproto;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Wire {
    static final int VARINT = 0;
    static final int LENGTH_DELIMITED = 2;

    /** One field as read: varint fields carry value, the others carry their raw bytes. */
    static final class Field {
        final int number;
        final int type;
        final long value;
        final byte[] bytes;

        Field(int number, int type, long value, byte[] bytes) {
            this.number = number;
            this.type = type;
            this.value = value;
            this.bytes = bytes;
        }
    }

    private Wire() {}

    /** Splits a serialized message into its fields; truncated or malformed input throws InvalidProtocolBufferException. */
    static List<Field> parse(byte[] data) throws InvalidProtocolBufferException {
        List<Field> fields = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < data.length) {
            long tag = readVarint(data, pos);
            int number = (int) (tag >>> 3);
            int type = (int) (tag & 7);
            if (number <= 0 || tag >>> 32 != 0) {
                throw new InvalidProtocolBufferException("Protocol message contained an invalid tag.");
            }
            if (type == VARINT) {
                fields.add(new Field(number, type, readVarint(data, pos), null));
                continue;
            }
            int size;
            if (type == LENGTH_DELIMITED) {
                long length = readVarint(data, pos);
                if (length < 0 || length > data.length - pos[0]) {
                    throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
                }
                size = (int) length;
            } else if (type == 1 || type == 5) {
                size = type == 1 ? 8 : 4;
                if (size > data.length - pos[0]) {
                    throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
                }
            } else {
                // Wire types 3 and 4, the group start and end markers, land here and throw in this
                // stub, unlike protobuf, which accepts groups; types 6 and 7 are refused by both.
                throw new InvalidProtocolBufferException("Protocol message tag had invalid wire type.");
            }
            fields.add(new Field(number, type, 0, Arrays.copyOfRange(data, pos[0], pos[0] + size)));
            pos[0] += size;
        }
        return fields;
    }

    private static long readVarint(byte[] data, int[] pos) throws InvalidProtocolBufferException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= data.length) {
                throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
            }
            byte b = data[pos[0]++];
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new InvalidProtocolBufferException("CodedInputStream encountered a malformed varint.");
    }

    static void writeVarint(ByteArrayOutputStream out, int number, long value) {
        writeRawVarint(out, (long) number << 3 | VARINT);
        writeRawVarint(out, value);
    }

    static void writeBytes(ByteArrayOutputStream out, int number, byte[] value) {
        writeRawVarint(out, (long) number << 3 | LENGTH_DELIMITED);
        writeRawVarint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void writeRawVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }
}
