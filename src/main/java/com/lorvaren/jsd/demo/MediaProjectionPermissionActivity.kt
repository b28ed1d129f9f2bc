package com.lorvaren.jsd.demo

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log

/**
 * Asks for screen-capture consent and hands the answer to [DemoModeService] as
 * PROJECTION_RESULT. A refusal reaches the service too, which then returns the bubble to idle.
 */
class MediaProjectionPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the consent it asked for before.
        if (savedInstanceState != null) return
        try {
            val manager = getSystemService(MediaProjectionManager::class.java)!!
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
        } catch (t: Throwable) {
            Log.e("DemoModeService", "Failed to request screen capture", t)
            deliver(RESULT_CANCELED, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE) deliver(resultCode, data)
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        startService(
            Intent(this, DemoModeService::class.java)
                .setAction("com.lorvaren.jsd.demo.PROJECTION_RESULT")
                .putExtra("resultCode", resultCode)
                .putExtra("resultData", data),
        )
        finish()
    }

    private companion object {
        const val REQUEST_CAPTURE = 1
    }
}
