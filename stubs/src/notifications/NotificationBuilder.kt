// Stand-in for AndroidX NotificationCompat.Builder under the name R8 gave it (outside code, not served on Maven Central).
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/** Collects the settings its callers make and hands them to the platform builder in [build]. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority: Int = 0
    var silent: Boolean = false
    var category: String? = null
    var visibility: Int = 0
    var showWhen: Boolean = true
    var useChronometer: Boolean = false
    var contentIntent: PendingIntent? = null
    var progressMax: Int = 0
    var progress: Int = 0
    var progressIndeterminate: Boolean = false

    /** The template whose icon, when and flags the finished notification takes over. */
    val notification: Notification = Notification().apply { `when` = System.currentTimeMillis() }
    private val actions = ArrayList<Notification.Action>()

    fun addFlag(flag: Int) {
        notification.flags = notification.flags or flag
    }

    fun addAction(icon: Int, intent: PendingIntent?, title: CharSequence?) {
        @Suppress("DEPRECATION")
        actions.add(Notification.Action.Builder(icon, title, intent).build())
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(notification.icon)
            .setWhen(notification.`when`)
            .setShowWhen(showWhen)
            .setUsesChronometer(useChronometer)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setCategory(category)
            .setVisibility(visibility)
            .setOngoing(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        if (progressMax > 0 || progressIndeterminate) {
            builder.setProgress(progressMax, progress, progressIndeterminate)
        }
        if (silent) {
            // A silent notification makes no sound and no vibration, whatever its channel says.
            builder.setSound(null).setVibrate(null)
        }
        actions.forEach { builder.addAction(it) }
        return builder.build()
    }

    companion object {
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        /** Cuts over-long texts, which would make the notification too large to post. */
        fun limitLength(cs: CharSequence?): CharSequence? =
            if (cs != null && cs.length > MAX_CHARSEQUENCE_LENGTH) cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else cs
    }
}
