package com.lorvaren.jsd.demo

import android.app.Activity
import android.os.Bundle
import app.demo.AdDismissAction
import app.demo.InterstitialAdCallback
import app.overlay.OverlayController
import mockup.export.AdHolder

/**
 * Shown to free users after a demo export: the interstitial first, then the saved-video popup
 * whose close returns the service to idle (ending the free session) and finishes this activity.
 */
class AdActivity : Activity() {
    @JvmField var adShowing = false
    @JvmField var savedOverlay: OverlayController? = null
    private var uri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uri = intent.getStringExtra("uri")
        val holder = DemoModeService.instance?.nativeAdManager?.let { AdHolder(it) }
        val ad = holder?.interstitial
        if (holder != null && ad != null) {
            ad.setFullScreenContentCallback(InterstitialAdCallback(holder, AdDismissAction(this, 0)))
            adShowing = true
            ad.show(this)
        } else {
            showSavedOverlay()
        }
    }

    fun showSavedOverlay() {
        val savedUri = uri
        if (savedUri == null) {
            // Nothing to offer; the close path still returns the service to idle.
            AdDismissAction(this, 1).invoke()
            return
        }
        val overlay = OverlayController(this, windowManager, savedUri, AdDismissAction(this, 1))
        overlay.show()
        savedOverlay = overlay
    }
}
