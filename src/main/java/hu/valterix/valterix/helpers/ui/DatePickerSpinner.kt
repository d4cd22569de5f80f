/*
 * A spinner that, when tapped, opens a Caldroid calendar dialog in which dates are toggled on and
 * off; it is not a normal dropdown. Selected dates are kept in selectedDates in the order they
 * were added. Each toggle repaints the cell, reports the date and its new state to dateSelectedCb,
 * and rewrites the spinner's single-item adapter with a summary of the selection. Minimum and
 * maximum dates are applied each time the dialog opens, and a default is filled in for any limit
 * that is unset. The dialog cannot be cancelled by tapping outside it; an OK button added to its
 * title row closes it and first calls onDismissCb.
 */
package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import hu.valterix.valterix.R
import hu.valterix.valterix.folknaptar.FolknaptarCalendarFragment
import hu.valterix.valterix.helpers.Iso8601
import hu.valterix.valterix.main.ValterixMain
import java.util.Calendar
import java.util.Date
import java.util.Vector

class DatePickerSpinner : AppCompatSpinner, DialogInterface.OnClickListener {
    /**
     * Each date is stored with its cell background from before selection, so deselecting can put
     * that background back. Null (dates given to setDates) means the cell's own background.
     */
    private val selectedDates = Vector<Pair<Date,Drawable?>>()
    /**
     * Called with the date and true when it becomes selected, or false when it is deselected.
     */
    private var dateSelectedCb: ((Date, Boolean) -> Unit)? = null
    private var onDismissCb: (()->Unit)? = null
    private var defaultText : String? = null
    /**
     * Picks the month the dialog opens on; the current month is used when this is unset.
     */
    private var defDate: Calendar? = null

    private var mMinimalDate: Calendar? = null
    private var mMaximalDate: Calendar? = null

    /**
     * A null context throws here because of the !!.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    fun setDefaultDate(defaultDate: Calendar) {
        defDate = defaultDate
    }

    /**
     * The Calendar is stored by reference, so later offset calls change the caller's own object.
     */
    fun setMinDate(c: Calendar) {
        mMinimalDate = c
    }

    fun setMaxDate(c: Calendar) {
        mMaximalDate = c
    }

    /**
     * Starts from the current minimum, or from now if there is none, and adds year, month and day
     * offsets in that order. Repeated calls add up: two calls with (0, 1, 0) move the minimum two
     * months.
     */
    fun setMinDateOffsets(yearOffset: Int, monthOffset: Int, dayOffset: Int) {
        if (mMinimalDate == null) {
            mMinimalDate = Calendar.getInstance()
        }

        if (mMinimalDate != null) {
            if (yearOffset != 0) {
                mMinimalDate!!.add(Calendar.YEAR, yearOffset)
            }

            if (monthOffset != 0) {
                mMinimalDate!!.add(Calendar.MONTH, monthOffset)
            }

            if (dayOffset != 0) {
                mMinimalDate!!.add(Calendar.DAY_OF_MONTH, dayOffset)
            }
        }
    }

    /**
     * Works the same way as setMinDateOffsets. After performClick has set its default, offsets are
     * added to that default.
     */
    fun setMaxDateOffsets(yearOffset: Int, monthOffset: Int, dayOffset: Int) {
        if (mMaximalDate == null) {
            mMaximalDate = Calendar.getInstance()
        }

        if (mMaximalDate != null) {
            if (yearOffset != 0) {
                mMaximalDate!!.add(Calendar.YEAR, yearOffset)
            }

            if (monthOffset != 0) {
                mMaximalDate!!.add(Calendar.MONTH, monthOffset)
            }

            if (dayOffset != 0) {
                mMaximalDate!!.add(Calendar.DAY_OF_MONTH, dayOffset)
            }
        }
    }

    override fun performClick(): Boolean {
        // create an instance
        val caldroidFragmentDialog: CaldroidFragment = DetachSafeCaldroidFragment()

        val bundle = Bundle()
        val dateToShow = defDate ?: Calendar.getInstance()

        // Setup dialog
        bundle.putInt(CaldroidFragment.MONTH, dateToShow.get(Calendar.MONTH) + 1)
        bundle.putInt(CaldroidFragment.YEAR, dateToShow.get(Calendar.YEAR))
        bundle.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false)
        bundle.putBoolean(CaldroidFragment.ENABLE_SWIPE, true)
        bundle.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY)
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            bundle.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultDark)
        else
            bundle.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultLight)
        caldroidFragmentDialog.arguments = bundle
        FolknaptarCalendarFragment.colorizeCalendarLines(caldroidFragmentDialog, dateToShow.get(Calendar.YEAR), dateToShow.get(Calendar.MONTH) + 1)
        // set max/min date
        if (mMaximalDate == null) {
            mMaximalDate = Calendar.getInstance()
            mMaximalDate!!.add(Calendar.YEAR, 3)
            mMaximalDate!!.set(Calendar.MONTH, Calendar.DECEMBER)
            mMaximalDate!!.set(Calendar.DAY_OF_MONTH, 31)
        }
        caldroidFragmentDialog.setMaxDate(mMaximalDate!!.time)
        if (mMinimalDate == null)
            mMinimalDate = Calendar.getInstance()
        caldroidFragmentDialog.setMinDate(mMinimalDate!!.time)
        caldroidFragmentDialog.setCaldroidListener(object : CaldroidListener() {
            override fun onSelectDate(date: Date, view: View) {
                val selectedDateColor = ColorDrawable(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                // Dates are matched with Date equality, so tapping an already-selected date
                // deselects it.
                val alreadySelected = selectedDates.find{it.first == date}
                if (alreadySelected!=null) {
                    if (alreadySelected.second != null)
                        // This puts back the background that was saved when the date was selected.
                        // Dates added by setDates have none saved, so their cell background is
                        // cleared instead.
                        caldroidFragmentDialog.setBackgroundDrawableForDate(alreadySelected.second, alreadySelected.first)
                    else
                        caldroidFragmentDialog.clearBackgroundDrawableForDate(alreadySelected.first)
                    selectedDates.remove(alreadySelected)
                    dateSelectedCb?.invoke(date, false)
                } else {
                    // record all selected dates
                    selectedDates.add(Pair(date, view.background))
                    dateSelectedCb?.invoke(date, true)
                    caldroidFragmentDialog.setBackgroundDrawableForDate(selectedDateColor, date)
                }
                // Without refreshView, the changed backgrounds do not appear until the grid is
                // redrawn.
                caldroidFragmentDialog.refreshView()
                updateSpinnerText()
            }

            override fun onChangeMonth(month: Int, year: Int) {
                FolknaptarCalendarFragment.colorizeCalendarLines(caldroidFragmentDialog, year, month)
            }

            override fun onCaldroidViewCreated() {
                val f = caldroidFragmentDialog.view
                if (f!=null) {
                    // add an OK button to the calendar layout
                    val titleView = f.findViewById<LinearLayout>(R.id.calendar_title_view)
                    if (titleView!=null) {
                        val spinner = this@DatePickerSpinner
                        val fragment = caldroidFragmentDialog
                        // The OK button goes into the parent of the title row, next to the title.
                        val buttonsContainer = titleView.parent as LinearLayout
                        // ValterixMain.valterixMain must be set, or this throws.
                        val okButton = Button(ValterixMain.valterixMain!!)
                        okButton.text = ValterixMain.valterixMain!!.getString(R.string.OK)
                        buttonsContainer.addView(okButton)
                        okButton.setOnClickListener {
                            spinner.onDismissCb?.invoke()
                            fragment.dismiss()
                        }
                        // color the recent selected dates:
                        for (d in spinner.selectedDates)
                            fragment.setBackgroundDrawableForDate(ColorDrawable(ResourcesCompat.getColor(spinner.resources, R.color.colorPrimary, null)), d.first)
                    }
                }
            }

            override fun onLongClickDate(date: Date, view: View) {

            }
        })


        // prevent dismiss on outside clicks
        caldroidFragmentDialog.isCancelable = false
        caldroidFragmentDialog.show(ValterixMain.valterixMain!!.supportFragmentManager, "TAG")
        return true
    }

    /**
     * The summary lists the first two dates in the order they were added (not sorted) and then a
     * count of the rest. One date shows "y.MM.dd"; five dates show "a b  +3". An empty selection
     * shows the choose_date string.
     */
    fun updateSpinnerText() {
        val t = if (selectedDates.isEmpty()) context.getText(R.string.choose_date) else {
            val c = Calendar.getInstance()
            c.time = selectedDates.first().first
            val sb = StringBuilder("${Iso8601.fromIntegers(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))}${
                if (selectedDates.size>1) {
                    c.time = selectedDates[1].first
                    " ${Iso8601.fromIntegers(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))}${
                        if (selectedDates.size > 2) "  +${selectedDates.size - 2}" else ""
                    }"
                } else ""
            }")
            sb.toString()
        }
        // A fresh one-item adapter replaces the old one, so the spinner displays only this text.
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, arrayOf(t))
    }

    /**
     * Dates are appended to the current selection without checking for duplicates. Their cells'
     * backgrounds from before selection are not known here, so none is stored: deselecting one
     * gives the cell its own background back.
     */
    fun setDates(dates: Set<Date>) {
        for (d in dates)
            selectedDates.addElement(Pair<Date, Drawable?>(d, null))
        updateSpinnerText()
    }

    fun setDateSelectedCallback(dscb: (Date, Boolean) -> Unit) {
        dateSelectedCb = dscb
    }

    fun setonDismissCallback(dcb: ()->Unit) {
        onDismissCb = dcb
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
