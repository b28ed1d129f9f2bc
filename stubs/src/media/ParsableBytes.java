// Stand-in for media3's big-endian byte reader (outside code).
package media;

public final class ParsableBytes {
    public byte[] data;
    private int position;

    public ParsableBytes(int capacity) {
        data = new byte[capacity];
    }

    /** Rewinds to the start, growing the buffer to at least limit bytes; reads are not bounded by limit. */
    public void reset(int limit) {
        if (data.length < limit) {
            data = new byte[limit];
        }
        position = 0;
    }

    public int readInt() {
        int value = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
                | ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readUnsignedLongToLong() {
        long value = (readUnsignedInt() << 32) | readUnsignedInt();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }
}
