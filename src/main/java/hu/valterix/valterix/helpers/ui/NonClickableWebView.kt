/*
 * A WebView that ignores touch input. Each constructor builds it on a context from
 * createConfigurationContext and turns off clicking and focus, and every touch event is refused.
 */
package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

class NonClickableWebView : WebView {
    constructor(context: Context) : super(getFixedContext(context)) {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(getFixedContext(context), attrs) {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        getFixedContext(context),
        attrs,
        defStyleAttr
    ) {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
    }

    companion object {
        fun getFixedContext(context: Context): Context {
            // Every call makes a new context from a freshly constructed Configuration instead of
            // passing on the caller's context.
            return context.createConfigurationContext(Configuration())
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false for every event means no touch reaches the page and the parent sees it
        // as unhandled.
        return false
    }
}
