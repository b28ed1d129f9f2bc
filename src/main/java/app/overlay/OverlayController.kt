package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.demo.ActionClickListener
import app.demo.OverlayClickListener
import app.demo.OverlayDismissAction
import app.demo.VideoIntentAction
import com.google.android.gms.internal.firebase_auth_api.S_2

/**
 * A popup card over other apps. In the saved role ([show]) it offers the saved video (Open,
 * Share), the app and Close; in the failed role the service builds the card and uses only the
 * fields and [createButton]. [primary] and [secondary] are the card's two actions; the saved role
 * keeps its close callback in [secondary].
 */
class OverlayController() {
    @JvmField var context: Any? = null
    @JvmField var windowManager: Any? = null
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null
    @JvmField var root: Any? = null
    @JvmField var uri: Any? = null

    /** Set once the window is removed, so removal and the close callback happen only once. */
    @JvmField var removed = false

    constructor(context: Context, windowManager: WindowManager, uri: String, onClose: Function0<*>) : this() {
        this.context = context
        this.windowManager = windowManager
        this.uri = uri
        this.secondary = onClose
    }

    fun show() {
        val context = context as Context
        val density = context.resources.displayMetrics.density
        val card = LinearLayout(context)
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER_HORIZONTAL
        val padding = (28 * density).toInt()
        card.setPadding(padding, padding, padding, padding)
        val cardBackground = GradientDrawable()
        cardBackground.cornerRadius = 24f * density
        cardBackground.setColor(CARD_COLOR)
        card.background = cardBackground

        val title = TextView(context)
        title.text = "Video saved"
        title.setTextColor(TEXT_COLOR)
        title.textSize = 20f
        title.gravity = Gravity.CENTER
        title.typeface = S_2.e()
        val titleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleParams.bottomMargin = (20 * density).toInt()
        card.addView(title, titleParams)

        val buttons = listOf(
            createButton(density, this, "Open", true, ActionClickListener(VideoIntentAction(this, 0), 0)),
            createButton(density, this, "Share", false, ActionClickListener(VideoIntentAction(this, 1), 0)),
            createButton(density, this, "Open app", false, OverlayClickListener(this, 1)),
            createButton(density, this, "Close", false, ActionClickListener(OverlayDismissAction(this, 1), 0)),
        )
        buttons.forEachIndexed { index, button ->
            if (index > 0) (button.layoutParams as LinearLayout.LayoutParams).topMargin = (12 * density).toInt()
            card.addView(button)
        }

        val root = FrameLayout(context)
        root.setBackgroundColor(DIM_COLOR)
        // A clickable root keeps touches outside the card from reaching the app behind.
        root.isClickable = true
        root.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        this.root = root
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        try {
            (windowManager as WindowManager).addView(root, params)
        } catch (e: Exception) {
            Log.e("SavedOverlay", "Failed to show saved overlay", e)
        }
    }

    /** Removes the popup once and runs its close callback, as Close does. */
    fun dismiss() {
        OverlayDismissAction(this, 1).invoke()
    }

    companion object {
        private const val CARD_COLOR = -14803426
        private const val TEXT_COLOR = -419430401
        private const val ACCENT_COLOR = 0xFF6366F1.toInt()
        private const val DIM_COLOR = -654311424

        /** A 48-dp full-width card button: filled accent when [primary], else outlined. */
        fun createButton(density: Float, popup: OverlayController, text: String, primary: Boolean, listener: View.OnClickListener): Button {
            val button = Button(popup.context as Context)
            button.text = text
            button.textSize = 15f
            button.isAllCaps = false
            val background = GradientDrawable()
            background.cornerRadius = 12f * density
            if (primary) {
                background.setColor(ACCENT_COLOR)
                button.setTextColor(Color.WHITE)
            } else {
                background.setColor(Color.TRANSPARENT)
                background.setStroke((1 * density).toInt(), ACCENT_COLOR)
                button.setTextColor(TEXT_COLOR)
            }
            button.background = background
            button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())
            button.setOnClickListener(listener)
            return button
        }
    }
}
