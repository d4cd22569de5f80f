package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView that is as tall as all its rows, for use inside a scroll view, which does the
 * scrolling.
 */
class NonScrollListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for the full height of the rows instead of the height the parent offers.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
