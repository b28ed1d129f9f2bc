package app.demo

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import recording.DismissCircle
import kotlin.math.hypot

/**
 * The floating record bubble. [DragTouchListener] turns touches on it into a tap, a drag (the
 * window follows the finger) or a drop; the small "App" badge brings the app back.
 */
class BubbleOverlay(
    private val service: Context,
    @JvmField val wm: WindowManager,
    @JvmField val onTap: () -> Unit,
    onShowLorvaRenScreen: () -> Unit,
    @JvmField val onDragStart: () -> Unit,
    @JvmField val onDrag: (Boolean) -> Unit,
    @JvmField val onDrop: (Boolean) -> Unit,
    isDarkTheme: Boolean,
) {
    private val sizePx = (SIZE_DP * service.resources.displayMetrics.density).toInt()
    private val circle = GradientDrawable()

    @JvmField
    val view: View

    @JvmField var dragging = false
    @JvmField var touchStartX = 0f
    @JvmField var touchStartY = 0f
    @JvmField var lastX = 0
    @JvmField var lastY = 0
    @JvmField var layoutParams: WindowManager.LayoutParams? = null

    /** Set while a recording start is pending or running; taps are ignored meanwhile. */
    @JvmField var highlighted = false

    init {
        val density = service.resources.displayMetrics.density
        val root = FrameLayout(service)
        val record = View(service)
        circle.shape = GradientDrawable.OVAL
        circle.setColor(IDLE_COLOR)
        circle.setStroke((3 * density).toInt(), if (isDarkTheme) Color.DKGRAY else Color.WHITE)
        record.background = circle
        val recordSize = (RECORD_DP * density).toInt()
        root.addView(record, FrameLayout.LayoutParams(recordSize, recordSize, Gravity.BOTTOM or Gravity.START))
        val badge = TextView(service)
        badge.text = "App"
        badge.textSize = 9f
        badge.gravity = Gravity.CENTER
        badge.setTextColor(if (isDarkTheme) Color.WHITE else Color.BLACK)
        val badgeBackground = GradientDrawable()
        badgeBackground.shape = GradientDrawable.OVAL
        badgeBackground.setColor(if (isDarkTheme) Color.DKGRAY else Color.WHITE)
        badge.background = badgeBackground
        badge.setOnClickListener { onShowLorvaRenScreen() }
        val badgeSize = (BADGE_DP * density).toInt()
        root.addView(badge, FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END))
        root.setOnTouchListener(DragTouchListener(this))
        view = root
    }

    fun show() {
        val metrics = service.resources.displayMetrics
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            sizePx,
            sizePx,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        )
        // Top-start gravity makes x and y the window's screen position, which the drag moves.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = metrics.widthPixels - sizePx - (EDGE_DP * metrics.density).toInt()
        params.y = metrics.heightPixels / 3
        layoutParams = params
        wm.addView(view, params)
    }

    /** The recording look (red, dimmed) while a recording is pending or running, else the idle look. */
    fun setRecording(recording: Boolean) {
        highlighted = recording
        circle.setColor(if (recording) RECORDING_COLOR else IDLE_COLOR)
        view.alpha = if (recording) 0.6f else 1f
    }

    fun getBoundsOnScreen(): Rect {
        val params = layoutParams ?: return Rect()
        return Rect(params.x, params.y, params.x + sizePx, params.y + sizePx)
    }

    /** Whether the bubble's centre is within the dismiss target, grown by half the bubble. */
    fun isOverTarget(bounds: Rect): Boolean {
        val target = DismissCircle.targetCenter(service)
        val distance = hypot(bounds.exactCenterX() - target.x, bounds.exactCenterY() - target.y)
        return distance <= DismissCircle.targetRadius(service) + bounds.width() / 2f
    }

    private companion object {
        const val SIZE_DP = 64f
        const val RECORD_DP = 56f
        const val BADGE_DP = 22f
        const val EDGE_DP = 16f
        const val IDLE_COLOR = 0xFF6366F1.toInt()
        const val RECORDING_COLOR = 0xFFE53935.toInt()
    }
}
