package com.lorvaren.jsd

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * Opens or shares the exported video from the "Export Saved" notification. Since Android 12 a
 * notification may not start an activity from a receiver, so its taps land here; the activity
 * does its work and finishes at once.
 */
class NotificationTrampolineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Dart side learns of the tap through checkNotificationInteraction, which reads and
        // clears this flag.
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).edit()
            .putBoolean("pref_export_notification_interacted", true).apply()
        val notificationId = intent.getIntExtra("notification_id", -1)
        if (notificationId != -1) {
            getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        }
        val uri = intent.getStringExtra("extra_uri")
        if (uri != null) {
            val target = if (intent.action == "SHARE") {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                Intent.createChooser(send, "Share Video")
            } else {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(uri), "video/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            try {
                startActivity(target)
            } catch (e: ActivityNotFoundException) {
                Log.e("NotificationTrampoline", "No app can handle the exported video", e)
            }
        }
        finish()
    }
}
