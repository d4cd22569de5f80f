/*
 * Binds FolknaptarEvent items to rows inflated from folknaptar_item_layout. getView reuses a
 * recycled row or inflates a new one, then fills in the date with an optional day-name suffix, the
 * time with a local-time label, the place and city lines (hidden when empty), the title, and an
 * image loaded through Glide.
 */
package hu.valterix.valterix.folknaptar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.helpers.FRUtils

/**
 * Both constructor arguments are force-unwrapped, so a null context or a null event list throws as
 * soon as the adapter is built.
 */
class FolknaptarListItemsArrayAdapter(
    context: Context?,
    events: ArrayList<FolknaptarEvent>?
) :
    ArrayAdapter<FolknaptarEvent>(context!!, R.layout.folknaptar_item_layout, events!!) {
    var scrollToLoadMoreData: ScrollToLoadMoreData? = null
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Get the data item for this position
        val folknaptarEvent = getItem(position)

        // Check if an existing view is being reused, otherwise inflate the view
        var convertView = convertView
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            // attachToRoot is false because the list view attaches the returned row itself.
            // Attaching it here would add the row to parent twice.
            convertView = inflater.inflate(R.layout.folknaptar_item_layout, parent, false)
        }

        // A null item skips all binding, and the row is returned exactly as it was inflated or
        // recycled.
        if (folknaptarEvent != null) {
            // Lookup view for data population
            val dateTextView = convertView!!.findViewById<TextView>(R.id.folknaptarItemDate)
            val timeTextView = convertView.findViewById<TextView>(R.id.folknaptarItemTime)
            val placeTextView = convertView.findViewById<TextView>(R.id.folknaptarItemPlaceName)
            val cityTextView = convertView.findViewById<TextView>(R.id.folknaptarItemCity)
            val titleTextView = convertView.findViewById<TextView>(R.id.folknaptarItemTitle)
            val image = convertView.findViewById<ImageView>(R.id.folknaptarItemImage)

            // Populate the data into the template view using the data object
            val nextDate = folknaptarEvent.nextDate!!
            val dayName = nextDate.getDayName(nextDate.startDate)
            // The suffix is appended only when FRUtils.checkString accepts dayName. For example, a
            // fullToFromDate of D and a day name N give "D - N". A rejected name gives plain "D".
            val dayNameText =  if (FRUtils.checkString(dayName)) " - $dayName" else ""
            val date = nextDate.fullToFromDate + dayNameText
            dateTextView.text = date
            val timeString = nextDate.fullToFromTime
            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier event.
            if (timeString == null) {
                timeTextView.visibility = View.GONE
            } else {
                timeTextView.visibility = View.VISIBLE
                // A time string T is shown as "T (label)", where the label is the local_time
                // string resource.
                val text = String.format("%s (%s)", timeString, context.resources.getString(R.string.local_time))
                timeTextView.text = text
            }
            // location is force-unwrapped here, as nextDate is above, so an event missing either
            // one throws while its row is being bound.
            val placeName = folknaptarEvent.location!!.place_name
            if (FRUtils.checkString(placeName)) {
                placeTextView.text = placeName
                placeTextView.visibility = View.VISIBLE
            } else {
                placeTextView.visibility = View.GONE
            }
            val cityWithDistrict = folknaptarEvent.location!!.cityWithDistrict
            if (FRUtils.checkString(cityWithDistrict)) {
                cityTextView.text = cityWithDistrict
                cityTextView.visibility = View.VISIBLE
            } else {
                cityTextView.visibility = View.GONE
            }
            titleTextView.text = folknaptarEvent.title

            // Glide is tied to the parent view's lifecycle. Loading into a recycled ImageView
            // replaces whatever request was earlier bound to that view.
            Glide.with(parent)
                .load(folknaptarEvent.image_url)
                .fitCenter()
                .into(image)
        }

        // Return the completed view to render on screen
        return convertView!!
    }
}
