/*
 * Shows cached events as Google Map markers and opens their details when a marker's info window is
 * clicked. Events are grouped in the static coordinateBasedEventCache, which is keyed by event id
 * plus coordinate strings. onMapReady installs a custom info window and click handling, adds one
 * marker per cache entry and moves the camera. The cache must therefore be filled before the map
 * becomes ready, because markers are added only at that moment. The host activity must implement
 * OnFragmentInteractionListener, and the static ValterixMain.valterixMain must be set, since the
 * info window views and the click handling use it.
 */
package hu.valterix.valterix.folknaptar

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

import kotlin.text.trimIndent

class FolknaptarMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    /**
     * Cache key made of an event id and its latitude and longitude strings. Two keys are equal
     * only when all three values match.
     */
    class EventCoordinates(var id: Int, var la: String?, var lo: String?) {
        override fun equals(obj: Any?): Boolean {
            var result = false
            try {
                // A null argument, or one of another type, throws inside the try block, and the
                // exception is swallowed, so equals returns false.
                val other = obj as EventCoordinates?
                result = id == other!!.id && other.la == la && other.lo == lo
            } catch (e: Exception) {
            }
            return result
        }

        override fun hashCode(): Int {
            // The hash sums the id and the string hashes, so equal keys hash alike. For example,
            // id 3 with null la and lo hashes to 3.
            var result = id
            result += if (la == null) 0 else la.hashCode()
            result += if (lo == null) 0 else lo.hashCode()
            return result
        }
    }

    private var googleMap: GoogleMap? = null

    /**
     * Becomes true once onMapReady has stored the map. Before that, googleMap is null.
     */
    var mapReady = false
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Fixed camera target used by adjustZoom.
     */
    private val bpLat = 47.497913
    private val bpLng = 19.040236
    /**
     * Read once, when the fragment is constructed, from the static ValterixMain field. It is used
     * as the Context for info window views and for navigation on click.
     */
    private val valterixMain: ValterixMain? = ValterixMain.valterixMain
    var visible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Publishes the most recently created instance through the companion's self field.
        self = this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.folknaptar_map_fragment, container, false)

        // Obtain the MapFragment and get notified when the map is ready to be used.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragmentMap)
        (mapFragment as SupportMapFragment?)!!.getMapAsync(this)
        return view
    }

    fun onButtonPressed(uri: Uri?) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the listener fails immediately.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        val application = requireActivity().application
        // The cast requires the application to be an FRAnalyticsApplication, and the tracker must
        // be non-null. Each resume sends one screen-view hit.
        val tracker = (application as FRAnalyticsApplication).getDefaultTracker()
        Log.i(TAG, "Setting screen name: " + TAG)
        tracker!!.setScreenName("Image~" + TAG)
        tracker.send(
            HitBuilders.ScreenViewBuilder().build()
        )
    }

    // At this point, the map should be ready to use
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setInfoWindowAdapter(object: GoogleMap.InfoWindowAdapter {
            // Returning a view from getInfoWindow replaces the whole default window frame, so both
            // callbacks build the same custom view.
            override fun getInfoWindow(marker: Marker): View? {
                return getInfoContents(marker)
            }

            override fun getInfoContents(marker: Marker): View? {
                val info = LinearLayout(valterixMain)
                info.orientation = LinearLayout.VERTICAL
                info.setBackgroundResource(R.drawable.map_infowindow_bg)
                val title = TextView(this@FolknaptarMapFragment.valterixMain)
                title.setTextColor(Color.BLACK)
                title.gravity = Gravity.CENTER
                title.text = marker.title
                val snippet = TextView(valterixMain)
                snippet.text = marker.snippet
                // setTextAppearance(int) exists only from API 23. Older devices keep the default
                // styling, with only the black, centred title applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextAppearance(R.style.TextColorSourceSansProSemiBold16Style)
                    snippet.setTextAppearance(R.style.TextColorSourceSansPro12Style)
                }
                val metrics = resources.displayMetrics
                // Margins are converted from dp to pixels: 10dp at the sides and 5dp vertically.
                // The snippet has no top margin, so it sits directly under the title's 5dp bottom
                // margin.
                val space = FRUtils.dpToPx(5, metrics)
                val wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT
                val matchParent = RelativeLayout.LayoutParams.MATCH_PARENT
                val sideMargin = FRUtils.dpToPx(10, metrics)
                val titleLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
                titleLayoutParams.setMargins(sideMargin, space, sideMargin, space)
                title.layoutParams = titleLayoutParams
                val snippetLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
                snippetLayoutParams.setMargins(sideMargin, 0, sideMargin, space)
                snippet.layoutParams = snippetLayoutParams
                info.addView(title)
                info.addView(snippet)
                return info
            }
        })
        googleMap.setOnInfoWindowClickListener(this)
        this.googleMap = googleMap
        mapReady = true
        // Markers are added only here. Events cached after this point appear only when a new map
        // becomes ready.
        addEventMarkersToMap()
        adjustZoom()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visible = isVisibleToUser
    }

    /**
     * Each cache entry becomes exactly one marker.
     */
    private fun addEventMarkersToMap() {
        val eventLists: Collection<ArrayList<FolknaptarEvent>> = coordinateBasedEventCache.values
        for (eventList in eventLists) {
            addMarker(eventList)
        }
    }

    private fun addMarker(events: ArrayList<FolknaptarEvent>) {
        // An empty group is skipped. Position and address come from the first event only. A
        // location at exactly 0.0, 0.0 is treated as having no coordinates and gets no marker.
        if (events.size > 0) {
            val event = events[0]
            val lat = event.location!!.latitude
            val lon = event.location!!.longitude
            if (lat != 0.0 || lon != 0.0) {
                // A single event shows its own title. A group of, say, 3 shows the
                // num_of_events_on_place string formatted with 3.
                val title = if (events.size == 1) event.title else resources.getString(R.string.num_of_events_on_place, events.size)
                // Each trimIndent block reduces to a newline followed by the value. With place P,
                // address A and zipCity Z, the snippet becomes "P\nA\nZ", and any part that fails
                // checkString is dropped.
                val placeName = (if (FRUtils.checkString(event.location!!.place_name)) event.location!!.place_name else "") +
                        if (FRUtils.checkString(event.location!!.address))
                            """
     
     ${event.location!!.address}
     """.trimIndent()
                        else ""
                val snippet = "" + placeName +
                        if (FRUtils.checkString(event.location!!.zipCity)) """
     
     ${event.location!!.zipCity}
     """.trimIndent() else ""
                val coordinates = LatLng(lat, lon)
                val marker = googleMap!!.addMarker(
                    MarkerOptions()
                        .position(coordinates)
                        .title(title)
                        .snippet(snippet)
                )
                // The tag keeps the whole event group, which onInfoWindowClick reads back.
                // addMarker may return null, in which case no tag is set.
                marker?.tag = events
            }
        }
    }

    private fun adjustZoom() {
        val latLng = LatLng(bpLat, bpLng)
        // The camera jumps without animation to the fixed target at zoom level 5.
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5.0f))
    }

    override fun onInfoWindowClick(marker: Marker) {
        // The tag must hold the event list set in addMarker. A marker without a tag throws here.
        val events = (marker.tag as ArrayList<FolknaptarEvent>?)!!
        // One event opens its detail through the main activity. Several events open a new list
        // fragment whose adapter is built over this same list. That fragment replaces the main
        // container and is pushed on the back stack, so Back returns to the map.
        if (events.size == 1) {
            valterixMain!!.onFolknaptarListItemClick(events[0])
        } else if (events.size > 1) {
            val placeEventsAdapter = FolknaptarListItemsArrayAdapter(valterixMain, events)
            val listFragment = FolknaptarListFragment()
            listFragment.setAdapter(placeEventsAdapter)
            val fragmentManager = valterixMain!!.supportFragmentManager
            fragmentManager.beginTransaction().replace(R.id.main_fragment_container, listFragment, "FolknaptarListFragment")
                .addToBackStack("open_list_of_events_in_one_place").commit()
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    companion object {
        const val TAG = "FolknaptarMapFragment"
        var self: FolknaptarMapFragment? = null

        /**
         * Events grouped by event id and location coordinates.
         */
        var coordinateBasedEventCache: HashMap<EventCoordinates, ArrayList<FolknaptarEvent>> = HashMap()
        /**
         * The cache is static, so it outlives fragment instances. A repeated event, judged by
         * FolknaptarEvent.equals, is not added twice. An event without a location throws at the
         * force-unwrap.
         */
        fun addEventToCoordinateBasedEventCache(event: FolknaptarEvent) {
            val coordinates = EventCoordinates(event.id, event.location!!.getLatitudeString(), event.location!!.getLongitudeString())
            // Because the id is part of the key, one list only ever gathers events that share both
            // the id and the coordinate strings.
            if (coordinateBasedEventCache.containsKey(coordinates)) {
                val events = coordinateBasedEventCache[coordinates]!!
                if (!events.contains(event)) {
                    events.add(event)
                }
            } else {
                val newEventList = ArrayList<FolknaptarEvent>()
                newEventList.add(event)
                coordinateBasedEventCache[coordinates] = newEventList
            }
        }
    }
}
