/*
 * Turns a spinner into a time field. A tap opens a 24-hour TimePickerDialog seeded with mHour and
 * mMinute instead of the dropdown list. The chosen time is stored back in those fields, shown
 * through setHint as the spinner's only item, and passed to the listener set with
 * setOnTimeSetListener. setTime updates the same fields and text but does not call the listener.
 */
package hu.valterix.valterix.helpers.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import hu.valterix.valterix.helpers.Iso8601

class TimePickerSpinner : AppCompatSpinner, DialogInterface.OnClickListener {
    /**
     * Null until setOnTimeSetListener is called; only one listener is kept, and each call replaces
     * the previous one.
     */
    private var timeSetListener: ((Int, Int) -> Unit)? = null

    /**
     * The dialog opens at 12:00 until a time is picked or setTime is called.
     */
    var mHour = 12
    var mMinute = 0

    override fun performClick(): Boolean {
        // The final true argument selects the 24-hour view. The hint is set before the fields and
        // the listener, so the listener already sees mHour and mMinute updated.
        TimePickerDialog(context, { _, hour: Int, minute: Int ->
            setHint(Iso8601.fromIntegers(hour, minute))
            this.mHour = hour
            this.mMinute = minute
            timeSetListener?.invoke(hour, minute)
        }, mHour, mMinute, true).show()
        // super.performClick is never called, so the list popup never opens; true reports the
        // click as handled.
        return true
    }

    // The chosen time arrives through the TimePickerDialog callback instead.
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * There are no range checks; these values go straight into the next dialog.
     */
    fun setTime(h: Int, m: Int) {
        mHour = h
        mMinute = m
        setHint(Iso8601.fromIntegers(h, m))
    }

    // Shows the text as the spinner's single item.
    fun setHint(hint: String) {
        // A new adapter is created on each call and replaces the old items.
        adapter = ArrayAdapter<Any?>(
            context ,
            android.R.layout.simple_spinner_item ,
            arrayOf(hint)
        )
    }

    fun setOnTimeSetListener(listener: (Int, Int) -> Unit) {
        this.timeSetListener = listener
    }
}
