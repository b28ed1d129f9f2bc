package app.render

/**
 * Four edge distances (left, top, right, bottom). Despite the name the values are pixels: the export
 * path carries the Dart side's `paddingPx` in it.
 */
data class NormalizedRectF(val left: Float, val top: Float, val right: Float, val bottom: Float)

/** The demo-mode export names the same padding EdgeInsets; it is one type. */
typealias EdgeInsets = NormalizedRectF
