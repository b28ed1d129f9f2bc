// Stand-in for an obfuscated logging helper of the Google Mobile Ads SDK (outside code, not served on Maven Central).
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class t0_2 {
    private t0_2() {
    }

    public static void w(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
