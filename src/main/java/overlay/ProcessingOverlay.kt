package overlay

import android.util.Log
import android.view.View
import android.view.ViewManager
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Holds the export progress window that the service builds: its views, its Hide and Cancel actions
 * and the flags that keep removal and cancelling to once.
 */
class ProcessingOverlay(kind: Int) {
    @JvmField var windowManager: Any? = null
    @JvmField var root: Any? = null
    @JvmField var percentText: TextView? = null
    @JvmField var progressBar: ProgressBar? = null
    @JvmField var onHide: Any? = null
    @JvmField var onCancel: Any? = null
    @JvmField var removed = false
    @JvmField var cancelling = false

    /** Shows [progress], a fraction from 0 to 1, as a whole percent on the bar and the label. */
    fun update(progress: Float) {
        val percent = (progress * 100f).roundToInt().coerceIn(0, 100)
        progressBar?.progress = percent
        percentText?.text = "$percent%"
    }

    fun dismiss() {
        if (removed) return
        removed = true
        try {
            (windowManager as ViewManager).removeView(root as View)
        } catch (e: Exception) {
            Log.w("ProcessingOverlay", "Processing overlay was not attached", e)
        }
    }
}
