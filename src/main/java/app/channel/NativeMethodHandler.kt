/*
 * Routes Flutter method-channel calls to native work, with the constructor's mode picking one of
 * four call sets: toasts (0), capability checks (1), mockup export with its notifications and
 * sharing (2), and demo-mode service control for any other value. Cheap calls answer the result
 * inline. Exports, capability checks and image saves are handed to activity.executor as tasks that
 * carry the result with them. Demo-mode calls send intent actions to DemoModeService or read its
 * static state, and the recording-charge calls hold DemoModeService.chargesLock while reading or
 * rewriting the pending list.
 */
package app.channel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorvaren.jsd.ExportNotificationReceiver
import com.lorvaren.jsd.MainActivity
import com.lorvaren.jsd.NotificationTrampolineActivity
import com.lorvaren.jsd.demo.DemoModeService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.render.NormalizedRectF
import app.render.ScreenRect
import org.json.JSONArray
import v4.RecordingChargeStore
import capability.CapabilityCheckTask
import media.ImageSaveTask

/**
 * Serves several method channels of [MainActivity]; [mode] selects which channel's calls are handled.
 */
class NativeMethodHandler(private val activity: MainActivity, private val mode: Int) : MethodChannel.MethodCallHandler {
    /**
     * Each branch either answers result directly or passes it to the task it starts. The mode is
     * fixed at construction, so one instance only ever serves one call set.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> {
                if (call.method == "show") {
                    val message = call.argument<String>("message") ?: ""
                    val isError = call.argument<Boolean>("isError") ?: false
                    // Colors arrive as Number because the channel may deliver them as Int or Long.
                    // toInt keeps the low 32 bits, so ARGB 0xFF000000 sent as the Long 4278190080
                    // becomes the Android color int -16777216.
                    val backgroundColor = (call.argument<Number>("backgroundColor"))?.toInt()
                    val textColor = (call.argument<Number>("textColor"))?.toInt()
                    // A missing message became empty above, so it is skipped here just like a
                    // blank one, and the call still succeeds.
                    if (message.isNotBlank()) {
                        // The toast is posted to the main handler rather than shown inline, and
                        // result.success below does not wait for it.
                        activity.mainHandler.post(ShowToastTask(activity, backgroundColor, isError, textColor, message))
                    }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            1 -> {
                if (call.method == "checkCapabilities") {
                    // The check runs on the executor and receives result, so this branch sends no
                    // reply itself.
                    activity.executor.execute(CapabilityCheckTask(11, activity, result))
                } else {
                    result.notImplemented()
                }
            }
            2 -> {
                when (call.method) {
                    "exportMockup" -> {
                        // Only the paths, profileId, the output size and screenRectPx are
                        // required; every other argument below has a default or stays null.
                        val inputVideoPath = call.argument<String>("inputVideoPath")
                        val outputVideoPath = call.argument<String>("outputVideoPath")
                        val profileId = call.argument<String>("profileId")
                        val overlayCachePath = call.argument<String>("overlayCachePath")
                        val screenMaskPath = call.argument<String>("screenMaskPath")
                        val outputWidth = call.argument<Int>("outputWidth")
                        val outputHeight = call.argument<Int>("outputHeight")
                        val screenRectRaw = call.argument<Map<String, Any?>>("screenRectPx")
                        val paddingRaw = call.argument<Map<String, Any?>>("paddingPx")
                        // A missing frameScale defaults to 1.0, and any value is clamped to
                        // 0.25–2.5; for example 3.0 becomes 2.5 and 0.1 becomes 0.25.
                        val frameScale = ((call.argument<Number>("frameScale")) ?: 1.0).toFloat().coerceIn(0.25f, 2.5f)
                        val videoFitMode = call.argument<String>("videoFitMode") ?: "fill"
                        val videoBackgroundMode = call.argument<String>("videoBackgroundMode") ?: "black"
                        val includeBackground = call.argument<Boolean>("includeBackground") ?: false
                        val backgroundMode = call.argument<String>("backgroundMode") ?: "solid"
                        // Background colors stay Long, so a full 32-bit ARGB value such as
                        // 0xFF112233 keeps its unsigned magnitude; null means no color was given.
                        val backgroundColorArgb = (call.argument<Number>("backgroundColorArgb"))?.toLong()
                        val customVideoBackgroundColorArgb = (call.argument<Number>("customVideoBackgroundColorArgb"))?.toLong()
                        val videoBitrate = (call.argument<Number>("videoBitrate"))?.toInt()
                        // Audio is kept unless the caller explicitly passes false.
                        val includeAudio = call.argument<Boolean>("includeAudio") ?: true

                        // Blank strings count as missing just like null. One failed check rejects
                        // the whole call with bad_args before any work is queued.
                        if (inputVideoPath.isNullOrBlank() || outputVideoPath.isNullOrBlank() || profileId.isNullOrBlank() || overlayCachePath.isNullOrBlank() || screenMaskPath.isNullOrBlank() || outputWidth == null || outputHeight == null || screenRectRaw == null) {
                            result.error("bad_args", "Missing required export arguments", null)
                        } else {
                            // Each of x, y, width and height is cast straight to Number, whereas
                            // padding below tolerates missing or non-numeric sides.
                            val screenRect = ScreenRect(
                                (screenRectRaw["x"] as Number).toFloat(),
                                (screenRectRaw["y"] as Number).toFloat(),
                                (screenRectRaw["width"] as Number).toFloat(),
                                (screenRectRaw["height"] as Number).toFloat(),
                            )
                            // Padding defaults side by side: {left: 8} gives left 8 with top,
                            // right and bottom 0, and an absent paddingPx map gives all zeros.
                            val padding = if (paddingRaw != null) {
                                NormalizedRectF(
                                    (paddingRaw["left"] as? Number)?.toFloat() ?: 0f,
                                    (paddingRaw["top"] as? Number)?.toFloat() ?: 0f,
                                    (paddingRaw["right"] as? Number)?.toFloat() ?: 0f,
                                    (paddingRaw["bottom"] as? Number)?.toFloat() ?: 0f,
                                )
                            } else {
                                NormalizedRectF(0f, 0f, 0f, 0f)
                            }
                            // The export runs on the executor and takes result with it, so no
                            // reply is sent here; ExportTask answers from the main thread when the
                            // export ends.
                            activity.executor.execute(ExportTask(activity, inputVideoPath, outputVideoPath, profileId, overlayCachePath, screenMaskPath, outputWidth, outputHeight, screenRect, padding, frameScale, videoFitMode, videoBackgroundMode, backgroundMode, includeBackground, backgroundColorArgb, customVideoBackgroundColorArgb, videoBitrate, includeAudio, result))
                        }
                    }
                    "cancelExport" -> {
                        // Only flags the exporter most recently stored by ExportTask. If no export
                        // has started, exporter is null, nothing happens, and the call still reports
                        // success.
                        activity.exporter?.cancelled = true
                        result.success(null)
                    }
                    "saveImageToGallery" -> {
                        val inputPath = call.argument<String>("inputPath")
                        val name = call.argument<String>("name")
                        if (inputPath.isNullOrBlank()) {
                            result.error("bad_args", "Missing inputPath", null)
                        } else {
                            // name may be null; only inputPath is checked. The save runs on the
                            // executor and receives result.
                            activity.executor.execute(ImageSaveTask(activity, inputPath, name, result, 2))
                        }
                    }
                    "openVideo" -> {
                        val openUri = call.argument<String>("uri")
                        if (openUri.isNullOrBlank()) {
                            result.error("bad_args", "Missing uri", null)
                        } else {
                            try {
                                // NEW_TASK lets the viewer start in its own task, and the read
                                // grant lets the receiving app open a content URI it could not
                                // otherwise read.
                                val openIntent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(Uri.parse(openUri), "video/*")
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                activity.startActivity(openIntent)
                                result.success(null)
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Failed to open video", e)
                                result.error("open_failed", e.message, null)
                            }
                        }
                    }
                    "shareVideo" -> {
                        val shareUri = call.argument<String>("uri")
                        if (shareUri.isNullOrBlank()) {
                            result.error("bad_args", "Missing uri", null)
                        } else {
                            try {
                                // The video goes in EXTRA_STREAM rather than the data field, as
                                // ACTION_SEND expects.
                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    type = "video/*"
                                    putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri))
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // The chooser is flagged NEW_TASK too, because the chooser, not
                                // shareIntent, is the intent that is actually started.
                                activity.startActivity(Intent.createChooser(shareIntent, "Share Video").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                result.success(null)
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Failed to share video", e)
                                result.error("share_failed", e.message, null)
                            }
                        }
                    }
                    "updateExportNotification" -> {
                        // A missing progress is shown as 0; the value is passed on without
                        // clamping.
                        val progress = ((call.argument<Number>("progress"))?.toFloat()) ?: 0f
                        activity.showProgressNotification(progress)
                        result.success(null)
                    }
                    "checkNotificationInteraction" -> {
                        val prefs = activity.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        // This is a read-and-clear: a true flag is reset before replying, so each
                        // interaction is reported once. For example, two checks after one tap give
                        // true, then false.
                        val interacted = prefs.getBoolean("pref_export_notification_interacted", false)
                        if (interacted) {
                            prefs.edit().putBoolean("pref_export_notification_interacted", false).apply()
                        }
                        result.success(interacted)
                    }
                    "clearNotificationInteraction" -> {
                        // Resets the flag without reading it. apply writes to disk asynchronously,
                        // so the reply can come before the write is persisted.
                        activity.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("pref_export_notification_interacted", false).apply()
                        result.success(null)
                    }
                    "showExportCompletedNotification" -> {
                        val notifUri = call.argument<String>("uri")
                        if (notifUri.isNullOrBlank()) {
                            result.error("bad_args", "Missing uri", null)
                        } else {
                            // The completed notification uses progressNotificationId + 1, an id
                            // next to the progress one. That same id is put into every intent
                            // below, so each handler receives the id of the notification it came
                            // from.
                            val notificationManager = NotificationManagerCompat.from(activity.applicationContext)
                            activity.createNotificationChannels()
                            val openIntentTrampoline = Intent(activity.applicationContext, NotificationTrampolineActivity::class.java).apply {
                                putExtra("extra_uri", notifUri)
                                putExtra("notification_id", activity.progressNotificationId + 1)
                                // CLEAR_TASK together with NEW_TASK starts the trampoline in a
                                // fresh task, clearing any existing task for it first.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            // Request codes 1337, 1338 and 1339 keep the three PendingIntents
                            // apart. With FLAG_UPDATE_CURRENT, a later export replaces only the
                            // extras of its matching PendingIntent, so the newest URI is used.
                            // FLAG_IMMUTABLE is required on Android 12 and later.
                            val openPendingIntent = PendingIntent.getActivity(activity.applicationContext, 1337, openIntentTrampoline, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            val shareIntentTrampoline = Intent(activity.applicationContext, NotificationTrampolineActivity::class.java).apply {
                                // The SHARE action is the only thing that differs between the two
                                // trampoline intents.
                                action = "SHARE"
                                putExtra("extra_uri", notifUri)
                                putExtra("notification_id", activity.progressNotificationId + 1)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            val sharePendingIntent = PendingIntent.getActivity(activity.applicationContext, 1339, shareIntentTrampoline, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            val dismissIntent = Intent(activity.applicationContext, ExportNotificationReceiver::class.java).apply {
                                action = "com.lorvaren.jsd.EXPORT_NOTIFICATION_DISMISS"
                                putExtra("notification_id", activity.progressNotificationId + 1)
                            }
                            // Dismissal goes to a broadcast receiver rather than an activity, and
                            // is wired up as the delete intent below.
                            val dismissPendingIntent = PendingIntent.getBroadcast(activity.applicationContext, 1338, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            val notification = NotificationCompat.Builder(activity.applicationContext, activity.exportCompletedChannelId).apply {
                                // Small notification icon resource
                                setSmallIcon(2131558400)
                                setContentTitle("Export Saved")
                                setContentText("Tap to view in Gallery")
                                setStyle(NotificationCompat.BigTextStyle().bigText("Tap to view in Gallery"))
                                // PRIORITY_HIGH and DEFAULT_ALL take effect only before Android 8;
                                // from then on the channel's importance governs the alert.
                                setPriority(NotificationCompat.PRIORITY_HIGH)
                                setDefaults(NotificationCompat.DEFAULT_ALL)
                                // Tapping the body and pressing the Open action fire the same
                                // PendingIntent.
                                setContentIntent(openPendingIntent)
                                setDeleteIntent(dismissPendingIntent)
                                addAction(0, "Open", openPendingIntent)
                                addAction(0, "Share", sharePendingIntent)
                            }.build()
                            // Posting again with the same id replaces an earlier completed
                            // notification instead of stacking a second one.
                            notificationManager.notify(activity.progressNotificationId + 1, notification)
                            result.success(null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // Any mode other than 0, 1 or 2 lands here and drives the demo-mode service.
                val b = activity
                val method = call.method
                if (method != null) {
                    when (method) {
                        "enable" -> {
                            val exportConfigPath = call.argument<String>("exportConfigPath")
                            // When these arguments are absent, the defaults are mic audio, bubble
                            // shown, original not saved and light theme; duration, long edge and
                            // bitrate are passed as 0.
                            val audioMode = call.argument<String>("audioMode") ?: "mic"
                            val showBubble = call.argument<Boolean>("showBubble") ?: true
                            val saveOriginalRecording = call.argument<Boolean>("saveOriginalRecording") ?: false
                            val maxRecordingDurationMs = ((call.argument<Number>("maxRecordingDurationMs"))?.toLong()) ?: 0L
                            val bubbleTheme = call.argument<String>("bubbleTheme") ?: "light"
                            val recordMaxLongEdge =
                                call.argument<Number>("recordMaxLongEdge")?.toInt() ?: 0
                            val recordVideoBitrate =
                                call.argument<Number>("recordVideoBitrate")?.toInt() ?: 0
                            // Only exportConfigPath is required; without it no intent is sent.
                            if (exportConfigPath.isNullOrBlank()) {
                                result.error(
                                    "bad_args",
                                    "Missing exportConfigPath",
                                    null
                                )
                            } else {
                                // All settings travel as extras on one ENABLE intent.
                                val serviceIntent = Intent(b, DemoModeService::class.java).apply {
                                    action = "com.lorvaren.jsd.demo.ENABLE"
                                    putExtra(
                                        "exportConfigPath",
                                        exportConfigPath
                                    )
                                    putExtra(
                                        "audioMode",
                                        audioMode
                                    )
                                    putExtra(
                                        "showBubble",
                                        showBubble
                                    )
                                    putExtra(
                                        "saveOriginalRecording",
                                        saveOriginalRecording
                                    )
                                    putExtra(
                                        "maxRecordingDurationMs",
                                        maxRecordingDurationMs
                                    )
                                    putExtra(
                                        "bubbleTheme",
                                        bubbleTheme
                                    )
                                    putExtra(
                                        "recordMaxLongEdge",
                                        recordMaxLongEdge
                                    )
                                    putExtra(
                                        "recordVideoBitrate",
                                        recordVideoBitrate
                                    )
                                }
                                // From Android 8 onward, starting goes through
                                // NotificationHelper.startDemoService; older versions use a plain
                                // startService.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    NotificationHelper.startDemoService(
                                        b,
                                        serviceIntent
                                    )
                                } else {
                                    b.startService(serviceIntent)
                                }
                                result.success(null)
                            }
                        }
                        "disable" -> {
                            val serviceIntent = Intent(
                                b,
                                DemoModeService::class.java
                            ).apply {
                                action =
                                    "com.lorvaren.jsd.demo.DISABLE"
                            }
                            // This call and the bubble and recording calls below each send a bare
                            // action intent and reply success at once, without waiting for the
                            // service to act on it.
                            b.startService(serviceIntent)
                            result.success(null)
                        }
                        "showBubble" -> {
                            val serviceIntent = Intent(
                                b,
                                DemoModeService::class.java
                            ).apply {
                                action =
                                    "com.lorvaren.jsd.demo.SHOW_BUBBLE"
                            }
                            b.startService(serviceIntent)
                            result.success(null)
                        }
                        "dismissBubble" -> {
                            val serviceIntent = Intent(
                                b,
                                DemoModeService::class.java
                            ).apply {
                                action =
                                    "com.lorvaren.jsd.demo.DISMISS_BUBBLE"
                            }
                            b.startService(serviceIntent)
                            result.success(null)
                        }
                        "stopRecording" -> {
                            val serviceIntent = Intent(
                                b,
                                DemoModeService::class.java
                            ).apply {
                                action =
                                    "com.lorvaren.jsd.demo.STOP_RECORDING"
                            }
                            b.startService(serviceIntent)
                            result.success(null)
                        }
                        "pendingRecordingCharges" -> {
                            val applicationContext = b.applicationContext
                            // Entries are skipped if they are not objects, have no id, or have a
                            // durationMs of 0 or less; optString and optLong give an empty string
                            // and 0 when a key is missing. For example,
                            // [{id:a,durationMs:1200},{id:b},7] returns only a.
                            val charges = ArrayList<Map<String, Any>>()
                            // The lock is held while reading, so the list is never read in the
                            // middle of a rewrite done under the same lock, such as the one in
                            // ackRecordingCharge.
                            synchronized(DemoModeService.chargesLock) {
                                val pending = RecordingChargeStore.readPendingCharges(applicationContext)
                                for (index in 0 until pending.length()) {
                                    val entry = pending.optJSONObject(index)
                                    val charge = if (entry != null) {
                                        val id = entry.optString("id")
                                        val durationMs = entry.optLong("durationMs")
                                        if (id.isNotEmpty() && durationMs > 0L) {
                                            mapOf<String, Any>("id" to id, "durationMs" to durationMs)
                                        } else {
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                    if (charge != null) {
                                        charges.add(charge)
                                    }
                                }
                            }
                            // The reply is sent outside the lock; charges is a list built here, so
                            // later changes to the stored list don't affect it.
                            result.success(charges)
                        }
                        "ackRecordingCharge" -> {
                            val id = call.argument<String>("id")
                            // An absent or empty id is rejected with INVALID_ARGS and leaves the
                            // stored list untouched.
                            if (id.isNullOrEmpty()) {
                                result.error(
                                    "INVALID_ARGS",
                                    "Missing recording id",
                                    null
                                )
                            } else {
                                val applicationContext = b.applicationContext
                                synchronized(DemoModeService.chargesLock) {
                                    val pending = RecordingChargeStore.readPendingCharges(applicationContext)
                                    // Rebuilds the list without any entry whose id matches, so
                                    // duplicates of that id are all removed, and non-object
                                    // entries are dropped as well. An unknown id leaves the
                                    // remaining entries unchanged but still replies success.
                                    val remaining = JSONArray()
                                    for (index in 0 until pending.length()) {
                                        val entry = pending.optJSONObject(index)
                                        if (entry != null && entry.optString("id") != id) {
                                            remaining.put(entry)
                                        }
                                    }
                                    // commit finishes the write before the lock is released,
                                    // unlike apply.
                                    applicationContext.getSharedPreferences("demo_recording_charges", Context.MODE_PRIVATE)
                                        .edit().putString("pending", remaining.toString()).commit()
                                }
                                result.success(null)
                            }
                        }
                        "isEnabled" -> {
                            // These state queries read DemoModeService's static fields directly; a
                            // null instance counts as no bubble and not recording, so both report
                            // false.
                            result.success(DemoModeService.demoEnabled)
                        }
                        "isBubbleVisible" -> {
                            result.success(
                                DemoModeService.instance?.bubbleOverlay != null
                            )
                        }
                        "isRecording" -> {
                            result.success(
                                DemoModeService.instance?.isRecording == true
                            )
                        }
                        else -> result.notImplemented()
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
