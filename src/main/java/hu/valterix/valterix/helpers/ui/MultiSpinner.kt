package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.util.Pair

import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.FRUtils

/**
 * Spinner that shows its items in an AlertDialog, as checkboxes or as a single-choice list. It
 * reports the result through MultiSpinnerListener.
 */
class MultiSpinner : AppCompatSpinner, DialogInterface.OnMultiChoiceClickListener,
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
    AdapterView.OnItemSelectedListener,
    DialogInterface.OnDismissListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var isMultiChoice = true
    private var items: List<Pair<String, Boolean>>? = null
    private var selected: BooleanArray? = null
    private var defaultText: String? = null
    private var listener: MultiSpinnerListener? = null

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // which indexes items. selected has the same length because setItems builds it from items.
        selected!![which] = isChecked
    }

    /**
     * A tap on an item of the single-choice list: it becomes the selection, then the spinner's
     * own handling selects it and dismisses the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        selected = FRUtils.setSelectedAt(selected!!.size, which)
        super.onClick(dialog, which)
    }

    /**
     * The positive button in both modes calls dialog.cancel(), so this is where the label is
     * refreshed and, in multi-choice mode, the listener is notified (in single-choice mode the
     * dismiss that follows notifies it). someSelected is set when any item is checked.
     */
    override fun onCancel(dialog: DialogInterface) {
        // refresh text on spinner
        val spinnerBuffer = StringBuilder()
        var someSelected = false
        for (i in items!!.indices) {
            if (selected!![i]) {
                spinnerBuffer.append((items?.get(i)?.first))
                spinnerBuffer.append(", ")
                someSelected = true
            }
        }
        val spinnerText: String? = if (someSelected) {
            val selectedText = spinnerBuffer.toString()
            // Drops the trailing ", ": "A, B, " becomes "A, B".
            if (selectedText.length > 2)
                selectedText.substring(0, selectedText.length - 2)
            else
                selectedText
        } else {
            // With nothing checked, the label falls back to the allText given to setItems.
            defaultText
        }
        // A one-entry adapter makes the closed spinner display the summary.
        adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            arrayOf(spinnerText)
        )
        // Requires a non-null listener from setItems.
        if (isMultiChoice) listener!!.onItemsSelected(selected!!)
    }

    /**
     * Before setItems no dialog opens. The click is still reported as handled.
     */
    override fun performClick(): Boolean {
        if (items != null) {
            val builder = AlertDialog.Builder(context)
            val itemsArray = Array<CharSequence?>(items!!.size, init = {
                items!![it].first
            })
            if (isMultiChoice) {
                builder.setMultiChoiceItems(itemsArray, selected, this)
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.cancel()
                }
            } else {
                adapter =
                    ArrayAdapter(context, android.R.layout.simple_spinner_item, itemsArray);
                builder.setOnDismissListener(this@MultiSpinner)
                builder.setSingleChoiceItems(
                    itemsArray,
                    FRUtils.getSelectedIndex(selected!!),
                    this@MultiSpinner
                )
                builder.setOnItemSelectedListener(this@MultiSpinner)
                // This button clears the selection and cancels the dialog, which leads to onCancel.
                builder.setPositiveButton(this.resources.getString(R.string.clear_filter)) { dialog, _ ->
                    selected = BooleanArray(selected!!.size)
                    dialog.cancel()
                }
            }

            builder.setOnCancelListener(this)
            builder.show()
        }
        return true
    }

    fun setItems(
        items: List<Pair<String, Boolean>>, allText: String?, listener: MultiSpinnerListener?
    ) {
        setItems(items, allText, listener, true)
    }

    /**
     * Replaces the items and resets the selection from each pair's second value. The spinner shows
     * allText until the dialog is next cancelled.
     */
    fun setItems(
        items: List<Pair<String, Boolean>>, allText: String?, listener: MultiSpinnerListener?,
        multiChoice: Boolean
    ) {
        this.isMultiChoice = multiChoice
        this.items = items
        this.defaultText = allText
        this.listener = listener

        selected = BooleanArray(items.size)
        for (i in items.indices)
            selected!![i] = items[i].second

        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, arrayOf(allText))
    }


    interface MultiSpinnerListener {
        fun onItemsSelected(selected: BooleanArray)
    }

    /**
     * Registered only in single-choice mode, where it notifies the listener once for a picked item
     * and for a cancel (a cancel also dismisses).
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener!!.onItemsSelected(selected!!)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Replaces selected with a new array of the same length, built by FRUtils.setSelectedAt
        // for position.
        selected = FRUtils.setSelectedAt(selected!!.size, position)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        parent.let { }
    }
}
