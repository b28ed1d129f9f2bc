/*
 * Drives demo mode end to end under Robolectric, calling the /demo_mode channel as the Dart side
 * does. Each test starts a fresh AppHarness and writes a small mockup export config into the cache
 * directory. User actions go through DemoDriverSupport (bubble taps, popup button clicks, the
 * screen-capture consent answer) or through raw touch events. Results are read back from the
 * channel, from DemoModeService fields, from the foreground notification, from overlay views and
 * from the intents the harness recorded. Saved videos are written into in-memory streams
 * registered on the content resolver.
 */
package com.lorvaren.jsd.demo

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.lorvaren.jsd.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** Demo mode as the Dart side drives it over /demo_mode, with the user's taps on the overlays. */
@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    private lateinit var h: AppHarness
    private lateinit var config: String

    @Before
    fun setUp() {
        h = AppHarness.start()
        config = writeExportConfig(File(RuntimeEnvironment.getApplication().cacheDir, "mockup"))
        // The device's MediaStore takes the saved videos (the export's, and a kept raw recording).
        for (id in 1..4) {
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerOutputStream(Uri.parse("content://media/external/video/media/$id"), ByteArrayOutputStream())
        }
    }

    /**
     * Returns the channel's success value. An error or notImplemented reply comes back as
     * AppHarness.ChannelError, and no reply within the harness timeout as AssertionError.
     */
    private fun demo(method: String, args: Map<String, Any?>? = null): Any? = h.call("com.lorvaren.jsd/demo_mode", method, args)

    /** A free user's enable by default: the Dart side gives paying users no duration limit (0). */
    private fun enable(maxDurationMs: Long = 60_000, configPath: String = config) =
        demo("enable", mapOf("exportConfigPath" to configPath, "audioMode" to "none", "recordMaxLongEdge" to 90, "maxRecordingDurationMs" to maxDurationMs))

    /**
     * Looked up on each read, so it turns null once the harness has destroyed the service;
     * dropOnTheCircleEndsDemoMode and freeUserIsStoppedAutomaticallyAndGetsOneRecording rely on
     * that.
     */
    private val service get() = h.service(DemoModeService::class.java)

    /**
     * The bubble tap starts MediaProjectionPermissionActivity, and consent(true) answers it with a
     * projection grant. Both helpers deliver pending work before returning.
     */
    private fun startRecording() {
        DemoDriverSupport.tap(h, "bubble")
        DemoDriverSupport.consent(h, true)
    }

    private fun waitFor(text: String): View = DemoDriverSupport.waitFor(h, text)

    /** Stops in this main-thread turn, so the export thread cannot post its result before the next tap. */
    private fun stopNow() {
        // Calling onStartCommand directly skips AppHarness.startService, so this intent is not
        // added to startedServices and the start id 99 does not come from the harness counter.
        service!!.onStartCommand(Intent(service, DemoModeService::class.java).setAction("com.lorvaren.jsd.demo.STOP_RECORDING"), 0, 99)
    }

    @Test
    fun enableShowsBubbleAndIdleNotification() {
        enable()
        // The notification from the service's latest startForeground call. Its "Demo Mode" title
        // marks the idle state, as refusedRecorderBringsTheIdleBubbleBack checks too.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Demo Mode", notification.extras.getString(Notification.EXTRA_TITLE))
        // A non-null parent means the bubble's view is attached to a window.
        assertNotNull(service!!.bubbleOverlay!!.view.parent)
        assertEquals(true, demo("isEnabled"))
        assertEquals(true, demo("isBubbleVisible"))
    }

    @Test
    fun dropOnTheCircleEndsDemoMode() {
        enable()
        val bubble = DemoDriverSupport.bubble(h)
        val circle = service!!.dismissCircle!!
        val from = bubble.getBoundsOnScreen()
        val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
        // The target is the screen's horizontal centre, 84 dp above the bottom edge. Subtracting
        // the bubble's centre gives the drag offset. For example, on a 320x470 screen at density
        // 1, with the bubble centred at (50, 100), dx = 160 - 50 = 110 and dy = 470 - 84 - 100 =
        // 286.
        val dx = metrics.widthPixels / 2f - from.exactCenterX()
        val dy = metrics.heightPixels - 84 * metrics.density - from.exactCenterY()
        // DOWN is at (0, 0), so the MOVE's coordinates are themselves the drag distance.
        touch(bubble.view, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(bubble.view, MotionEvent.ACTION_MOVE, dx, dy)
        // The dismiss circle is already shown during the drag, before the finger lifts.
        assertTrue(circle.shown)
        assertEquals(View.VISIBLE, circle.circleView.visibility)
        touch(bubble.view, MotionEvent.ACTION_UP, dx, dy)
        // Runs the work posted by the drop, so the harness destroys the stopped service and the
        // service reads null.
        h.deliver()
        assertNull(service)
        assertEquals(false, demo("isEnabled"))
    }

    @Test
    fun recordingIsExportedIntoTheSavedPopupAndCharged() {
        // With no limit, only the stopRecording call below ends this recording.
        enable(maxDurationMs = 0)
        startRecording()
        assertEquals(true, demo("isRecording"))
        // The bubble is hidden for as long as the recording runs.
        assertEquals(false, demo("isBubbleVisible"))
        // 320x470 scaled to a long edge of 90 is 61x90; the recorder takes the even 60x90.
        val recorder = Shadow.extract<ShadowMediaRecorder>(service!!.recorder!!.mediaRecorder)
        assertEquals(60, recorder.videoWidth)
        assertEquals(90, recorder.videoHeight)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)

        h.idle(200)
        demo("stopRecording")
        waitFor("Video saved")
        // Once the saved popup shows, the progress popup's Cancel Export button is gone.
        assertNull(DemoDriverSupport.find("Cancel Export"))
        // The exporter's progress reached the service through its progress callback.
        assertEquals(1f, service!!.exportProgress)
        // The successful export leaves exactly one pending charge; the cancelled export in
        // cancelExportEndsTheExportAndBringsTheBubbleBack leaves none.
        assertEquals(1, (demo("pendingRecordingCharges") as List<*>).size)

        DemoDriverSupport.tap(h, "Open")
        // The view intent targets no component in this package, so the harness only records it.
        // The last ACTION_VIEW intent is the one Open started.
        val open = h.startedActivities.last { it.action == Intent.ACTION_VIEW }
        assertEquals("video/*", open.type)
        assertTrue(open.data.toString().startsWith("content://"))
        // Open also dismisses the saved popup and brings the bubble back.
        assertNull(DemoDriverSupport.find("Video saved"))
        assertEquals(true, demo("isBubbleVisible"))
    }

    @Test
    fun deniedConsentLeavesTheBubbleIdle() {
        enable()
        DemoDriverSupport.tap(h, "bubble")
        // The highlighted bubble ignores a second tap while the consent is pending.
        DemoDriverSupport.tap(h, "bubble")
        // Only one consent activity was started, which shows that the second tap asked nothing.
        assertEquals(1, h.startedActivities.count { it.component?.className == MediaProjectionPermissionActivity::class.java.name })
        DemoDriverSupport.consent(h, false)
        assertEquals(false, demo("isRecording"))
        // After a denial the bubble loses its highlight and no projection is kept.
        assertFalse(DemoDriverSupport.bubble(h).highlighted)
        assertEquals(true, demo("isBubbleVisible"))
        assertNull(service!!.mediaProjection)
    }

    @Test
    @Config(shadows = [RefusingMediaRecorder::class])
    fun refusedRecorderBringsTheIdleBubbleBack() {
        enable()
        startRecording()
        // The refused prepare leaves recording off, the bubble shown and no projection held. The
        // foreground notification is back to its idle title.
        assertEquals(false, demo("isRecording"))
        assertEquals(true, demo("isBubbleVisible"))
        assertNull(service!!.mediaProjection)
        assertEquals("Demo Mode", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun failedExportShowsTheFailedPopupAndKeepsTheRecording() {
        // The path names a file beside the real config that writeExportConfig never wrote.
        // Recording still works; the export is what ends in the failed popup.
        enable(configPath = File(config).parent + "/missing.json")
        startRecording()
        demo("stopRecording")
        waitFor("Export failed")
        // The failed export ends demo mode, yet the raw recording keeps its saved URI.
        assertEquals(false, demo("isEnabled"))
        assertNotNull(service!!.savedRecordingUri)
    }

    @Test
    fun cancelExportEndsTheExportAndBringsTheBubbleBack() {
        enable()
        startRecording()
        stopNow()
        // Right after stopNow, the progress popup with its Cancel Export button is already
        // showing; the cast fails if the view is not a Button.
        val cancel = DemoDriverSupport.find("Cancel Export") as Button
        cancel.performClick()
        // The label changes at once on click, before the export has stopped.
        assertEquals("Cancelling...", cancel.text)
        // 500 ms of looper and real time lets the export thread see the cancel and post its
        // outcome.
        h.idle(500)
        assertTrue(service!!.exportFuture!!.isCancelled)
        assertFalse(service!!.isExporting)
        assertEquals("Export cancelled.", ShadowToast.getTextOfLatestToast())
        // Unlike a failed export, a cancelled one leaves demo mode enabled with the bubble back,
        // and charges nothing.
        assertEquals(true, demo("isBubbleVisible"))
        assertEquals(true, demo("isEnabled"))
        assertEquals(0, (demo("pendingRecordingCharges") as List<*>).size)
    }

    @Test
    fun hiddenProgressLetsTheExportEndInTheSavedPopup() {
        enable(maxDurationMs = 0)
        startRecording()
        stopNow()
        // Hide Progress dismisses only the progress popup. The export keeps running, so waitFor
        // still reaches the saved popup.
        DemoDriverSupport.find("Hide Progress")!!.performClick()
        h.deliver()
        assertNull(DemoDriverSupport.find("Exporting..."))
        assertEquals("Export continues in background. Check notifications for progress.", ShadowToast.getTextOfLatestToast())
        waitFor("Video saved")
        // Disabling demo mode takes the saved popup down with it.
        demo("disable")
        h.deliver()
        assertNull(DemoDriverSupport.find("Video saved"))
    }

    @Test
    fun freeUserIsStoppedAutomaticallyAndGetsOneRecording() {
        enable(maxDurationMs = 1000)
        startRecording()
        // The limit is 1000 ms. After 500 ms of idling the recording still runs; after another 600
        // ms (1100 ms in all) it has passed the limit and was stopped without any stop call.
        h.idle(500)
        assertEquals(true, demo("isRecording"))
        h.idle(600)
        assertEquals(false, demo("isRecording"))
        // The ad stand-in shows nothing and is dismissed at once, so the saved popup follows.
        waitFor("Video saved")
        // The harness builds AdActivity because its intent targets this package; the !! fails the
        // test if it was never started.
        val ad = h.activity(AdActivity::class.java)!!
        assertFalse(ad.adShowing)

        // Share starts a chooser that wraps an ACTION_SEND carrying the video stream. Afterwards
        // the ad activity is finishing, demo mode is off and the service is gone.
        DemoDriverSupport.tap(h, "Share")
        val chooser = h.startedActivities.last { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        assertTrue(ad.isFinishing)
        assertEquals(false, demo("isEnabled"))
        assertNull(service)
    }

    /** A recorder that the device refuses to prepare, as when another app holds the encoder. */
    @Implements(MediaRecorder::class)
    class RefusingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun prepare() {
            // The IOException is what the recorder's prepare throws here.
            throw IOException("encoder busy")
        }
    }

    /**
     * Uses event times of 0 and idles the main looper after each event, so posted work runs before
     * the next assertion; DemoDriverSupport.touch does not idle.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A mockup whose screen is the middle of a 48x64 frame, as the app writes it before enabling. */
    private fun writeExportConfig(dir: File): String {
        // Both images are 48x64 PNGs. The mask is filled with -1, opaque white in ARGB, and the
        // overlay with 0x40000000, black at alpha 0x40.
        dir.mkdirs()
        val overlay = File(dir, "overlay.png")
        val mask = File(dir, "mask.png")
        for (file in listOf(overlay, mask)) {
            val bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(if (file == mask) -1 else 0x40000000)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The screen rectangle leaves a 4-pixel border on every side of the frame: 4 + 40 + 4 = 48
        // and 4 + 56 + 4 = 64.
        val json = JSONObject()
            .put("profileId", "phone")
            .put("overlayCachePath", overlay.path)
            .put("screenMaskPath", mask.path)
            .put("outputWidth", 48)
            .put("outputHeight", 64)
            .put("screenRectPx", JSONObject().put("x", 4).put("y", 4).put("width", 40).put("height", 56))
        // Returns the config file's path, which enable passes as exportConfigPath.
        return File(dir, "config.json").apply { writeText(json.toString()) }.path
    }
}
