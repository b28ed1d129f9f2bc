// Stand-in for the Google Mobile Ads debug logger (outside code).
package adsview;

import android.util.Log;

public final class AdsDebugLog {
    private AdsDebugLog() {
    }

    public static void log(String message) {
        Log.d("Ads", message);
    }
}
