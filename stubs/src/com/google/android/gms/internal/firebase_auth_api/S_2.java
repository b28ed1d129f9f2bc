// Stand-in for an obfuscated typeface helper shipped in Firebase Auth (outside code, not served on Maven Central).
package com.google.android.gms.internal.firebase_auth_api;

import android.graphics.Typeface;
import android.os.Build;

public final class S_2 {
    private S_2() {
    }

    /** The semibold title face (weight 600), or plain bold where weights are not available. */
    public static Typeface e() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.DEFAULT, 600, false);
        }
        return Typeface.DEFAULT_BOLD;
    }
}
