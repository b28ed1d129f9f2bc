// Stand-in for the shaded string splitter in Google Mobile Ads (outside code).
package com.google.android.gms.internal.ads;

public final class ys {
    // The splitting strategy; callers cast it to hA.
    public final Object b;

    private ys(Object strategy) {
        this.b = strategy;
    }

    public static ys a(Uz separator) {
        return new ys(new hA(separator));
    }
}
