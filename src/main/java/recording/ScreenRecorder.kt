package recording

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.demo.ProjectionStopCallback
import java.io.File

/**
 * Records the screen: a virtual display mirrors the projection into a MediaRecorder's surface,
 * which writes an MP4 to [outputFile]. It never stops the projection itself; its owner does.
 */
class ScreenRecorder(
    private val context: Context,
    private val projection: MediaProjection,
    private val width: Int,
    private val height: Int,
    private val densityDpi: Int,
    val outputFile: File,
    private val includeMic: Boolean,
    private val videoBitrate: Int?,
) {
    var virtualDisplay: VirtualDisplay? = null
    var mediaRecorder: MediaRecorder? = null
    private var stopCallback: ProjectionStopCallback? = null

    fun start() {
        // Video encoders take only even sizes, and the scaled screen size can be odd (871x1280).
        val evenWidth = (width and 1.inv()).coerceAtLeast(2)
        val evenHeight = (height and 1.inv()).coerceAtLeast(2)
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        if (includeMic) recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        if (includeMic) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setVideoSize(evenWidth, evenHeight)
        recorder.setVideoFrameRate(FRAME_RATE)
        recorder.setVideoEncodingBitRate(videoBitrate ?: DEFAULT_BITRATE)
        recorder.setOutputFile(outputFile.absolutePath)
        recorder.prepare()
        mediaRecorder = recorder
        // The platform refuses a capture until a callback is registered.
        val callback = ProjectionStopCallback(this, 1)
        projection.registerCallback(callback, Handler(Looper.getMainLooper()))
        stopCallback = callback
        virtualDisplay = projection.createVirtualDisplay(
            "DemoScreenRecorder", evenWidth, evenHeight, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null,
        )
        recorder.start()
        Log.d("NativeScreenRecorder", "Recording ${evenWidth}x$evenHeight to ${outputFile.name}")
    }

    /** Finishes the file. Safe to call again: the second call finds nothing left to stop. */
    fun stop() {
        virtualDisplay?.release()
        virtualDisplay = null
        val recorder = mediaRecorder ?: return
        mediaRecorder = null
        try {
            recorder.stop()
        } catch (e: Throwable) {
            // stop() throws when nothing valid was recorded; the recorder is still released.
            Log.w("NativeScreenRecorder", "MediaRecorder stop failed: ${e.message}")
        }
        recorder.reset()
        recorder.release()
    }

    fun release() {
        stopCallback?.let { projection.unregisterCallback(it) }
        stopCallback = null
    }

    private companion object {
        const val FRAME_RATE = 30
        const val DEFAULT_BITRATE = 8_000_000
    }
}
