package app.runner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvaren.jsd.MainActivity

/**
 * Receives DemoModeService's bubble-state broadcast while MainActivity lives and passes it to the
 * Dart side on the event channel, so the app sees demo mode stop (enabled false) even when the
 * bubble was dropped on the dismiss target outside the app.
 */
class DemoStopReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        activity.eventSink?.success(
            mapOf(
                "type" to "demo_state",
                "visible" to intent.getBooleanExtra("visible", false),
                "recording" to intent.getBooleanExtra("recording", false),
                "enabled" to intent.getBooleanExtra("enabled", false),
            )
        )
    }
}
