/*
 * Runs one of several unrelated jobs, chosen by `kind`, using three untyped slots whose types
 * depend on that kind. `run` casts the slots for its branch, does one job and returns. The jobs
 * are releasing an audio track, scheduling a transport event, recording an RTSP track load,
 * sending bytes, ending a fragment view transition, notifying a shared-element callback, reporting
 * an export result over Flutter channels, forwarding Firebase and WebView calls, and refreshing a
 * playback period queue. Slots that do not match the kind fail with `ClassCastException` when the
 * job runs.
 */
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
import androidx.core.app.NotificationManagerCompat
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

class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    /** Told the outcome of kind 1: null once the event is stored, else the error. */
    private var scheduleCallback: ScheduleCallback? = null

    /**
     * Only this constructor sets the callback; kind-1 jobs built with the primary constructor
     * report nothing, because every report goes through a safe call.
     */
    constructor(scheduler: EventScheduler, transportContext: TransportContext, scheduleCallback: ScheduleCallback, event: TransportEvent) : this(
        scheduler,
        transportContext,
        event,
        1
    ) {
        this.scheduleCallback = scheduleCallback
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val audioTrack = first as AudioTrack
                val handler = second as Handler
                val listener = third as ReleaseListener
                // The listener post and the counter decrement sit in `finally`, so they happen
                // even if flush or release throws.
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The listener is posted only while the handler's looper thread is still
                    // running.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ListenerTask(listener, 1))
                    }
                    // The shared release executor is shut down once the last pending release finishes.
                    synchronized(AudioTrackReleaseState.releaseLock) {
                        // The decrement happens under the lock, so exactly one release brings the
                        // count to zero. That release shuts the executor down and clears the
                        // shared reference.
                        if (--AudioTrackReleaseState.pendingReleaseCount == 0) {
                            AudioTrackReleaseState.releaseExecutor.shutdown()
                            AudioTrackReleaseState.releaseExecutor = null
                        }
                    }
                }
                return
            }
            1 -> {
                val scheduler = first as EventScheduler
                val transportContext = second as TransportContext
                val backendName = transportContext.backendName
                val event = third as TransportEvent
                val logger = EventScheduler.logger
                try {
                    // The backend is looked up by the context's backend name. An unregistered name
                    // logs a warning, schedules nothing and hands the error to the callback.
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The backend decorates the event before it is stored, so the saved event
                        // already carries the backend's changes.
                        val decorated = backend.decorate(event)
                        val guard = scheduler.guard
                        val task = SchedulerTask(scheduler, transportContext, decorated, 0)
                        (guard as EventStore).runCriticalSection(task)
                        // Success is reported only after the critical section returns. An
                        // exception thrown inside it goes to the catch block, so the callback
                        // hears exactly one outcome per run.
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
                val loadCallback = first as LoadCallback
                val transport = second as String
                val loadable = third as TrackLoadable
                // Records the chosen transport on the session track. Track info, when present, is
                // registered under the loadable's id and marks the session. The session is
                // refreshed whether or not any info was found.
                val sessionTrack = loadCallback.holder.track as SessionTrack
                val session = sessionTrack.session
                sessionTrack.transport = transport
                val trackInfo = loadable.getTrackInfo()
                if (trackInfo != null) {
                    val owner = session.trackOwner
                    val trackId = loadable.getTrackId()
                    owner.registry.tracksById.put(trackId, trackInfo)
                    session.trackRegistered = true
                }
                session.refresh()
                return
            }
            3 -> {
                val sender = first as MessageSender
                val data = second as ByteArray
                try {
                    sender.output.write(data)
                } catch (e: Exception) {
                    // A failed write is handed to the sender's listener, so the session learns of it.
                    sender.listener.onSendingFailed(data, e)
                }
                return
            }
            4 -> {
                val container = first as ViewGroup
                val child = second as View
                val effect = third as androidx.fragment.app.e_2
                // Ending the transition lets the container drop the child it was still drawing,
                // before the effect is passed on.
                container.endViewTransition(child)
                effect.c.a.c(effect)
                return
            }
            5 -> {
                val inOperation = first as D0_2
                val outOperation = second as D0_2
                val transitionState = third as androidx.fragment.app.n_2
                val inFragment = inOperation.c
                val outFragment = outOperation.c
                val isPop = transitionState.o
                val transitionImpl = r0_2.a
                // On a pop, the outgoing fragment's enter callback is used; otherwise the incoming
                // fragment's.
                val sharedElementCallback = if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
                // The callback hears that the incoming shared elements have reached their end state.
                if (sharedElementCallback != null) {
                    // Both lists are copied from the last in-views map, and the snapshots are what
                    // the callback receives.
                    val names = ArrayList(transitionState.lastInViews.keys)
                    val views = ArrayList(transitionState.lastInViews.values)
                    sharedElementCallback.onSharedElementEnd(names, views, null)
                }
                return
            }
            6 -> {
                // Export success: the progress notification is cancelled and the job and request
                // are cleared first. A "done" event with the Uri goes to the sink if one is
                // attached, and the method call always gets the Uri.
                val activity = first as MainActivity
                val uri = second as String
                val result = third as MethodChannel.Result
                val applicationContext = activity.applicationContext
                val notifications = NotificationManagerCompat.from(applicationContext)
                // The cancel passes a null tag, so it matches the notification by id alone.
                notifications.cancel(null, activity.progressNotificationId)
                activity.exportJob = null
                activity.exportRequest = null
                val eventSink: EventChannel.EventSink? = activity.eventSink
                if (eventSink != null) {
                    eventSink.success(mapOf("type" to "done", "uri" to uri))
                }
                result.success(uri)
                return
            }
            7 -> {
                val activity = first as MainActivity
                val throwable = second as Throwable
                val result = third as MethodChannel.Result
                val applicationContext = activity.applicationContext
                val notifications = NotificationManagerCompat.from(applicationContext)
                notifications.cancel(null, activity.progressNotificationId)
                activity.exportJob = null
                activity.exportRequest = null
                // A cancellation sends a "cancelled" event and the "export_cancelled" error, using
                // a default message when the throwable has none. Any other throwable sends an
                // "error" event and "export_failed", falling back to `toString()` for the message
                // and attaching the stack trace as details.
                if (throwable is CancellationException) {
                    val eventSink: EventChannel.EventSink? = activity.eventSink
                    if (eventSink != null) {
                        eventSink.success(mapOf("type" to "cancelled"))
                    }
                    val message = throwable.message
                    result.error("export_cancelled", message ?: "Export cancelled", null)
                } else {
                    val eventSink: EventChannel.EventSink? = activity.eventSink
                    if (eventSink != null) {
                        val message = throwable.message
                        val details = message ?: throwable.toString()
                        eventSink.success(mapOf("type" to "error", "message" to details))
                    }
                    val message = throwable.message
                    result.error("export_failed", message ?: throwable.toString(), Log.getStackTraceString(throwable))
                }
                return
            }
            8 -> {
                val app = first as AppInstance
                val task = second as TaskCompletionSource<Any?>
                val plugin = third as FlutterFirebaseCorePlugin
                // Hands the app, the completion source and the plugin to the plugin's static
                // helper.
                FlutterFirebaseCorePlugin.f(app, task, plugin)
                return
            }
            9 -> {
                val plugin = first as FlutterFirebaseFunctionsPlugin
                val args = second as Map<String, Any?>
                val task = third as TaskCompletionSource<Any?>
                // Hands the plugin, the call arguments and the completion source to the plugin's
                // static helper.
                FlutterFirebaseFunctionsPlugin.a(plugin, args, task)
                return
            }
            10 -> {
                val impl = first as WebViewClientProxyApi.WebViewClientImpl
                val webView = second as WebView
                val request = third as WebResourceRequest
                // Forwards the WebView and the resource request to the client implementation's
                // static helper `e`.
                WebViewClientProxyApi.WebViewClientImpl.e(impl, webView, request)
                return
            }
            11 -> {
                val impl = first as WebViewClientProxyApi.WebViewClientImpl
                val webView = second as WebView
                val request = third as ClientCertRequest
                // Forwards the WebView and the client-certificate request to the client
                // implementation's static helper `s`.
                WebViewClientProxyApi.WebViewClientImpl.s(impl, webView, request)
                return
            }
            else -> {
                // Reached for every kind not listed above.
                val periodQueue = first as eN
                val queueBuilder = second as FrozenListBuilder
                val readingPeriodId = third as PeriodId?
                // Replaces the period queue and refreshes it against the current timeline.
                val collector = periodQueue.j as AnalyticsCollector
                val queue = queueBuilder.build()
                val tracker = collector.queueTracker
                val playerHandle = collector.player
                // The tracker gets a copy of the built queue. A non-empty queue sets the playing
                // id to its first entry and the reading id to the one passed in. An empty queue
                // leaves both ids as they were.
                tracker.queue = FrozenList.copyOf(queue)
                if (!queue.isEmpty()) {
                    tracker.playingPeriodId = queue.get(0) as PeriodId?
                    tracker.readingPeriodId = readingPeriodId
                }
                // A current period id is resolved from the player, the queue, the playing id and
                // the period only when none is set, so an existing one is kept.
                if ((tracker.currentPeriodId as PeriodId?) == null) {
                    val currentQueue = tracker.queue as FrozenList?
                    val playingPeriodId = tracker.playingPeriodId as PeriodId?
                    val period = tracker.period as TimelinePeriod?
                    tracker.currentPeriodId = PeriodQueueTracker.resolveCurrentPeriodId(playerHandle, currentQueue, playingPeriodId, period)
                }
                // The timeline refresh runs last, after the queue and period ids have been
                // updated.
                tracker.updateTimeline((playerHandle as PlayerImpl).getCurrentTimeline())
                return
            }
        }
    }
}
