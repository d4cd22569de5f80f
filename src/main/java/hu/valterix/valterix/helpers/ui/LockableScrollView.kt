/*
 * Wraps ScrollView with a flag that turns touch scrolling off. setScrollingEnabled sets the flag,
 * and both touch overrides read it. It also shows a descendant with id notSrollableWarning, if one
 * exists, while scrolling is locked and hides it while unlocked.
 */
package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import hu.valterix.valterix.R

class LockableScrollView : ScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var mScrollable = true

    fun setScrollingEnabled(enabled: Boolean) {
        mScrollable = enabled
        val notScrollableWarning = this.findViewById<TextView>(R.id.notSrollableWarning)
        if (notScrollableWarning != null) {
            if (enabled) {
                notScrollableWarning.visibility = View.GONE
            } else {
                notScrollableWarning.visibility = View.VISIBLE
            }
        }
    }

    fun isScrollable(): Boolean {
        return mScrollable
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return when (ev?.action) {
            // Refusing ACTION_DOWN while locked returns false, so this view gets none of that
            // gesture's later events and no drag can start.
            MotionEvent.ACTION_DOWN -> mScrollable && super.onTouchEvent(ev)
            else -> super.onTouchEvent(ev)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While locked, touches are never taken away from child views.
        return mScrollable && super.onInterceptTouchEvent(ev)
    }
}
