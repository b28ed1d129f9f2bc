/*
 * Carries the export settings from a channel call into a worker-thread job. run builds a
 * MockupExporter, stores it on the activity and runs the blocking exportVideo call. It then hands
 * the saved URI, or any Throwable, to a DispatchRunnable posted on the main handler together with
 * the MethodChannel result.
 */
package app.channel

import app.runner.DispatchRunnable
import app.render.NormalizedRectF
import app.render.ScreenRect
import com.lorvaren.jsd.MainActivity
import io.flutter.plugin.common.MethodChannel
import mockup.export.MockupExporter
import progress.ExportProgressListener

/**
 * Runs a mockup video export on a worker thread and posts the output, or the failure,
 * back to the main thread.
 */
class ExportTask(
    private val activity: MainActivity,
    private val inputVideoPath: String,
    private val outputVideoPath: String,
    private val profileId: String,
    private val overlayCachePath: String,
    private val screenMaskPath: String,
    private val outputWidth: Int?,
    private val outputHeight: Int?,
    private val screenRect: ScreenRect,
    private val padding: NormalizedRectF,
    private val frameScale: Float,
    private val videoFitMode: String,
    private val videoBackgroundMode: String,
    private val backgroundMode: String,
    private val includeBackground: Boolean,
    private val backgroundColorArgb: Long?,
    private val customVideoBackgroundColorArgb: Long?,
    private val videoBitrate: Int?,
    private val includeAudio: Boolean,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        try {
            val exporter = MockupExporter(activity.applicationContext)
            // Stored before exportVideo starts, so a cancelExport call that arrives during the
            // export can set cancelled on this instance.
            activity.exporter = exporter
            val savedUri = exporter.exportVideo(inputVideoPath, outputVideoPath, profileId, overlayCachePath, screenMaskPath, outputWidth, outputHeight, screenRect, padding, frameScale, videoFitMode, videoBackgroundMode, backgroundMode, includeBackground, backgroundColorArgb, customVideoBackgroundColorArgb, videoBitrate, includeAudio, ExportProgressListener(activity, 4))
            // The reply is posted rather than sent from here, so the worker thread never touches
            // the result directly.
            activity.mainHandler.post(DispatchRunnable(activity, savedUri, result, 6))
        } catch (e: Throwable) {
            // Catching Throwable rather than Exception means errors as well as exceptions still
            // reach the result through the main handler.
            activity.mainHandler.post(DispatchRunnable(activity, e, result, 7))
        }
    }
}
