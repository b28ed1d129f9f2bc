package app.render

/** The device screen's rectangle inside the mockup image, in output pixels (left/top corner plus size). */
data class ScreenRect(val left: Float, val top: Float, val width: Float, val height: Float)
