// Stand-in for media3's extractor input, peek side only (outside code).
package extractor;

import java.io.IOException;

public interface PeekableInput {
    /**
     * Copies the next bytes without consuming them. Returns false when the input ends first and
     * allowEndOfInput is set; otherwise the end of input throws EOFException.
     */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    /** Moves the peek position on, with the same end-of-input rule as peekFully. */
    boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException;
}
