// Stand-in for the shaded splitting iterator in Google Mobile Ads (outside code).
package com.google.android.gms.internal.ads;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Yields every piece between separators, empty pieces included; "" gives one empty piece. */
public final class gA implements Iterator<String> {
    private final CharSequence text;
    private final char separator;
    private int start;

    gA(CharSequence text, char separator) {
        this.text = text;
        this.separator = separator;
    }

    @Override
    public boolean hasNext() {
        return start <= text.length();
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int end = start;
        while (end < text.length() && text.charAt(end) != separator) {
            end++;
        }
        String piece = text.subSequence(start, end).toString();
        start = end + 1;
        return piece;
    }
}
