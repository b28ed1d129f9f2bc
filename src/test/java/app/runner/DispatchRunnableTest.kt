/*
 * Robolectric tests for DispatchRunnable, whose constructor overload picks the work run() does.
 * The cases are releasing an AudioTrack, scheduling a transport event, RTSP track setup and
 * message sending, fragment transition and shared-element ends, Firebase plugin task completion,
 * WebView client forwarding and analytics period-queue updates. Each test builds the runnable over
 * a target, runs it on the test thread and inspects what the target recorded. The AudioTrack test
 * writes the static AudioTrackReleaseState fields first, because run() reads and changes them.
 */
package app.runner

import android.app.SharedElementCallback
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.D0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.n_2
import callbacks.ScheduleCallback
import collect.FrozenListBuilder
import com.google.android.gms.internal.ads.eN
import com.google.android.gms.tasks.TaskCompletionSource
import delivery.DeliveryBackend
import engine.PlayerImpl
import firebase.AppInstance
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import media.ReleaseListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.EventStore
import player.Timeline
import rtsp.LoadCallback
import rtsp.MessageListener
import rtsp.MessageSender
import rtsp.Session
import rtsp.SessionTrack
import rtsp.TrackLoadable
import runtime.TransportContext
import runtime.TransportEvent
import scheduling.EventScheduler
import shared.AnalyticsCollector
import source.PeriodId
import tracking.PeriodQueueTracker
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun releasesAudioTrackThenNotifiesAndShutsDownLastExecutor() {
        val track = AudioTrack.Builder().build()
        var released = 0
        val listener = object : ReleaseListener { override fun onReleased() { released++ } }
        val executor = Executors.newSingleThreadExecutor()
        // Two releases are pending, so the first run only brings the count down to 1 and the
        // executor must stay alive. The second run reaches zero, shuts the executor down and
        // clears the field.
        AudioTrackReleaseState.pendingReleaseCount = 2
        AudioTrackReleaseState.releaseExecutor = executor
        val handler = Handler(Looper.getMainLooper())
        DispatchRunnable(track, handler, listener, 0).run()
        assertEquals(1, AudioTrackReleaseState.pendingReleaseCount)
        assertFalse(executor.isShutdown)
        DispatchRunnable(track, handler, listener, 0).run()
        // Idling the main looper lets anything posted through the handler run before released is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, released)
        assertTrue(executor.isShutdown)
        assertNull(AudioTrackReleaseState.releaseExecutor)
    }

    @Test
    fun schedulesOnlyThroughRegisteredBackends() {
        val store = EventStore()
        val backend = object : DeliveryBackend {
            // The backend adds a "decorated" entry, which shows that the persisted event went
            // through decorate first.
            override fun decorate(event: TransportEvent) = event.copy(metadata = event.metadata + ("decorated" to "yes"))
        }
        val scheduler = EventScheduler(mapOf("cct" to backend), store)
        val event = TransportEvent("payload", emptyMap())
        val outcomes = ArrayList<Exception?>()
        val told = ScheduleCallback { outcomes.add(it) }
        DispatchRunnable(scheduler, TransportContext("cct"), told, event).run()
        DispatchRunnable(scheduler, TransportContext("missing"), told, event).run()
        // A guard of the wrong type is logged and told, not thrown.
        DispatchRunnable(EventScheduler(mapOf("cct" to backend), "not a store"), TransportContext("cct"), told, event).run()
        // The outcomes come in order. Success reports null, an unregistered backend name reports
        // IllegalArgumentException, and a store of the wrong type reports ClassCastException. Only
        // the first event reaches the store.
        assertEquals(listOf(null, IllegalArgumentException::class.java, ClassCastException::class.java), outcomes.map { it?.javaClass })
        assertEquals(1, store.persisted.size)
        assertEquals("cct", store.persisted[0].first.backendName)
        assertEquals(mapOf("decorated" to "yes"), store.persisted[0].second.metadata)
    }

    @Test
    fun rtspTransportRegistersTracksWithInfoAndSendReportsFailures() {
        val session = Session()
        val track = SessionTrack(session)
        // With the unicast transport and a null track name, nothing is registered.
        DispatchRunnable(LoadCallback(LoadCallback.Holder(track)), "RTP/AVP;unicast", TrackLoadable(null, 3), 2).run()
        assertFalse(session.trackRegistered)
        DispatchRunnable(LoadCallback(LoadCallback.Holder(track)), "RTP/AVP/TCP", TrackLoadable("video", 5), 2).run()
        // With the TCP transport, the track takes that transport string and id 5 is mapped to
        // "video".
        assertEquals("RTP/AVP/TCP", track.transport)
        assertEquals(mapOf(5 to "video"), session.trackOwner.registry.tracksById)
        assertTrue(session.trackRegistered)
        assertEquals(2, session.refreshCount)
        val failed = ArrayList<String>()
        val listener = MessageListener { data, _ -> failed.add(String(data)) }
        val out = ByteArrayOutputStream()
        // A successful send writes the bytes exactly as given.
        DispatchRunnable(MessageSender(out, listener), "OPTIONS".toByteArray(), null, 3).run()
        assertEquals("OPTIONS", out.toString())
        val broken = object : OutputStream() { override fun write(b: Int) = throw IOException("closed") }
        // A stream whose write throws does not propagate the IOException; the message is handed to
        // the listener instead.
        DispatchRunnable(MessageSender(broken, listener), "PLAY".toByteArray(), null, 3).run()
        assertEquals(listOf("PLAY"), failed)
    }

    @Test
    fun fragmentTransitionEndCompletesEffect() {
        val container = FrameLayout(app)
        val child = View(app)
        container.addView(child)
        // startViewTransition makes removeView keep the child among the container's disappearing
        // children until the transition is ended. Running the runnable then completes the effect
        // on its operation.
        container.startViewTransition(child)
        container.removeView(child)
        val operation = e_2.Operation()
        val effect = e_2(e_2.AnimationInfo(operation))
        DispatchRunnable(container, child, effect, 4).run()
        assertEquals(listOf(effect), operation.completedEffects)
    }

    @Test
    fun sharedElementEndReachesThePoppedOrEnteringFragmentsCallback() {
        val ends = ArrayList<String>()
        fun operation(name: String) = D0_2(D0_2.TransitionFragment(object : SharedElementCallback() {
            override fun onSharedElementEnd(names: List<String>, elements: List<View>, snapshots: List<View>?) {
                ends.add("$name $names ${elements.size}")
            }
        }))
        val views = mapOf("hero" to View(app))
        DispatchRunnable(operation("in"), operation("out"), n_2(false, views), 5).run()
        DispatchRunnable(operation("in"), operation("out"), n_2(true, views), 5).run()
        // With n_2's flag false, the entering ("in") callback gets the end; with it true, the
        // popped ("out") callback gets it. Either way the callback receives the map's names and
        // its one view.
        assertEquals(listOf("in [hero] 1", "out [hero] 1"), ends)
    }

    @Test
    fun firebasePluginForwardsCompleteTasks() {
        val core = TaskCompletionSource<Any?>()
        DispatchRunnable(AppInstance("[DEFAULT]", mapOf("projectId" to "p")), core, FlutterFirebaseCorePlugin(), 8).run()
        // The core plugin completes the task with the app's name and its options as a map.
        assertEquals(mapOf("name" to "[DEFAULT]", "options" to mapOf("projectId" to "p")), core.task.result)
        val functions = FlutterFirebaseFunctionsPlugin().apply { this.functions["double"] = { (it as Int) * 2 } }
        val called = TaskCompletionSource<Any?>()
        DispatchRunnable(functions, mapOf("functionName" to "double", "parameters" to 21), called, 9).run()
        // The functions plugin looks up the function by functionName and completes with its result
        // on the parameters, so 21 doubled gives 42.
        assertEquals(42, called.task.result)
    }

    @Test
    fun webViewClientForwardsUrlLoadingAndCertRequests() {
        val api = WebViewClientProxyApi()
        val impl = WebViewClientProxyApi.WebViewClientImpl(api)
        val view = WebView(app)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://host.test/page")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes(): Array<String>? = null
            override fun getPrincipals(): Array<Principal>? = null
            override fun getHost() = "host.test"
            override fun getPort() = 443
            override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        DispatchRunnable(impl, view, request, 10).run()
        DispatchRunnable(impl, view, cert, 11).run()
        // The request is forwarded as requestLoading with its URL, and the certificate request as
        // onReceivedClientCertRequest with its host. Each message carries the client and the view,
        // and they are kept in call order.
        assertEquals(listOf(
            listOf("requestLoading", impl, view, "https://host.test/page"),
            listOf("onReceivedClientCertRequest", impl, view, "host.test"),
        ), api.messagesToDart)
    }

    @Test
    fun periodQueueUpdateResolvesCurrentPeriodOnce() {
        val tracker = PeriodQueueTracker()
        val player = PlayerImpl(Timeline(listOf("x", "b")), 1)
        val collector = eN(AnalyticsCollector(tracker, player))
        val queue = FrozenListBuilder(2).apply { add(PeriodId("a")); add(PeriodId("b")) }
        DispatchRunnable(collector, queue, PeriodId("b"), 12).run()
        assertEquals(listOf(PeriodId("a"), PeriodId("b")), tracker.queue)
        assertEquals(PeriodId("a"), tracker.playingPeriodId)
        assertEquals(PeriodId("b"), tracker.readingPeriodId)
        // The first queue entry becomes the playing period and the passed id the reading period.
        // The current id comes out as "b", not the playing "a".
        assertEquals(PeriodId("b"), tracker.currentPeriodId)
        assertEquals(player.getCurrentTimeline(), tracker.timeline)
        // An empty queue (no reading period) keeps the earlier ids, and a set current id is not resolved again.
        DispatchRunnable(collector, FrozenListBuilder(0), null, -1).run()
        assertEquals(emptyList<Any>(), tracker.queue)
        assertEquals(PeriodId("a"), tracker.playingPeriodId)
        assertEquals(PeriodId("b"), tracker.readingPeriodId)
        assertEquals(PeriodId("b"), tracker.currentPeriodId)
    }
}
