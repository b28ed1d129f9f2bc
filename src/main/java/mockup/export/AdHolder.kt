package mockup.export

import ads.InterstitialAd
import ads.NativeAdManager

/** The interstitial an activity is about to show, taken from the demo's ad manager. */
class AdHolder(private val manager: NativeAdManager) {
    @JvmField
    var interstitial: InterstitialAd? = manager.interstitial

    /** Loads the next interstitial once this one is used up. */
    fun reload() {
        manager.reload()
        interstitial = manager.interstitial
    }
}
