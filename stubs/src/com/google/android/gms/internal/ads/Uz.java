// Stand-in for the shaded single-character matcher in Google Mobile Ads (outside code).
package com.google.android.gms.internal.ads;

public final class Uz {
    final char match;

    public Uz(char match) {
        this.match = match;
    }
}
