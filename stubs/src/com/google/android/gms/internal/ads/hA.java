// Stand-in for the shaded splitter strategy that splits on one character (outside code).
package com.google.android.gms.internal.ads;

public final class hA {
    private final Uz separator;

    hA(Uz separator) {
        this.separator = separator;
    }

    public Object d(ys splitter, CharSequence toSplit) {
        return new gA(toSplit, separator.match);
    }
}
