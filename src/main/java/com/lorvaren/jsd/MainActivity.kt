package com.lorvaren.jsd

import android.app.NotificationManager
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.channel.EventStreamHandler
import app.channel.NativeMethodHandler
import app.channel.NotificationHelper
import app.runner.DemoStopReceiver
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import mockup.export.MockupExporter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * The app's start: registers the method channels the Dart side calls and the export event channel,
 * and holds the state the channel handlers share.
 */
class MainActivity : FlutterActivity() {
    /** Channel replies and event-sink calls must happen on the main thread; workers post here. */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** Capability checks, exports and gallery saves run here so the main thread stays free. */
    val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Set while the Dart side listens on the export event channel. */
    @JvmField
    var eventSink: EventChannel.EventSink? = null

    /** The running export's exporter, written on a worker and flagged from the main thread. */
    @Volatile
    var exporter: MockupExporter? = null
    var exportJob: Any? = null
    var exportRequest: Any? = null

    /** The progress notification's id; the completed notification uses the next one. */
    val progressNotificationId = 7100
    val exportCompletedChannelId = "export_completed"
    private val exportProgressChannelId = "export_progress"
    private var demoStopReceiver: DemoStopReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val receiver = DemoStopReceiver(this)
        val filter = IntentFilter("com.lorvaren.jsd.demo.BUBBLE_STATE")
        // RECEIVER_NOT_EXPORTED exists from Android 13 on. The service's broadcast names this
        // package, so older versions can use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerStopReceiver(this, receiver, filter)
        } else {
            registerReceiver(receiver, filter)
        }
        demoStopReceiver = receiver
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, "com.lorvaren.jsd/toast").setMethodCallHandler(NativeMethodHandler(this, 0))
        MethodChannel(messenger, "com.lorvaren.jsd/capabilities").setMethodCallHandler(NativeMethodHandler(this, 1))
        MethodChannel(messenger, "com.lorvaren.jsd/export").setMethodCallHandler(NativeMethodHandler(this, 2))
        MethodChannel(messenger, "com.lorvaren.jsd/demo_mode").setMethodCallHandler(NativeMethodHandler(this, 3))
        EventChannel(messenger, "com.lorvaren.jsd/export_events").setStreamHandler(EventStreamHandler(this))
    }

    override fun onDestroy() {
        demoStopReceiver?.let { unregisterReceiver(it) }
        demoStopReceiver = null
        // Work already handed to the executor still finishes; nothing new is accepted.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Creates the export progress channel (silent) and the export saved channel (high importance).
     * Creating a channel that exists only updates it, so callers may call this before every post.
     */
    fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val progress = NotificationHelper.createExportProgressChannel(exportProgressChannelId)
        NotificationHelper.setExportProgressDescription(progress)
        NotificationHelper.disableChannelVibration(progress)
        NotificationHelper.clearChannelSound(progress)
        val saved = NotificationHelper.createExportSavedChannel(exportCompletedChannelId)
        NotificationHelper.setExportFinishedDescription(saved)
        NotificationHelper.setChannelShowBadge(saved)
        NotificationHelper.enableChannelVibration(saved)
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(listOf(progress, saved))
    }

    /**
     * Posts or updates the ongoing export notification. The progress is the exporter's fraction
     * (0..1), the value the progress events carry; it is shown as a percentage.
     */
    fun showProgressNotification(progress: Float) {
        createNotificationChannels()
        val percent = (progress * 100f).roundToInt().coerceIn(0, 100)
        val notification = NotificationCompat.Builder(applicationContext, exportProgressChannelId).apply {
            // The placeholder launcher icon, the same resource the completed notification uses.
            setSmallIcon(2131558400)
            setContentTitle("Exporting video")
            setContentText("$percent%")
            setOngoing(true)
            setProgress(100, percent, false)
        }.build()
        NotificationManagerCompat.from(applicationContext).notify(progressNotificationId, notification)
    }
}
