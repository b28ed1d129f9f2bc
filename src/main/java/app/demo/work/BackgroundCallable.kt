/*
 * Runs one of three background jobs chosen by an integer kind and returns its result through
 * Callable.call. Kind 0 wraps the payload proxy in an adapter. Kind 1 stops the service's screen
 * recorder and media projection, then reads an export config JSON from the path the service holds.
 * It passes the recording to a mockup exporter and then keeps or deletes the raw file. Any other
 * kind posts a challenge request over HTTPS and returns the parsed challenge. Each branch casts
 * the payload to its own type, so a payload that does not match the kind throws
 * ClassCastException.
 */
package app.demo.work

import android.util.Log
import app.appcheck.AppCheckException
import app.appcheck.ChallengeParser
import app.appcheck.ChallengeRequest
import app.appcheck.ChallengeResult
import app.demo.DemoActionCallback
import app.render.EdgeInsets
import app.render.ScreenRect
import app.task.TaskContext
import com.lorvaren.jsd.demo.DemoModeService
import mockup.export.MockupExporter
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.Callable

/**
 * Shared [Callable] for three background tasks, selected by [kind]: wrapping a JS reply proxy,
 * stopping the demo recording and exporting it, and requesting a Play Integrity challenge.
 */
class BackgroundCallable(
    val payload: Any?,
    val kind: Int,
) : Callable<Any?> {

    /** Requests a Play Integrity challenge for [request]. */
    constructor(request: ChallengeRequest, context: TaskContext) : this(request, KIND_PLAY_INTEGRITY)

    /**
     * Dispatches on kind. The else branch takes every value other than 0 and 1, not just
     * KIND_PLAY_INTEGRITY.
     */
    override fun call(): Any? = when (kind) {
        KIND_PROXY_ADAPTER -> JsReplyProxyAdapter(payload as JsReplyProxyBoundaryInterface)
        KIND_STOP_EXPORT -> {
            val service = payload as DemoModeService
            val recorder = service.recorder
            // Stop the native recorder and take the file it wrote, if any.
            val outputFile: File? = if (recorder != null) {
                try {
                    recorder.virtualDisplay?.release()
                    // Each recorder field is cleared as soon as it is read, so a later throw in
                    // this block leaves no reference to the released display or media recorder on
                    // the recorder.
                    recorder.virtualDisplay = null
                    val mediaRecorder = recorder.mediaRecorder
                    recorder.mediaRecorder = null
                    if (mediaRecorder != null) {
                        try {
                            // A failing stop is only logged, so reset and release still run. A
                            // throw from reset or release goes to the outer catch, which makes the
                            // output file null.
                            mediaRecorder.stop()
                        } catch (e: Throwable) {
                            Log.w("NativeScreenRecorder", "MediaRecorder stop failed: ${e.message}")
                        }
                        mediaRecorder.reset()
                        mediaRecorder.release()
                    }
                    recorder.outputFile
                } catch (e: Throwable) {
                    Log.e("NativeScreenRecorder", "Stop failed: ${e.message}", e)
                    null
                }
            } else {
                null
            }
            // This runs whether or not stopping succeeded, so the recorder and projection are
            // released and cleared even when outputFile is null.
            service.recorder?.release()
            service.recorder = null
            service.mediaProjection?.stop()
            service.mediaProjection = null
            // A null or missing recording ends the task with a null result and no export.
            if (outputFile == null || !outputFile.exists()) {
                null
            } else {
                service.rawRecordingFile = outputFile
                // exportConfigPath must be set before this kind runs. A null path throws
                // NullPointerException, and a missing file makes require throw
                // IllegalArgumentException.
                val configPath = service.exportConfigPath!!
                val progressCallback = DemoActionCallback(service, 2)
                val configFile = File(configPath)
                require(configFile.exists()) { "Export config not found: $configPath" }
                val configText = InputStreamReader(FileInputStream(configFile), Charsets.UTF_8).use { it.readText() }
                val config = JSONObject(configText)
                // Keys read with getString, getInt or getJSONObject are required and throw
                // JSONException when absent. The opt reads fall back to the defaults shown.
                val profileId = config.getString("profileId")
                val overlayCachePath = config.getString("overlayCachePath")
                val screenMaskPath = config.getString("screenMaskPath")
                val outputWidth = config.getInt("outputWidth")
                val outputHeight = config.getInt("outputHeight")
                val frameScale = config.optDouble("frameScale", 1.0).toFloat()
                val videoFitMode = config.optString("videoFitMode", "fill")
                val videoBackgroundMode = config.optString("videoBackgroundMode", "black")
                val includeBackground = config.optBoolean("includeBackground", false)
                val backgroundMode = config.optString("backgroundMode", "solid")
                val backgroundColorArgb: Long? =
                    if (config.has("backgroundColorArgb")) config.getLong("backgroundColorArgb") else null
                // A missing or non-positive bitrate leaves the exporter's default in place.
                val videoBitrate: Int? = if (config.has("videoBitrate")) {
                    // optInt returns 0 for a non-numeric value, so that case, zero and negatives
                    // all give null. For example, 8000000 is kept as is.
                    config.optInt("videoBitrate", 0).takeIf { it > 0 }
                } else {
                    null
                }
                // Integer division truncates the label: 2500000 is logged as "2 Mbps", and a value
                // under 1000000 shows "0 Mbps".
                val bitrateLabel = videoBitrate?.let { "${it / 1000000} Mbps" } ?: "default"
                Log.d(
                    "ExportRunner",
                    "\ud83c\udfac EXPORT CONFIG: outputSize=${outputWidth}x$outputHeight, videoBitrate=$bitrateLabel",
                )
                // Each rectangle coordinate is read as a double and narrowed to Float. Any missing
                // field throws.
                val rectJson = config.getJSONObject("screenRectPx")
                val screenRect = ScreenRect(
                    rectJson.getDouble("x").toFloat(),
                    rectJson.getDouble("y").toFloat(),
                    rectJson.getDouble("width").toFloat(),
                    rectJson.getDouble("height").toFloat(),
                )
                val paddingJson = config.optJSONObject("paddingPx")
                // An absent paddingPx object gives zero insets, and any missing side inside it
                // defaults to 0.
                val padding = if (paddingJson != null) {
                    EdgeInsets(
                        paddingJson.optDouble("left", 0.0).toFloat(),
                        paddingJson.optDouble("top", 0.0).toFloat(),
                        paddingJson.optDouble("right", 0.0).toFloat(),
                        paddingJson.optDouble("bottom", 0.0).toFloat(),
                    )
                } else {
                    EdgeInsets(0.0f, 0.0f, 0.0f, 0.0f)
                }
                val exporter = MockupExporter(service)
                // The exporter writes to a fixed file name in cacheDir, the same path for every
                // export.
                val dummyOutput = File(service.cacheDir, "demo_export_dummy.mp4").absolutePath
                val exportResult = exporter.exportVideo(
                    inputVideoPath = outputFile.absolutePath,
                    outputVideoPath = dummyOutput,
                    profileId = profileId,
                    overlayCachePath = overlayCachePath,
                    screenMaskPath = screenMaskPath,
                    outputWidth = outputWidth,
                    outputHeight = outputHeight,
                    screenRect = screenRect,
                    padding = padding,
                    frameScale = frameScale,
                    videoFitMode = videoFitMode,
                    videoBackgroundMode = videoBackgroundMode,
                    backgroundMode = backgroundMode,
                    includeBackground = includeBackground,
                    backgroundColorArgb = backgroundColorArgb,
                    backgroundGradient = null,
                    targetBitrate = videoBitrate,
                    isVideoToVideoExport = true,
                    progressCallback = progressCallback,
                )
                // When the original is kept, saving is delegated to saveRecordingToMediaStore, and
                // its failure is only logged. Otherwise the raw file is deleted and both recording
                // references are cleared so the service no longer points at it.
                if (service.saveOriginalRecording) {
                    if (!service.saveRecordingToMediaStore()) {
                        Log.w("DemoModeService", "Failed to save original recording")
                    }
                } else {
                    try {
                        outputFile.delete()
                        Log.d("DemoModeService", "Cleaned up raw recording file: ${outputFile.name}")
                    } catch (e: Exception) {
                        Log.w("DemoModeService", "Failed to clean temp file: ${e.message}")
                    }
                    service.rawRecordingFile = null
                    service.savedRecordingUri = null
                }
                // The exporter's result is returned however the raw file was handled.
                exportResult
            }
        }
        else -> {
            val request = payload as ChallengeRequest
            val client = request.appCheckClient
            // The request body is an empty JSON object, encoded as UTF-8.
            val requestBody = JSONObject().toString().toByteArray(Charsets.UTF_8)
            val backoff = request.backoff
            // Fail fast while the backoff window from earlier failures is still open.
            if (backoff.nextAllowedAt > System.currentTimeMillis()) {
                throw AppCheckException("Too many attempts.")
            }
            // The project id, app id and API key come from the client and are placed in the path
            // and the key query parameter.
            val endpoint = URL(
                "https://firebaseappcheck.googleapis.com/v1/projects/" +
                    "${client.projectId}/apps/${client.appId}" +
                    ":generatePlayIntegrityChallenge?key=${client.apiKey}",
            )
            // The backoff object from the request is handed to send along with the body, and the
            // call is marked as not a handshake.
            val rawResponse = client.send(endpoint, requestBody, backoff, isHandshake = false)
            val parsed = JSONObject(rawResponse)
            val challenge = ChallengeParser.parse(parsed.optString("challenge"))
            val timeToLive = ChallengeParser.parse(parsed.optString("ttl"))
            // Both fields must parse to non-null or the call throws. Only the challenge is stored
            // in the result, so the ttl serves solely as this check.
            if (challenge == null || timeToLive == null) {
                throw AppCheckException("Unexpected server response.")
            }
            val result = ChallengeResult()
            result.challenge = challenge
            result
        }
    }

    companion object {
        /**
         * The secondary constructor always uses KIND_PLAY_INTEGRITY. The other kinds come only
         * from the primary constructor.
         */
        private const val KIND_PROXY_ADAPTER = 0
        private const val KIND_STOP_EXPORT = 1
        private const val KIND_PLAY_INTEGRITY = 2
    }
}
