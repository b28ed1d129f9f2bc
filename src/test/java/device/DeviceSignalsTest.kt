/*
 * Checks, under Robolectric on a 360x640 dp xhdpi screen, the DeviceUtils helpers for view,
 * scroll, lock-screen, click and screen signals, the flag-driven gates, and the camera and encoder
 * capability checks. It also covers WorkManagerCore's font loading, work queue and client
 * building. Signal tests build a real activity whose content is a TemplateLayout holding one
 * TextView, then expect every frame in dips. Gates are steered only through the shared
 * AdsFlagRegistry flags, which the @After hook empties after each test. Camera profiles and
 * encoders are registered through shadows before the first query, and a direct executor lets
 * WorkManagerCore run its tasks inline.
 */
package device

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.*
import android.view.*
import android.widget.*
import capability.CapabilityResult
import com.google.android.gms.common.api.*
import com.google.android.gms.common.api.internal.r_2
import com.google.android.gms.internal.ads.*
import fontprovider.FontInfo
import gms.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.*
import java.lang.ref.WeakReference
import java.util.concurrent.*
import work.WorkRequestSpec
import workimpl.WorkManagerCore

/** A native-ad template parent, found by DeviceUtils through reflection. */
class TemplateLayout(context: Context) : FrameLayout(context) {
    /**
     * The name that viewAndAssetSignalsReportFramesInDips expects to come back as
     * native_template_type 2.
     */
    fun getTemplateTypeName() = "medium_template"
}

// xhdpi: one dip is two pixels.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceSignalsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Comes from the registry's one instance, so a value set in one test stays visible to later
     * tests unless clearFlags empties it.
     */
    private val flags = AdsFlagRegistry.instance.flags
    /**
     * Runs each task on the calling thread inside execute, so work handed to WorkManagerCore
     * finishes before the call returns.
     */
    private val direct = Executor { it.run() }

    @After fun clearFlags() = flags.clear()

    /** An on-screen 400x300 px template holding a 200x100 px text child at (40, 20). */
    private fun layout(): Pair<FrameLayout, TextView> {
        // setup() takes the activity through create, start and resume, so its window can lay out
        // the content set below.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = TemplateLayout(activity)
        val child = TextView(activity).apply { id = 7; text = "Buy"; isClickable = true }
        root.addView(child, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 40; topMargin = 20 })
        activity.setContentView(root, ViewGroup.LayoutParams(400, 300))
        // Runs the pending layout pass; without it the views would still have zero size and no
        // screen location.
        shadowOf(Looper.getMainLooper()).idle()
        return root to child
    }

    @Test fun viewAndAssetSignalsReportFramesInDips() {
        val (root, child) = layout()
        flags.set(e9.a9_2, true)
        val signals = DeviceUtils.getViewSignals(context, child)
        val at = IntArray(2).also { child.getLocationOnScreen(it) }
        // The child is 200x100 px, so at two pixels per dip it reports 100x50. x and y are its
        // screen location halved, and maximum_visible_width is the full 100 dip width.
        assertEquals(listOf(100, 50, at[0] / 2, at[1] / 2, 100), listOf("width", "height", "x", "y", "maximum_visible_width")
            .map { signals.getJSONObject("frame").getInt(it) })
        assertEquals(2, signals.getInt("native_template_type"))
        assertEquals(1, signals.getInt("view_width_layout_type"))
        // A lone View with no template ancestor reports type 0.
        assertEquals(0, DeviceUtils.getViewSignals(context, View(context)).getInt("native_template_type"))

        flags.set(e9.b9, true)
        // The second reference holds no view, and its key is expected to be left out of the
        // result.
        val assets = mapOf("3010" to WeakReference<View>(child), "gone" to WeakReference<View>(null))
        val asset = DeviceUtils.getAssetViewSignals(context, assets, mapOf("3010" to 1), root, null)
        assertFalse(asset.has("gone"))
        val media = asset.getJSONObject("3010")
        // Asset frames are measured from the root passed in, so the 40 and 20 px margins become 20
        // and 10 dips.
        assertEquals(listOf(20, 10), listOf("x", "y").map { media.getJSONObject("frame").getInt(it) })
        // Ids run from the child upward: 7 for the TextView, -1 for the TemplateLayout, which has
        // no id, then the activity's content frame.
        assertTrue(media.getString("view_path").startsWith("7/-1/${android.R.id.content}/"))
        assertEquals("Buy", media.getString("text"))
        assertTrue(media.getBoolean("is_clickable"))
    }

    @Test fun scrollLockScreenClickAndScreenSignals() {
        val inScroll = View(context).also { ScrollView(context).addView(it) }
        // Without the inspector flag only an AdapterView ancestor counts, so a ScrollView does not.
        assertFalse(DeviceUtils.getScrollSignals(inScroll).getBoolean("contained_in_scroll_view"))
        // With both flags set, the same ScrollView parent is reported as scroll_view_type 1.
        listOf(e9.W8, e9.Y8).forEach { flags.set(it, true) }
        assertEquals(1, DeviceUtils.getScrollSignals(inScroll).getInt("scroll_view_type"))

        val view = View(context)
        // The window params carry FLAG_SHOW_WHEN_LOCKED, which can_show_on_lock_screen is expected
        // to reflect.
        view.layoutParams = WindowManager.LayoutParams(0, 0, 0, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 0)
        shadowOf(context.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(true)
        val lock = DeviceUtils.getLockScreenSignals(context, view)
        assertTrue(lock.getBoolean("can_show_on_lock_screen") && lock.getBoolean("is_keyguard_locked"))
        // Without a context there is no keyguard to ask, so the locked state comes back false even
        // though the shadow keyguard is locked.
        assertFalse(DeviceUtils.getLockScreenSignals(null, view).getBoolean("is_keyguard_locked"))

        // Both points are in pixels and come back halved. The second, (200, 400), becomes x and y;
        // the first, (20, 40), becomes start_x and start_y.
        val click = DeviceUtils.getClickSignals("3010", context, Point(20, 40), Point(200, 400))!!
        val point = click.getJSONObject("click_point")
        assertEquals(listOf(100, 200, 10, 20), listOf("x", "y", "start_x", "start_y").map { point.getInt(it) })
        // 360 comes from the w360dp qualifier on the class.
        assertEquals(360, DeviceUtils.getScreenSize(context)!!.getInt("width"))
    }

    @Test fun adGatesReadTheFlagStore() {
        // With no flag set, even a very large version number passes.
        assertTrue(DeviceUtils.isVersionAllowed(99999999))
        flags.set(e9.g4, true)
        // Once e9.g4 is on, 15300000 is refused and 15299999 allowed, so the cut falls between
        // those two.
        assertFalse(DeviceUtils.isVersionAllowed(15300000))
        assertTrue(DeviceUtils.isVersionAllowed(15299999))
        val config = et()
        // A semicolon-separated list, with one empty entry, that names this app's package.
        flags.set(e9.e9, "other.app;;" + context.packageName)
        assertFalse(DeviceUtils.isPackageAllowlisted(context, config))
        // Being named in the list is not enough until config.N is true.
        config.N = true
        assertTrue(DeviceUtils.isPackageAllowlisted(context, config))
        assertFalse(DeviceUtils.isPackageAllowlisted(null, config))
        flags.set(e9.e9, "other.app")
        // A list that leaves out the package refuses it again.
        assertFalse(DeviceUtils.isPackageAllowlisted(context, config))
        listOf(e9.d9, e9.g9).forEach { flags.set(it, true) }
        // With e9.d9 and e9.g9 on, the package passes even though the list still leaves it out.
        assertTrue(DeviceUtils.isPackageAllowlisted(context, config))
        // The overlay's window flags are taken from the value stored under e9.f9.
        flags.set(e9.f9, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val overlayParams = DeviceUtils.createOverlayLayoutParams()
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, overlayParams.flags)
        assertEquals(PixelFormat.TRANSPARENT, overlayParams.format)
    }

    @Test fun dolbyVisionNeedsAnHdrDisplayListingIt() {
        // With the shadow display's default capabilities the check fails.
        assertFalse(DeviceUtils.isDolbyVisionSupported(context))
        val display = shadowOf(context.getSystemService(DisplayManager::class.java)!!.getDisplay(0))
        // Reporting HDR type 2 alone still fails; the next call adds type 1, and then the check
        // passes.
        display.setDisplayHdrCapabilities(0, 1000f, 500f, 0f, 2)
        assertFalse(DeviceUtils.isDolbyVisionSupported(context))
        display.setDisplayHdrCapabilities(0, 1000f, 500f, 0f, 2, 1)
        assertTrue(DeviceUtils.isDolbyVisionSupported(context))
    }

    // The codec list is read once per test, so encoders go in before the first query.
    private fun encoder(name: String, width: Int, height: Int) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setColorFormats(intArrayOf(0x7F000789))
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, height))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    // Every encoder advertises AVC High profile at level 5.2, so calls differ only
                    // in name and size.
                    profile = CodecProfileLevel.AVCProfileHigh
                    level = CodecProfileLevel.AVCLevel52
                }))
                .build()).build())

    private fun cameraProfile(quality: Int, width: Int, height: Int) {
        // Each call registers camera 0 as back-facing again, then adds a profile of the given
        // quality and frame size for it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamcorderProfile.addProfile(0, quality,
            ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 40000000, 30, width, height, 3, 128000, 48000, 2))
    }

    private val keys = listOf("canRecordHighQuality", "canExportHighQuality", "maxRecordResolution", "maxExportResolution")

    @Test fun capabilityCheckQueriesCameraProfilesAndHardwareEncoders() {
        cameraProfile(8, 3840, 2160)
        encoder("OMX.vendor.video.encoder.avc", 1920, 1080)
        encoder("OMX.vendor2.video.encoder.avc", 3840, 2160)
        // With a 3840x2160 camera profile and a hardware encoder of that size, both recording and
        // export count as high quality. The expected export maximum is 1440, not 2160.
        val result = DeviceUtils.checkDeviceCapabilities()
        assertEquals(listOf(true, true, 2160, 1440), keys.map { result[it] })
        assertEquals(0.85f, (result["testDetails"] as Map<*, *>)["exportConfidence"])
        assertTrue(ShadowLog.getLogsForTag("DeviceCapabilityChecker").any { it.msg.contains("canRecord=true") })
    }

    @Test fun exportSkipsSoftwareEncoders() {
        // The c2.android encoder is skipped despite its 3840x2160 size. Only the 1920x1080
        // hardware encoder counts, giving no high-quality export, 1080, at confidence 0.6.
        encoder("c2.android.avc.encoder", 3840, 2160)
        encoder("OMX.vendor.video.encoder.avc", 1920, 1080)
        assertEquals(CapabilityResult(false, 1080, 0.6f), DeviceUtils.checkExportCapability())
    }

    @Test fun recordingFallsBackWithoutA4kProfile() {
        cameraProfile(6, 1920, 1080)
        // A lone 1920x1080 profile gives 1080 at confidence 0.8.
        assertEquals(CapabilityResult(false, 1080, 0.8f), DeviceUtils.checkRecordingCapability())
        cameraProfile(8, 2560, 1440)
        // Adding a quality 8 profile at 2560x1440 still reports 1080, but the confidence drops to
        // 0.6.
        assertEquals(CapabilityResult(false, 1080, 0.6f), DeviceUtils.checkRecordingCapability())
    }

    // Legacy graphics accepts any file as a font, so the bytes need not be a real one.
    @Test @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun fontsGoThroughATempFileThatIsAlwaysDeleted() {
        val fonts = WorkManagerCore(direct)
        assertNotNull(fonts.createFromInputStream(context, ByteArrayInputStream(ByteArray(64))))
        val failing = object : InputStream() { override fun read() = throw IOException() }
        // A stream that throws on its first read gives null instead of an exception.
        assertNull(fonts.createFromInputStream(context, failing))
        // This resource id also yields null.
        assertNull(fonts.createFromResourcesFontFile(context, context.resources, 0x7f0fffff, "f.ttf", 0))
        // After one success and two failures, no file is left in the cache directory.
        assertEquals(0, context.cacheDir.listFiles()!!.size)
        val infos = arrayOf(FontInfo(400, false), FontInfo(700, false), FontInfo(600, true))
        // For style 3 the weight-700 upright entry wins over both the 400 upright and the 600
        // italic ones.
        assertSame(infos[1], fonts.findBestInfo(infos, 3))
        // An empty array gives null.
        assertNull(fonts.findBestInfo(arrayOf(), 0))
    }

    @Test fun enqueueRunsOnTheTaskThreadAndRefusesDuplicates() {
        val pending = ArrayList<Runnable>()
        // Tasks are held in pending rather than run, so the test decides when the enqueue work
        // happens.
        val manager = WorkManagerCore { pending.add(it) }
        val request = WorkRequestSpec()
        manager.enqueue(request)
        assertTrue(manager.work.isEmpty())
        pending.removeAt(0).run()
        assertEquals(listOf(request), manager.work)
        // Enqueuing the same request again posts no task; its id is logged instead.
        manager.enqueue(request)
        assertTrue(pending.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("WorkContinuationImpl").any { it.msg.contains(request.id.toString()) })
    }

    /**
     * Implements all three interfaces, so one object fits each listener parameter of buildClient.
     */
    class Listener : j_2, k_2, r_2

    @Test fun clientBuildingNeedsInternalListeners() {
        val client = object : c_2 {}
        // Returns a fixed client, so the test can tell whether buildClient reached
        // buildClientInternal.
        val builder = object : WorkManagerCore(direct) {
            override fun buildClientInternal(context: Context, looper: Looper, settings: ClientConfig, options: Any?,
                callbacks: r_2, failureListener: r_2) = client
        }
        // Listener is always the callbacks, so each case below varies only the failure listener.
        fun build(on: WorkManagerCore, failures: k_2) =
            on.buildClient(context, context.mainLooper, ClientConfig(), null, Listener(), failures)
        assertSame(client, build(builder, Listener()))
        // A failure listener that is only k_2 ends in ClassCastException, because
        // buildClientInternal takes it as r_2.
        assertThrows(ClassCastException::class.java) { build(builder, object : k_2 {}) }
        // Without the override, buildClient throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { build(WorkManagerCore(direct), Listener()) }
    }

    @Test fun audioManagerIsLookedUpOffTheCallingLooper() {
        // On the main thread the helper returns the context's own AudioManager.
        assertSame(context.getSystemService(AudioManager::class.java), DeviceUtils.getAudioManager(context))
        // A second thread with its own looper, so the lookup runs away from the main looper.
        val thread = HandlerThread("caller").apply { start() }
        val lookup = FutureTask { DeviceUtils.getAudioManager(context) }
        Handler(thread.looper).post(lookup)
        // The lookup first clears the cached manager, so the cache is read only after it is done.
        val found = lookup.get(60, TimeUnit.SECONDS)
        // The manager returned there is expected to be the one left in DeviceUtils.audioManager.
        assertSame(DeviceUtils.audioManager, found)
        thread.quit()
    }
}
