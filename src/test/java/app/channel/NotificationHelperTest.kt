package app.channel

import android.app.NotificationManager
import android.content.Context
import android.media.MediaFormat
import android.view.View
import android.view.contentcapture.ViewNode
import app.runner.DemoStopReceiver
import com.lorvaren.jsd.AppHarness
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun mainActivityRegistersTheStopReceiverAndBuildsItsChannels() {
        val h = AppHarness.start()
        val stop = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.broadcastReceiver is DemoStopReceiver }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, stop.flags and Context.RECEIVER_NOT_EXPORTED)

        h.activity.createNotificationChannels()
        val manager = h.activity.getSystemService(NotificationManager::class.java)!!
        val progress = manager.getNotificationChannel("export_progress")
        assertEquals(NotificationManager.IMPORTANCE_LOW, progress.importance)
        assertEquals("Shows progress of active exports", progress.description)
        assertFalse(progress.shouldVibrate())
        assertNull(progress.sound)
        val saved = manager.getNotificationChannel(h.activity.exportCompletedChannelId)
        assertTrue(saved.canShowBadge() && saved.shouldVibrate())
        assertEquals("Notifies when an export is finished", saved.description)

        val demo = NotificationHelper.createDemoChannel()
        NotificationHelper.setDemoChannelDescription(demo)
        assertEquals("demo_mode", demo.id)
        assertEquals("Required to keep demo recording running", demo.description)
    }

    @Test fun autofillHintsAndMuxerForAFileDescriptor() {
        val context = RuntimeEnvironment.getApplication()
        val view = FlutterView(context)
        NotificationHelper.setViewImportantForAutofill(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
        val structure = ViewNode.ViewStructureImpl(View(context))
        NotificationHelper.setStructureAutofillType(structure)
        assertEquals(View.AUTOFILL_TYPE_TEXT, structure.node.autofillType)

        FileOutputStream(folder.newFile("out.mp4")).use { out ->
            val muxer = NotificationHelper.createMediaMuxer(out.fd)
            assertEquals(0, muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 64, 64)))
        }
    }
}
