package recording

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The drop target at the bottom centre of the screen; a bubble dropped on it ends demo mode. It
 * never takes touches itself, the bubble decides whether it is over the target.
 */
class DismissCircle(private val context: Context, private val wm: WindowManager, isDark: Boolean) {
    @JvmField
    val circleView: View

    /** Whether the service currently shows the target (during a drag). */
    @JvmField
    var shown = false

    /** True once the window was added, so the target is attached only once. */
    @JvmField
    var attached = false

    private val container = FrameLayout(context)

    init {
        val density = context.resources.displayMetrics.density
        val circle = TextView(context)
        circle.text = "\u00d7"
        circle.textSize = 28f
        circle.gravity = Gravity.CENTER
        circle.setTextColor(if (isDark) Color.WHITE else Color.DKGRAY)
        val background = GradientDrawable()
        background.shape = GradientDrawable.OVAL
        background.setColor(if (isDark) 0xCC303030.toInt() else 0xCCF0F0F0.toInt())
        circle.background = background
        val size = (SIZE_DP * density).toInt()
        // The padding leaves room for the grown circle, so the window never clips it.
        val room = (size * (EXPANDED_SCALE - 1f) / 2f).toInt() + 1
        container.setPadding(room, room, room, room)
        container.clipChildren = false
        container.addView(circle, FrameLayout.LayoutParams(size, size))
        circleView = circle
    }

    fun show() {
        if (attached) return
        val density = context.resources.displayMetrics.density
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        )
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        params.y = (MARGIN_DP * density).toInt() - container.paddingBottom
        try {
            wm.addView(container, params)
            attached = true
        } catch (e: Exception) {
            Log.e("DismissCircle", "Failed to show dismiss target", e)
        }
    }

    /** Grows the circle while the bubble is over it, so the user sees that a drop will end demo mode. */
    fun setExpanded(expanded: Boolean) {
        val scale = if (expanded) EXPANDED_SCALE else 1f
        circleView.animate().scaleX(scale).scaleY(scale).setDuration(120L).start()
    }

    fun remove() {
        if (!attached) return
        attached = false
        try {
            wm.removeView(container)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val SIZE_DP = 72f
        private const val MARGIN_DP = 48f
        private const val EXPANDED_SCALE = 1.3f

        /** Where the target's centre sits on screen, so the bubble can tell when it is over it. */
        internal fun targetCenter(context: Context): PointF {
            val metrics = context.resources.displayMetrics
            return PointF(
                metrics.widthPixels / 2f,
                metrics.heightPixels - (MARGIN_DP + SIZE_DP / 2f) * metrics.density,
            )
        }

        internal fun targetRadius(context: Context): Float = SIZE_DP / 2f * context.resources.displayMetrics.density
    }
}
