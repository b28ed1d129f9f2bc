// Stand-in for androidx.core's NotificationManagerCompat (outside code).
package compat

import android.app.NotificationManager
import android.content.Context

class NotificationManagerWrapper(context: Context) {
    val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}
