// Stand-in for the Google Mobile Ads SDK's InterstitialAd (outside code, not served on Maven Central).
package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Shows nothing: showing reports the ad as shown and then as dismissed, on the main thread. */
public final class InterstitialAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        if (cb == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(cb::onAdShowedFullScreenContent);
        handler.post(cb::onAdDismissedFullScreenContent);
    }
}
