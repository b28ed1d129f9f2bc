// Stand-in for the Google Mobile Ads Flutter plugin that relays ads overlay events to Dart (outside code).
package overlay

import android.content.Context
import io.flutter.plugin.common.EventChannel

/** The Flutter side of the ads overlay: overlay events go to Dart through the event sink. */
class OverlayPlugin(var context: Context?) {
    var appId: String? = null
    var bound = false
    var events: EventChannel.EventSink? = null

    /** Sends the event name with its parameters; events are dropped while Dart is not listening. */
    fun postEvent(name: String, params: Map<*, *>) {
        events?.success(mapOf("event" to name, "params" to params))
    }
}
