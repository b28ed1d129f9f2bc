/*
 * Robolectric tests for CompositeHandler, whose constructor overload decides what it wraps and
 * which of its methods apply. The cases are RTSP header building, a byte-buffer reader, billing
 * result relay, a TOTP task continuation, overlay event posting, layout bounds, providers for
 * preferences and an event database, holders for a Handler or a map snapshot, and plain
 * forwarders. Each test builds a handler over one target, drives the matching method and checks
 * what reached the target. The ads flag registry is global, so the test that sets a flag clears it
 * in a finally block.
 */
package app.runner

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import auth.TotpEnrollmentSecret
import collect.CompactMap
import collect.FrozenListBuilder
import com.android.billingclient.api.ProxyBillingActivityV2
import com.bumptech.glide.c_2
import com.google.android.gms.internal.ads.Kz
import com.google.android.gms.internal.ads.cf
import com.google.android.gms.internal.ads.e4_2
import com.google.android.gms.internal.ads.e9
import com.google.android.gms.internal.firebase_auth_api.D0_2
import com.google.android.gms.internal.firebase_auth_api.x0_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import display.SurfaceConfig
import futures.Completer
import gl.EglCore
import headers.ServiceManager
import imaging.EndOfDataException
import io.flutter.plugin.common.EventChannel
import layout.InsetLayoutParams
import layout.ItemLayoutManager
import media.PropertyBag
import notify.UpdateSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import overlay.OverlayPlugin
import persistence.EventDatabaseHelper
import prefs.SharedPreferenceAccessor
import providers.ValueProvider
import render.RenderContext
import result.ActivityOutcome
import shared.RenderInputs
import gms.AdsFlagRegistry
import java.nio.ByteBuffer
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class CompositeHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads a header back out: the target is a ServiceManager whose headerMap is a CompactMap of
     * FrozenListBuilder values. A name that was never added gives null, not an empty list.
     */
    private fun CompositeHandler.header(name: String): List<Any?>? =
        (((target as ServiceManager).headerMap as CompactMap).get(name) as FrozenListBuilder?)?.build()

    @Test
    fun buildsRtspHeadersSkippingLinesWithoutColon() {
        val headers = CompositeHandler(3, " ExoPlayer ", null)
        headers.addHeaders(listOf("accept: a:b", "NoColon", "X-Custom:\tv", "cseq: 4"))
        // Lowercase names such as "cseq" and "accept" land under their canonical names. A repeated
        // name appends, so CSeq holds "3" then "4", and only the first colon splits, so "a:b"
        // stays whole. The value loses its tab, and a line without a colon adds nothing. Session
        // is absent while the session id is null.
        assertEquals(
            listOf(listOf("ExoPlayer"), listOf("3", "4"), listOf("a:b"), listOf("v"), null, null),
            listOf("User-Agent", "CSeq", "Accept", "X-Custom", "Session", "NoColon").map { headers.header(it) },
        )
        // A non-null session id becomes a Session header.
        assertEquals(listOf("s1"), CompositeHandler(1, "ua", "s1").header("Session"))
    }

    @Test
    fun readsByteBufferUntilEndOfData() {
        val reader = CompositeHandler(ByteBuffer.wrap(byteArrayOf(1, 2, -1, 7, 8, 9, 10)))
        // Big-endian: bytes 1 and 2 give 1*256+2 = 258. The next byte, -1, reads as unsigned 255.
        assertEquals(258, reader.getUInt16())
        assertEquals(255.toShort(), reader.getUInt8())
        val out = ByteArray(8)
        // Bytes 7 and 8 are copied, skip passes over 9, and only 10 is left.
        assertEquals(2, reader.read(out, 2))
        assertEquals(1L, reader.skip(1))
        // One byte is left: it is consumed before the second read runs out.
        assertThrows(EndOfDataException::class.java) { reader.getUInt16() }
        // With nothing left, read reports -1 instead of throwing, while the typed getters throw.
        assertEquals(-1, reader.read(out, 4))
        assertThrows(EndOfDataException::class.java) { reader.getUInt8() }
    }

    @Test
    fun billingResultRelaysResponseCodeAndFinishes() {
        val received = ArrayList<Pair<Int, Bundle?>>()
        val activity = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
        activity.f = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                received.add(resultCode to resultData)
            }
        }
        val handler = CompositeHandler(activity, 0)
        // A result code of 0 with no intent is relayed as response code 6 with reason 134. A
        // result of -1 relays the intent's RESPONSE_CODE, 3, without that reason key, and in both
        // cases the activity ends up finishing.
        handler.onResult(ActivityOutcome(0, null))
        handler.onResult(ActivityOutcome(-1, android.content.Intent().putExtra("RESPONSE_CODE", 3)))
        assertEquals(6, received[0].first)
        assertEquals(134, received[0].second!!.getInt("INTERNAL_LOG_ERROR_REASON"))
        assertEquals(3, received[1].first)
        assertFalse(received[1].second!!.containsKey("INTERNAL_LOG_ERROR_REASON"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun totpContinuationMapsResponseAndPassesFailures() {
        val auth = FirebaseAuth()
        val handler = CompositeHandler(auth, 0)
        @Suppress("UNCHECKED_CAST")
        fun then(task: Task<*>) = handler.then(task as Task<Any?>) as Task<*>
        // The expected values show how the handler maps each argument: "KEY" to the key, 6 to the
        // code length, "SHA1" to the algorithm, 30 to the interval, 99 to the deadline and
        // "session" to the session info.
        val secret = then(Tasks.forResult(D0_2("session", "KEY", 6, "SHA1", 30, 99L))).result as TotpEnrollmentSecret
        assertEquals(listOf("KEY", "SHA1", 6, 30, 99L, "session"), listOf(secret.sharedSecretKey, secret.hashAlgorithm,
            secret.codeLength, secret.codeIntervalSeconds, secret.enrollmentCompletionDeadline, secret.sessionInfo))
        assertSame(auth, secret.auth)
        val failure = IllegalStateException("quota")
        // A failed task's exception is passed through as the same instance, not wrapped.
        assertSame(failure, then(Tasks.forException<Any?>(failure)).exception)
        val notTotp = assertThrows(IllegalArgumentException::class.java) { then(Tasks.forResult(x0_2())) }
        assertTrue(notTotp.message!!.endsWith("but was " + x0_2::class.java.name + "."))
        // An empty shared key is rejected with the same exception type as a result of the wrong
        // type.
        assertThrows(IllegalArgumentException::class.java) { then(Tasks.forResult(D0_2("s", "", 6, "SHA1", 30, 0))) }
    }

    @Test
    fun overlayEventsPostByCode() {
        val events = ArrayList<Any?>()
        val plugin = OverlayPlugin(app).apply { bound = true; this.events = EventChannel.EventSink { events.add(it) } }
        val handler = CompositeHandler(plugin, 0)
        handler.onOverlayEvent(Kz(8152, "app-1"))
        handler.onOverlayEvent(Kz(8161, ""))
        handler.onOverlayEvent(Kz(1234, "app-2"))
        // Code 8152 posts the opened event with empty params, 8161 posts a failure carrying its
        // code as text, and 1234 posts nothing.
        assertEquals(listOf(
            mapOf("event" to "onLMDOverlayOpened", "params" to emptyMap<Any, Any>()),
            mapOf("event" to "onLMDOverlayFailedToOpen", "params" to mapOf("error" to "8161")),
        ), events)
        // An unknown code posts nothing but still takes the app id while the flag is off.
        assertEquals("app-2", plugin.appId)
        // While this flag is set, the 8155 event leaves the app id as it was. The finally clears
        // the registry's flags so later tests start without them.
        AdsFlagRegistry.instance.flags.set(e9.Jc, true)
        try {
            handler.onOverlayEvent(Kz(8155, "app-3"))
        } finally {
            AdsFlagRegistry.instance.flags.clear()
        }
        assertEquals("app-2", plugin.appId)
        handler.onOverlayEvent(Kz(8157, null))
        assertNull(plugin.appId)
        assertFalse(plugin.bound)
        // Code 8157 clears the app id and unbinds the plugin. The total of 3 includes one event
        // from the last two calls.
        assertEquals(3, events.size)
    }

    @Test
    fun boundsCallbackMeasuresWithInsetsAndMargins() {
        val parent = object : ViewGroup(app) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }.apply { setPadding(0, 5, 0, 7) }
        val child = View(app)
        parent.addView(child, InsetLayoutParams(10, 10).apply { topMargin = 4; bottomMargin = 2; insets.set(0, 8, 0, 3) })
        parent.layout(0, 0, 50, 200)
        child.layout(0, 100, 10, 120)
        val bounds = CompositeHandler(ItemLayoutManager(parent), 0)
        assertSame(child, bounds.getChildAt(0))
        // On the vertical axis, the parent start is the top padding, 5, and the end is 200 - 7 =
        // 193. The child's start is 100 - 8 inset - 4 margin = 88, and its end is 120 + 3 inset +
        // 2 margin = 125.
        assertEquals(listOf(5, 193, 88, 125),
            listOf(bounds.getParentStart(), bounds.getParentEnd(), bounds.getChildStart(child), bounds.getChildEnd(child)))
    }

    @Test
    fun providersBuildDatabaseHelperAndPreferences() {
        val prefs = CompositeHandler(app).get() as SharedPreferenceAccessor
        prefs.put("k", "v")
        // Two handlers over the same context give accessors that share storage, so a value put
        // through one is read through the other.
        assertEquals("v", (CompositeHandler(app).get() as SharedPreferenceAccessor).get("k"))
        // With kind 4 and a provider for the context, get() builds the event database helper, and
        // it opens at its schema version.
        val helper = CompositeHandler(object : ValueProvider { override fun get() = app }, 4).get() as EventDatabaseHelper
        assertEquals("com.google.android.datatransport.events", helper.databaseName)
        assertEquals(EventDatabaseHelper.SCHEMA_VERSION, helper.readableDatabase.version)
    }

    @Test
    fun targetHoldersByKind() {
        // Before API 28 the async handler comes through the hidden constructor.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 27 and restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertTrue(ReflectionHelpers.getField<Boolean>(CompositeHandler(28).target as Handler, "mAsynchronous"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val bag = PropertyBag().apply { values["a"] = "1" }
        val snapshot = CompositeHandler(bag).target as Map<*, *>
        bag.values["b"] = "2"
        // The snapshot is taken when the handler is built, so a later put into the bag does not
        // show in it.
        assertEquals(mapOf("a" to "1"), snapshot)
    }

    @Test
    fun forwardersReachTheirTargets() {
        val inputs = RenderInputs(SurfaceConfig(4, 3), EglCore())
        // Each forwarder is given its target and a kind number, and the check confirms the call
        // arrived; here create() builds a context around the inputs' own EGL core.
        assertSame(inputs.core, (CompositeHandler(inputs, 0).create() as RenderContext).core)
        val completer = Completer()
        CompositeHandler({ c: Completer -> c.set("done") }, 0).attachCompleter(completer)
        assertEquals("done", completer.future.get())
        val source = UpdateSource()
        CompositeHandler(source, 0).onUpdate()
        assertEquals(listOf("update"), source.channel.dispatched)
        assertEquals("name", CompositeHandler("name", 0).getName())
        // getInstance goes through the wrapped factory, and the digest it returns uses the
        // requested algorithm.
        assertEquals("SHA-256", (CompositeHandler(c_2("MessageDigest"), 0).getInstance("SHA-256") as MessageDigest).algorithm)
        val receiver = cf()
        val value = e4_2()
        CompositeHandler(receiver, 0).b(value)
        assertEquals(listOf(value), receiver.received)
    }
}
