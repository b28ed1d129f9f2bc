package app.runner

import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.D0_2
import androidx.fragment.app.r0_2
import callbacks.ScheduleCallback
import collect.FrozenList
import collect.FrozenListBuilder
import com.google.android.gms.internal.ads.eN
import com.google.android.gms.tasks.TaskCompletionSource
import com.lorvaren.jsd.MainActivity
import compat.NotificationManagerWrapper
import delivery.DeliveryBackend
import engine.PlayerImpl
import firebase.AppInstance
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import media.ReleaseListener
import persistence.EventStore
import player.TimelinePeriod
import rtsp.LoadCallback
import rtsp.MessageSender
import rtsp.SessionTrack
import rtsp.TrackLoadable
import runtime.TransportContext
import runtime.TransportEvent
import scheduling.EventScheduler
import scheduling.SchedulerTask
import shared.AnalyticsCollector
import shared.ListenerTask
import source.PeriodId
import tracking.PeriodQueueTracker
import java.util.concurrent.CancellationException

/**
 * Runs one of several tasks chosen by kind, with the three untyped slots cast to whatever that
 * kind needs. A slot of the wrong type fails with ClassCastException when the task runs. The
 * secondary constructor always builds kind 1.
 */
class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    /** Told the outcome of kind 1: null once the event is stored, else the error. */
    private var scheduleCallback: ScheduleCallback? = null

    constructor(callback: EventScheduler, applicable: TransportContext, scheduleCallback: ScheduleCallback, context: TransportEvent) : this(
        callback,
        applicable,
        context,
        1
    ) {
        this.scheduleCallback = scheduleCallback
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind outside 0..11, negative ones included, falls through to the last branch.
        when (kind) {
            0 -> {
                val audioTrack = first as AudioTrack
                val releasingProducerId = second as Handler
                val onStreamEnd = third as ReleaseListener
                // Release sits in try so that the listener post and the count decrement still
                // happen if flush or release throws.
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The callback is skipped once the handler's thread has ended, since no looper
                    // would run it.
                    if (releasingProducerId.looper.thread.isAlive) {
                        releasingProducerId.post(ListenerTask(onStreamEnd, 1))
                    }
                    // The shared release executor is shut down once the last pending release finishes.
                    synchronized(AudioTrackReleaseState.releaseLock) {
                        // The decrement and the zero test share one lock, so exactly one releaser
                        // sees zero. Clearing the field after shutdown stops later readers from
                        // getting a shut-down executor through it.
                        if (--AudioTrackReleaseState.pendingReleaseCount == 0) {
                            AudioTrackReleaseState.releaseExecutor.shutdown()
                            AudioTrackReleaseState.releaseExecutor = null
                        }
                    }
                }
                return
            }
            1 -> {
                val callback = first as EventScheduler
                val path = second as TransportContext
                val uploadFile = path.backendName
                val file = third as TransportEvent
                val logger = EventScheduler.logger
                try {
                    // The backend is looked up by the context's backend name. An unregistered name
                    // logs a warning, schedules nothing and hands the error to the callback.
                    val backend = callback.backendRegistry.get(uploadFile)
                    if (backend == null) {
                        val message = "Transport backend '$uploadFile' is not registered"
                        logger.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // Only the decorated event is handed on to the store.
                        val decorated = (backend as DeliveryBackend).decorate(file)
                        val guard = callback.guard
                        val task = SchedulerTask(callback, path, decorated, 0)
                        (guard as EventStore).runCriticalSection(task)
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Every scheduling failure ends here, is logged and is handed to the callback.
                    // This kind never throws out of run.
                    logger.warning("Error scheduling event " + e.message)
                    scheduleCallback?.onSchedule(e)
                }
                return
            }
            2 -> {
                val pager = first as LoadCallback
                val outputDir = second as String
                val data = third as TrackLoadable
                val sessionTrack = pager.holder.track as SessionTrack
                val session = sessionTrack.session
                // The transport is recorded before any track info, whether or not info is present.
                sessionTrack.transport = outputDir
                val trackInfo = data.getTrackInfo()
                // A track without info is not registered under its id, and trackRegistered stays
                // as it was.
                if (trackInfo != null) {
                    val owner = session.trackOwner
                    val trackId = data.getTrackId()
                    owner.registry.tracksById.put(trackId, trackInfo)
                    session.trackRegistered = true
                }
                // Refresh runs in both cases.
                session.refresh()
                return
            }
            3 -> {
                val any = first as MessageSender
                val data = second as ByteArray
                try {
                    any.output.write(data)
                } catch (e: Exception) {
                    // A failed write is handed to the sender's listener, so the session learns of it.
                    any.listener.onSendingFailed(data, e)
                }
                return
            }
            4 -> {
                val task = first as ViewGroup
                val taskNodeName = second as View
                val onEnd = third as androidx.fragment.app.e_2
                // The child leaves the parent's view transition before the completion callback is
                // told.
                task.endViewTransition(taskNodeName)
                onEnd.c.a.c(onEnd)
                return
            }
            5 -> {
                val animator = first as D0_2
                val animation = second as D0_2
                val finalize = third as androidx.fragment.app.n_2
                val inFragment = animator.c
                val outFragment = animation.c
                val isPop = finalize.o
                val transitionImpl = r0_2.a
                // On a pop the callback comes from the outgoing fragment. Otherwise it comes from
                // the incoming one.
                val sharedElementCallback = if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
                // The callback hears that the incoming shared elements have reached their end state.
                if (sharedElementCallback != null) {
                    val names = ArrayList(finalize.lastInViews.keys)
                    val views = ArrayList(finalize.lastInViews.values)
                    sharedElementCallback.onSharedElementEnd(names, views, null)
                }
                return
            }
            6 -> {
                val outputFile = first as MainActivity
                val token = second as String
                val cancel = third as MethodChannel.Result
                // Export state is cleared before anyone hears the result.
                val applicationContext = outputFile.applicationContext
                val notifications = NotificationManagerWrapper(applicationContext)
                notifications.manager.cancel(null, outputFile.progressNotificationId)
                outputFile.exportJob = null
                outputFile.exportRequest = null
                val eventSink: EventChannel.EventSink? = outputFile.eventSink
                // The event sink is optional. The method result always receives the uri.
                if (eventSink != null) {
                    eventSink.success(mapOf("type" to "done", "uri" to token))
                }
                cancel.success(token)
                return
            }
            7 -> {
                val type = first as MainActivity
                val onDone = second as Throwable
                val onFailure = third as MethodChannel.Result
                val applicationContext = type.applicationContext
                val notifications = NotificationManagerWrapper(applicationContext)
                notifications.manager.cancel(null, type.progressNotificationId)
                type.exportJob = null
                type.exportRequest = null
                // Cancellation is reported as "export_cancelled" with no details. Other failures
                // are reported as "export_failed" with the stack trace. A null message falls back
                // to a fixed text or to toString().
                if (onDone is CancellationException) {
                    val eventSink: EventChannel.EventSink? = type.eventSink
                    if (eventSink != null) {
                        eventSink.success(mapOf("type" to "cancelled"))
                    }
                    val message = onDone.message
                    onFailure.error("export_cancelled", message ?: "Export cancelled", null)
                } else {
                    val eventSink: EventChannel.EventSink? = type.eventSink
                    if (eventSink != null) {
                        val message = onDone.message
                        val details = message ?: onDone.toString()
                        eventSink.success(mapOf("type" to "error", "message" to details))
                    }
                    val message = onDone.message
                    onFailure.error("export_failed", message ?: onDone.toString(), Log.getStackTraceString(onDone))
                }
                return
            }
            8 -> {
                val dbSettings = first as AppInstance
                val task = second as TaskCompletionSource<Any?>
                val plugin = third as FlutterFirebaseCorePlugin
                // Kinds 8 to 11 only forward their three slots to the plugin's static helpers.
                FlutterFirebaseCorePlugin.f(dbSettings, task, plugin)
                return
            }
            9 -> {
                val plugin = first as FlutterFirebaseFunctionsPlugin
                val appName = second as Map<String, Any?>
                val task = third as TaskCompletionSource<Any?>
                FlutterFirebaseFunctionsPlugin.a(plugin, appName, task)
                return
            }
            10 -> {
                val impl = first as WebViewClientProxyApi.WebViewClientImpl
                val appName = second as WebView
                val errorResponse = third as WebResourceRequest
                WebViewClientProxyApi.WebViewClientImpl.e(impl, appName, errorResponse)
                return
            }
            11 -> {
                val impl = first as WebViewClientProxyApi.WebViewClientImpl
                val appName = second as WebView
                val request = third as ClientCertRequest
                WebViewClientProxyApi.WebViewClientImpl.s(impl, appName, request)
                return
            }
            else -> {
                val mediaPlayer = first as eN
                val mediaPlayer1 = second as FrozenListBuilder
                val player = third as PeriodId?
                // Replaces the period queue and refreshes it against the current timeline.
                val manifest = mediaPlayer.j as AnalyticsCollector
                val manifest1 = mediaPlayer1.build()
                val tracker = manifest.queueTracker
                val playerHandle = manifest.player
                tracker.queue = FrozenList.copyOf(manifest1)
                // With an empty list, the playing and reading ids keep their earlier values.
                if (!manifest1.isEmpty()) {
                    tracker.playingPeriodId = manifest1.get(0) as PeriodId?
                    tracker.readingPeriodId = player
                }
                // The current period is resolved only when none is set yet, from the new queue and
                // playing id.
                if ((tracker.currentPeriodId as PeriodId?) == null) {
                    val manifest2 = tracker.queue as FrozenList?
                    val manifest3 = tracker.playingPeriodId as PeriodId?
                    val totalShortInfoTime1 = tracker.period as TimelinePeriod?
                    tracker.currentPeriodId = PeriodQueueTracker.resolveCurrentPeriodId(playerHandle, manifest2, manifest3, totalShortInfoTime1)
                }
                // The timeline update comes last, so it sees the replaced queue and ids.
                tracker.updateTimeline((playerHandle as PlayerImpl).getCurrentTimeline())
                return
            }
        }
    }
}
