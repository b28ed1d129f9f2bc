/*
 * Routes many unrelated callbacks through one object. The stored `target` is whatever that role
 * needs, and `switchField` picks a branch where one method serves several roles (`get`, `build`).
 * Each method casts `target` to the type it expects, so only the methods that fit how the instance
 * was built work; any other throws `ClassCastException`. The secondary constructors build that
 * target. A bare kind goes through `createHandlerTarget`. The header constructor uses kind 7 and
 * then fills headers. The byte-buffer constructor sets big-endian order, which the unsigned
 * readers rely on.
 */
package app.runner

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import auth.TotpEnrollmentSecret
import checks.ArgumentChecks
import collect.Checks
import collect.CollectionBuilder
import collect.CompactMap
import collect.FrozenList
import collect.FrozenListBuilder
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.internal.ads.Kz
import com.google.android.gms.internal.ads.cf
import com.google.android.gms.internal.ads.d4_2
import com.google.android.gms.internal.ads.e4_2
import com.google.android.gms.internal.ads.e9
import com.google.android.gms.internal.firebase_auth_api.D0_2
import com.google.android.gms.internal.firebase_auth_api.x0_2
import com.google.android.gms.internal.play_billing.t_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import androidx.core.os.HandlerCompat
import crypto.AlgorithmProvider
import display.SurfaceConfig
import events.Event
import factory.ComponentFactory
import futures.Completer
import futures.Resolver
import gl.EglCore
import headers.ServiceManager
import imaging.ByteReader
import imaging.EndOfDataException
import inject.InstanceProvider
import inject.LazyValue
import layout.BoundsCallback
import layout.InsetLayoutParams
import layout.ItemLayoutManager
import listeners.EventListener
import loader.AssetFetcherFactory
import loader.LoaderFactory
import loader.LoaderRegistry
import loader.MultiSourceLoader
import loader.ResourceLoader
import loader.UriFetcherFactory
import loader.UriResourceLoader
import media.PropertyBag
import notify.UpdateSource
import overlay.OverlayPlugin
import permissions.PermissionCallback
import persistence.EventDatabaseHelper
import prefs.SharedPreferenceAccessor
import prefs.SharedPreferenceStore
import providers.ValueProvider
import registry.NamedComponent
import render.RenderContext
import result.ActivityOutcome
import result.ResultCallback
import rtsp.HeaderNames
import shared.RenderInputs
import tracking.FlagRegistry
import updates.UpdateListener
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class CompositeHandler(
    val target: Any?,
    var switchField: Int,
) : Continuation<Any?, Any?>, ResultCallback, NamedComponent, AlgorithmProvider, LoaderFactory, AssetFetcherFactory,
    UriFetcherFactory, InstanceProvider, BoundsCallback, ByteReader, d4_2, EventListener, PermissionCallback, Resolver,
    UpdateListener, ComponentFactory {

    /**
     * The target comes from `createHandlerTarget`: for example kind 17 gives an empty
     * `CopyOnWriteArrayList`, and any kind it does not list gives a `SparseArray`.
     */
    constructor(kind: Int) : this(createHandlerTarget(kind), kind)

    /**
     * Kind 7 makes the target a `ServiceManager`, which `addHeader` needs. Headers go in the order
     * User-Agent, CSeq, Session, and Session is left out when null.
     */
    constructor(cSeq: Int, userAgent: String, session: String?) : this(7) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", cSeq.toString())
        if (session != null) {
            addHeader("Session", session)
        }
    }

    /**
     * The values are copied into a new `HashMap` before being wrapped, so later changes to
     * `root.values` do not show through, and the wrapper rejects writes.
     */
    constructor(root: PropertyBag) : this(
        Collections.unmodifiableMap(HashMap(root.values)),
        22
    )

    constructor(context: Context) : this(ContextResource(context, 1), 8)

    /**
     * Big-endian order makes `getUInt16` read the high byte first: for example, bytes 0x01 0x02
     * give 258.
     */
    constructor(buffer: ByteBuffer) : this(buffer, 14) {
        buffer.order(ByteOrder.BIG_ENDIAN)
    }


    override fun onPermissionsNeeded(needPermissions: List<String>) {

    }

    /**
     * Forwards the argument unchanged to the target viewed as `cf`.
     */
    override fun b(p0: e4_2) {
        (target as cf).c(p0)
    }

    override fun onEvent(response: Event) {
    }

    /**
     * A result code other than -1 (`RESULT_OK`) adds error-reason extras to the bundle and creates
     * the bundle if the intent had none. The billing response code is read from the intent
     * whatever the result code. It goes to the activity's receiver `f` when one is set, and the
     * activity is finished on every path that does not throw.
     */
    override fun onResult(result: Any?) {
        val activity = target as ProxyBillingActivityV2
        result as ActivityOutcome
        val data = result.data
        val resultCode = result.resultCode
        var bundle = if (data == null) null else data.getExtras()
        if (resultCode != -1) {
            if (bundle == null) {
                bundle = Bundle()
            }
            t_2.h("ProxyBillingActivityV2","External offer flow finished with resultCode: $resultCode",)
            bundle.putInt("INTERNAL_LOG_ERROR_REASON", 134)
            bundle.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", "External offer flow finished with error resultCode: $resultCode",)
        }
        // This runs for both outcomes, so a cancelled flow still reports whatever response code
        // `t_2.e` derives from the intent, which may be null.
        val responseCode = t_2.e(data, "ProxyBillingActivityV2").a
        val isNull = activity.f
        if (isNull != null) {
            isNull.send(responseCode, bundle)
        } else {
            t_2.h("ProxyBillingActivityV2", "External offer flow result receiver is null")
        }
        if (responseCode != 0) {
            t_2.h("ProxyBillingActivityV2","External offer flow finished with billing responseCode: $responseCode", )
        }
        activity.finish()
    }

    /**
     * The child's top edge minus its top inset and top margin. For example, top 100, inset 8 and
     * margin 4 give 88.
     */
    override fun getChildStart(parent: View): Int {
        val layoutParams = parent.layoutParams as InsetLayoutParams
        return parent.getTop() - layoutParams.insets.top - layoutParams.topMargin
    }

    /**
     * Fires the "update" event on the owner's channel, with null for the other arguments and 0 for
     * the last.
     */
    override fun onUpdate() {
        val owner = target as UpdateSource
        owner.channel.dispatch(null, "update", null, null, 0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(completer: Completer): Any? {
        return (target as (Completer) -> Any?).invoke(completer)
    }

    /**
     * A new object is built on every call. `switchField` 4 gives a database helper on the provided
     * context; any other value wraps the lazily resolved preference store.
     */
    override fun get(): Any? {
        val delegate = when (switchField) {
            4 -> {
                val context = (target as ValueProvider).get() as Context
                EventDatabaseHelper(EventDatabaseHelper.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
            else -> {
                SharedPreferenceAccessor((target as LazyValue).value as SharedPreferenceStore)
            }
        }
        return delegate
    }

    /**
     * Pairs the shared surface configuration and EGL core into a new render context on each call.
     */
    override fun create(): Any? {
        val inputs = target as RenderInputs
        return RenderContext(
            (inputs.config as SurfaceConfig),
            (inputs.core as EglCore)
        )
    }

    override fun onPermissionsResult(deniedPermissions: List<String>, grantedPermissions: List<String>, needPermissions: List<String>) {
    }

    /**
     * Kotlin evaluates the left operand first, so the first byte read is the high one. If the
     * buffer holds only one byte, that byte is consumed before the second read throws
     * `EndOfDataException`.
     */
    override fun getUInt16(): Int {
        return (getUInt8().toInt() shl 8) or getUInt8().toInt()
    }

    /**
     * Adds a header value under the canonical form of its name.
     */
    fun addHeader(name: String, value: String) {
        // Only kind-7 instances have a `ServiceManager` target; any other kind fails this cast.
        val headerBuilder = target as ServiceManager
        // Trimming drops spaces and control characters at both ends of the name and the value
        // before the name is canonicalized.
        val canonicalName = HeaderNames.canonicalize(name.trim { it <= ' ' })
        val value = value.trim { it <= ' ' }
        Checks.checkEntryNotNull(canonicalName, value)

        // The header map is created on the first header added, so an instance with no headers
        // keeps it null.
        var headerMap = headerBuilder.headerMap as CompactMap?
        if (headerMap == null) {
            headerMap = CompactMap.create()
            headerBuilder.headerMap = headerMap
        }

        // Get existing values for this header or create a new builder
        var valuesBuilder = headerMap.get(canonicalName) as CollectionBuilder?
        if (valuesBuilder == null) {
            // The first value for a name gets a new list builder sized for 4 entries. Later values
            // under the same canonical name append to it, so repeated headers keep their arrival
            // order.
            val sentinel = FrozenList.SENTINEL
            Checks.checkNonNegative(4, "expectedSize")
            valuesBuilder = FrozenListBuilder(4)
            var headerValues = headerBuilder.headerMap as CompactMap?
            if (headerValues == null) {
                headerValues = CompactMap.create()
                headerBuilder.headerMap = headerValues
            }
            headerValues.put(canonicalName, valuesBuilder)
        }

        // Add the value
        valuesBuilder.add(value)
    }

    /**
     * Adds a list of headers to the request.
     *
     * @param headers A list of headers in "name: value" format.
     */
    fun addHeaders(headers: List<String>) {
        // Each entry is split at its first colon together with at most one following space. For
        // example, "CSeq: 3" gives "CSeq" and "3", and "a:b:c" gives "a" and "b:c". Entries with
        // no colon are skipped silently.
        for (i in headers.indices) {
            val header = headers[i]
            val keyValue = header.split(Regex(":\\s?"), 2)
            if (keyValue.size != 2) {
                continue
            }
            addHeader(keyValue[0], keyValue[1])
        }
    }

    override fun getParentStart(): Int {
        return (target as ItemLayoutManager).getPaddingTop()
    }

    /**
     * `switchField` 9 builds an asset-backed loader that uses this object as its fetcher factory.
     * Value 10 builds a resources-backed loader that delegates to the registry's
     * Uri-to-InputStream loader. Any other value builds a Uri loader that uses this object for
     * fetchers.
     */
    override fun build(factories: LoaderRegistry): ResourceLoader {
        val component = when (switchField) {
            9 -> {
                MultiSourceLoader(0, target as AssetManager, this)
            }
            10 -> {
                MultiSourceLoader(
                    target as Resources,
                    factories.build(Uri::class.java, InputStream::class.java)
                )
            }
            else -> {
                UriResourceLoader(this)
            }
        }
        return component
    }

    /**
     * `appId` is updated first, then the event code picks one plugin event. Codes 8152, 8153 and
     * 8155 post events with empty maps; 8160 to 8162 post a failure carrying the code; 8157 resets
     * the plugin without posting; any other code posts nothing.
     */
    fun onOverlayEvent(status: Kz) {
        val plugin = target as OverlayPlugin
        val appId = status.b
        val eventCode = status.a
        // appId changes only when it is non-empty and the flag reads false.
        if (!TextUtils.isEmpty(appId) && !(FlagRegistry.instance.store.read(e9.Jc) as Boolean)) {
            plugin.appId = appId
        }
        when (eventCode) {
            8152 -> {
                plugin.postEvent("onLMDOverlayOpened", HashMap<Any?, Any?>())
            }
            8153 -> {
                plugin.postEvent("onLMDOverlayClicked", HashMap<Any?, Any?>())
            }
            8155 -> {
                plugin.postEvent("onLMDOverlayClose", HashMap<Any?, Any?>())
            }
            8160, 8161, 8162 -> {
                // The code is sent as a string, so 8161 arrives as "8161".
                val errorMap = HashMap<String, Any?>().apply {
                    this["error"] = "$eventCode"
                }
                plugin.postEvent("onLMDOverlayFailedToOpen", errorMap)
            }
            8157 -> {
                destroyOverlay(plugin)
            }
        }
    }


    /**
     * Clears the id, the context and the bound flag together, returning the plugin to its unbound
     * state.
     */
    private fun destroyOverlay(plugin: OverlayPlugin) {
        plugin.appId = null
        plugin.context = null
        plugin.bound = false
    }

    /**
     * The inner bottom edge, found as the height minus the bottom padding: for example, 500 − 16
     * gives 484.
     */
    override fun getParentEnd(): Int {
        return (target as ItemLayoutManager).height - (target as ItemLayoutManager).getPaddingBottom()
    }

    override fun buildFetcher(uri: Uri): com.bumptech.glide.load.data.e_2 {
        return com.bumptech.glide.load.data.a_2(target as ContentResolver, uri, 0)
    }

    /**
     * Copies into the start of `buffer` and returns how many bytes were copied. When nothing is
     * copied, because the buffer is exhausted or `length` is 0, it returns -1.
     */
    override fun read(buffer: ByteArray, length: Int): Int {
        val byteBuffer = target as ByteBuffer
        val count = Math.min(length, byteBuffer.remaining())
        if (count == 0) {
            return -1
        }
        byteBuffer.get(buffer, 0, count)
        return count
    }

    /**
     * Bytes are read as unsigned, so 0xFF gives 255, not -1. An empty buffer throws instead of
     * returning a marker value.
     */
    override fun getUInt8(): Short {
        val byteBuffer = target as ByteBuffer
        if (byteBuffer.remaining() < 1) {
            throw EndOfDataException()
        }
        return java.lang.Byte.toUnsignedInt(byteBuffer.get()).toShort()
    }

    override fun skip(count: Long): Long {
        val byteBuffer = target as ByteBuffer
        // The skip is clamped to what remains: for example, asking for 10 with 4 remaining moves 4
        // and returns 4.
        val toSkip = Math.min(byteBuffer.remaining().toLong(), count).toInt()
        byteBuffer.position(byteBuffer.position() + toSkip)
        return toSkip.toLong()
    }

    override fun getName(): String {
        return target as String
    }

    /**
     * A failed task becomes a failed task carrying the same exception. On success, the result must
     * be `D0_2` or an `IllegalArgumentException` is thrown. Fields b, d and a pass through the
     * `ArgumentChecks` calls before the enrollment secret is built, bound to the target
     * `FirebaseAuth` instance.
     */
    override fun then(task: Task<Any?>): Any? {
        val result: TotpEnrollmentSecret
        if (!task.isSuccessful) {
            val exception = task.exception
            ArgumentChecks.notNull(exception)
            return Tasks.forException<Any?>(exception)
        }
        val rawResponse = task.result as x0_2
        if (rawResponse !is D0_2) {
            val message = "Response should be an instance of StartTotpMfaEnrollmentResponse but was " +
                rawResponse.javaClass.name + "."
            throw IllegalArgumentException(message)
        }
        val response = rawResponse
        ArgumentChecks.notEmpty(response.b)
        ArgumentChecks.notEmpty(response.d)
        ArgumentChecks.notEmpty(response.a)
        result = TotpEnrollmentSecret(
            response.b,
            response.d,
            response.c,
            response.e,
            response.f,
            response.a,
            target as FirebaseAuth
        )
        return Tasks.forResult(result)
    }

    override fun buildFetcher(root: AssetManager, path: String): com.bumptech.glide.load.data.e_2 {
        return com.bumptech.glide.load.data.j_2(root, path, 0)
    }

    /**
     * Looks the key up on the target with null as the second argument.
     */
    override fun getInstance(key: String): Any? {
        return (target as com.bumptech.glide.c_2).l(key, null)
    }


    override fun getChildAt(position: Int): View {
        return (target as ItemLayoutManager).getChildAt(position)
    }

    /**
     * The child's bottom edge plus its bottom inset and bottom margin. For example, 200 + 8 + 4
     * gives 212.
     */
    override fun getChildEnd(parent: View): Int {
        val layoutParams = parent.layoutParams as InsetLayoutParams
        return parent.getBottom() + (parent.layoutParams as InsetLayoutParams).insets.bottom + layoutParams.bottomMargin
    }
}

/**
 * Picks the target object for a kind: 7 gives a header holder, 17 an empty concurrent list, 28 an
 * asynchronous main-thread Handler, and every other kind a `SparseArray`.
 */
private fun createHandlerTarget(kind: Int): Any = when (kind) {
    7 -> ServiceManager(18)
    17 -> CopyOnWriteArrayList<Any>()
    28 -> {
        val mainLooper = Looper.getMainLooper()
        // From API 28 the async handler is built through `HandlerCompat`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HandlerCompat.createAsync(mainLooper)
        } else {
            // Older platforms only expose the async Handler constructor through reflection.
            try {
                Handler::class.java
                    .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                    .newInstance(mainLooper, null, true)
            } catch (e: InvocationTargetException) {
                // Runtime exceptions and errors thrown inside the constructor are rethrown as they
                // are; checked causes are wrapped in a `RuntimeException`.
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                if (cause is Error) {
                    throw cause
                }
                throw RuntimeException(cause)
            } catch (e: ReflectiveOperationException) {
                // When the constructor cannot be found or invoked, a warning is logged and a plain
                // synchronous main-looper Handler is used instead.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(mainLooper)
            }
        }
    }
    else -> SparseArray<Any>()
}
