package com.lorvaren.jsd

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The "Export Saved" notification's delete intent. Swiping the notification away counts as
 * having dealt with it, the same as tapping it.
 */
class ExportNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.lorvaren.jsd.EXPORT_NOTIFICATION_DISMISS") return
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("pref_export_notification_interacted", true).apply()
        val notificationId = intent.getIntExtra("notification_id", -1)
        // The notification is normally gone already; the cancel covers a dismissal sent while it
        // is still posted.
        if (notificationId != -1) {
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
        }
    }
}
