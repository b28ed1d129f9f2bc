package progress

import com.lorvaren.jsd.MainActivity

/**
 * Passes the exporter's progress (a fraction, 0..1) to the Dart side as a "progress" event. The
 * Dart side answers with updateExportNotification, so the notification is not touched here.
 * [kind] is the case number of the call site (4 for the channel export); it is the only case.
 */
class ExportProgressListener(private val activity: MainActivity, kind: Int) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // The exporter calls from its worker thread, and event sinks may only be used on the main
        // thread.
        activity.mainHandler.post {
            activity.eventSink?.success(mapOf("type" to "progress", "progress" to progress.toDouble()))
        }
    }
}
