// Stand-in for a Google Mobile Ads flag key (outside code); callers never name this type, only e9's fields.
package com.google.android.gms.internal.ads;

/** A flag, with the value it has until something sets it. */
public final class FlagKey<T> {
    public final T defaultValue;

    FlagKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
