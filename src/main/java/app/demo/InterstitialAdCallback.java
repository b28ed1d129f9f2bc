/*
 * Full-screen callback for one interstitial ad. The holder's cached ad is cleared as soon as the
 * ad shows. On dismissal or a failed show, the dismiss action runs and then the holder reloads, so
 * the activity moves on either way.
 */
package app.demo;

import ads.AdError;
import ads.FullScreenContentCallback;
import android.util.Log;
import com.google.android.gms.internal.ads.t0_2;
import mockup.export.AdHolder;

public final class InterstitialAdCallback extends FullScreenContentCallback {
    public final AdHolder adHolder;
    public final AdDismissAction onDismissed;

    public InterstitialAdCallback(AdHolder adHolder, AdDismissAction adDismissAction) {
        this.adHolder = adHolder;
        this.onDismissed = adDismissAction;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        Log.d("DemoAdManager", "Interstitial ad dismissed");
        this.adHolder.interstitial = null;
        this.onDismissed.invoke();
        this.adHolder.reload();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        t0_2.w("Failed to show interstitial ad: ", adError.b, "DemoAdManager");
        // A failed show is handled exactly like a dismissal, so the flow after the ad still
        // proceeds.
        this.adHolder.interstitial = null;
        this.onDismissed.invoke();
        this.adHolder.reload();
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        Log.d("DemoAdManager", "Interstitial ad showed");
        this.adHolder.interstitial = null;
    }
}
