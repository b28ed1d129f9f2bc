package text

import android.os.SystemClock

/** Keeps the same notice from stacking when its trigger fires again while it is still on screen. */
object Strings {
    /** About the time a long toast stays up. */
    private const val RECENT_MS = 3_500L
    private val lastShown = HashMap<String, Long>()

    /**
     * Answers whether [text] was shown within the last few seconds; if it was not, it counts as
     * shown now, since the caller goes on to show it.
     */
    @JvmStatic
    @Synchronized
    fun wasShownRecently(text: String): Boolean {
        val now = SystemClock.uptimeMillis()
        val last = lastShown[text]
        if (last != null && now - last < RECENT_MS) return true
        lastShown[text] = now
        return false
    }
}
