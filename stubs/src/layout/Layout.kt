// Stand-in for RecyclerView's layout manager, its layout params with decor insets and the bounds callback (outside code).
package layout

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface BoundsCallback {
    fun getChildAt(position: Int): View
    fun getParentStart(): Int
    fun getParentEnd(): Int
    fun getChildStart(parent: View): Int
    fun getChildEnd(parent: View): Int
}

class InsetLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val insets = Rect()
}

/** Lays nothing out itself; it reads the children and padding of the view group it manages. */
class ItemLayoutManager(private val group: ViewGroup) {
    val height: Int get() = group.height

    fun getChildAt(position: Int): View = group.getChildAt(position)

    fun getPaddingTop(): Int = group.paddingTop

    fun getPaddingBottom(): Int = group.paddingBottom
}
