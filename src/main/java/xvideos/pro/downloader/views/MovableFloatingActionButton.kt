/*
 * A floating button that follows the finger inside its parent. A touch counts as a click only when
 * the finger lifts less than 10 pixels from where it went down on both axes.
 */
package xvideos.pro.downloader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

/**
 * A FloatingActionButton that can be dragged inside its parent; a touch that barely moves is a click.
 */
class MovableFloatingActionButton(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs),
    View.OnTouchListener {
    private var downRawX = 0f
    private var downRawY = 0f
    private var deltaX = 0f
    private var deltaY = 0f

    init {
        setOnTouchListener(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val parent = view.parent as View
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                // Offset from the finger to the view's corner, kept for the whole drag so the
                // button does not jump under the finger. For example, a view at x=100 touched at
                // rawX=130 gives -30, so a move to rawX=200 places it at 170.
                deltaX = view.x - downRawX
                deltaY = view.y - downRawY
            }
            MotionEvent.ACTION_MOVE -> {
                // Clamped to the parent. coerceAtLeast keeps the upper bound at 0 or more when the
                // button is larger than its parent, because coerceIn throws on an empty range.
                view.x = (event.rawX + deltaX).coerceIn(0f, (parent.width - view.width).toFloat().coerceAtLeast(0f))
                view.y = (event.rawY + deltaY).coerceIn(0f, (parent.height - view.height).toFloat().coerceAtLeast(0f))
            }
            MotionEvent.ACTION_UP -> {
                if (abs(event.rawX - downRawX) < CLICK_DRAG_TOLERANCE && abs(event.rawY - downRawY) < CLICK_DRAG_TOLERANCE) {
                    return performClick()
                }
            }
            else -> return false
        }
        // Returning true consumes the event, so the up at the end of a drag produces no click.
        return true
    }

    companion object {
        private const val CLICK_DRAG_TOLERANCE = 10f
    }
}
