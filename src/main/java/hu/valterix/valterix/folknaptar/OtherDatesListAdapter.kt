/*
 * Renders each FRTimeDetail as one row of a list: the date and time range, a stripe on every other
 * row, and an alternative title, note and location, each shown only when it has content. getView
 * inflates a new row or reuses a recycled one, then sets every optional view to either VISIBLE or
 * GONE. setEventBaseLocation provides the location used for comparison, so a row shows an address
 * only when its location differs from that base.
 */
package hu.valterix.valterix.folknaptar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLocationDetail
import hu.valterix.valterix.data.FRTimeDetail
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

class OtherDatesListAdapter(
    context: Context,
    resource: Int,
    objects: MutableList<FRTimeDetail>
) : ArrayAdapter<FRTimeDetail>(context, resource, objects) {
    /**
     * Left null, it hides the alternative location on every row, because the check in getView
     * needs both locations.
     */
    private var eventBaseLocation: FRLocationDetail? = null

    /**
     * This does not call notifyDataSetChanged, so rows already drawn keep their old location text
     * until the list redraws them.
     */
    fun setEventBaseLocation(
        locD: FRLocationDetail?
    ) {
        eventBaseLocation = locD
    }

    override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        // A recycled row still holds the previous item's stripe and visibilities, which is why
        // every branch below sets both states explicitly.
        val v: View =
            convertView ?: LayoutInflater.from(context).inflate(
                R.layout.folknaptart_other_dates_row_layout,
                parent,
                false
            )

        val item: FRTimeDetail = getItem(position)!!
        val dateTextView = v.findViewById<TextView?>(R.id.col1)
        val timeTextView = v.findViewById<TextView?>(R.id.col2)
        val fullLayout = v.findViewById<View?>(R.id.other_dates_row_full_layout)

        dateTextView.text = item.fullToFromDate
        timeTextView.text = item.fullToFromTime

        // Positions 0, 2 and 4 get the stripe colour; odd positions clear it, so a recycled
        // striped row does not stay striped.
        if (position % 2 == 0) {
            fullLayout.setBackgroundColor(
                ValterixMain.valterixMain!!.resources.getColor(R.color.colorMpTextBgStripe)
            )
        } else {
            fullLayout.background = null
        }

        // optional alt title
        val altTitleTextView = v.findViewById<TextView?>(R.id.alt_title)
        if (FRUtils.checkString(item.alt_title)) {
            altTitleTextView.visibility = View.VISIBLE
            altTitleTextView.text = item.alt_title
        } else {
            altTitleTextView.visibility = View.GONE
        }

        // optional alt note
        val altNoteTextView = v.findViewById<TextView?>(R.id.alt_note)
        if (FRUtils.checkString(item.note)) {
            altNoteTextView.visibility = View.VISIBLE
            altNoteTextView.text = item.note
        } else {
            altNoteTextView.visibility = View.GONE
        }

        // optional alt location
        val altLocationTextView = v.findViewById<TextView?>(R.id.alt_location)
        // For example, a base id of 5 and an item location id of 7 with a usable address shows
        // that address; an item id of 5 hides it as the event's own place.
        if (eventBaseLocation != null && item.locationDetail != null &&
            eventBaseLocation!!.id != item.locationDetail!!.id &&
            FRUtils.checkString(item.locationDetail!!.fullStreetAddressWithCityAndZip)
        ) {
            altLocationTextView.visibility = View.VISIBLE
            altLocationTextView.text = item.locationDetail!!.fullStreetAddressWithCityAndZip
        } else {
            altLocationTextView.visibility = View.GONE
        }
        return v
    }
}
