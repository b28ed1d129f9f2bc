/*
 * Robolectric checks of channel setup. The first test starts the app through the harness and looks
 * for the stop receiver it registers, and the second test covers the helper's autofill settings:
 * it sets a Flutter view's importance and the autofill type of a view structure.
 */
package app.channel

import android.content.Context
import android.view.View
import android.view.contentcapture.ViewNode
import app.runner.DemoStopReceiver
import com.lorvaren.jsd.AppHarness
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    @Test fun mainActivityRegistersTheStopReceiver() {
        AppHarness.start()
        // single() fails the test if no receiver, or more than one receiver, of this type is
        // registered.
        val stop = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.broadcastReceiver is DemoStopReceiver }
        // Masking keeps only the not-exported bit, so other registration flags may be set
        // alongside it.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, stop.flags and Context.RECEIVER_NOT_EXPORTED)
    }

    @Test fun autofillHints() {
        val context = RuntimeEnvironment.getApplication()
        val view = FlutterView(context)
        NotificationHelper.setViewImportantForAutofill(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
        val structure = ViewNode.ViewStructureImpl(View(context))
        NotificationHelper.setStructureAutofillType(structure)
        assertEquals(View.AUTOFILL_TYPE_TEXT, structure.node.autofillType)
    }
}
