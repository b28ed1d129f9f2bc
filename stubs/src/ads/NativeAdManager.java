// Stand-in for the Google Mobile Ads SDK's ad manager for one ad unit (outside code, not served on Maven Central).
package ads;

import android.content.Context;

/** Loads nothing from the network: an interstitial is "loaded" once recording enables it. */
public final class NativeAdManager {
    private boolean interstitialEnabled;
    private InterstitialAd interstitial;

    /** Nothing is requested from the network, so neither the context nor the ad unit is kept. */
    public NativeAdManager(Context context, int adUnit) {
    }

    public void enableInterstitialForRecording() {
        interstitialEnabled = true;
        reload();
    }

    /** The loaded interstitial, or null while none is loaded. */
    public InterstitialAd getInterstitial() {
        return interstitial;
    }

    /** Loads a fresh interstitial, once recording has enabled them. */
    public void reload() {
        interstitial = interstitialEnabled ? new InterstitialAd() : null;
    }
}
