/*
 * Shows the full details of one calendar event in a fragment: the text fields, organizer block,
 * image, links, a static map, upcoming other dates, and share, edit, copy and delete actions for
 * permitted users. onCreateView takes the event from ValterixMain.selectedEvent and draws it right
 * away; if its details are not yet downloaded it sends a GET request, and handleDetailedEvent
 * later parses the reply into the same event and redraws. Deleting sends a DELETE request, and
 * eventDeleted then removes the event from the main screen's adapters and leaves the fragment. The
 * latest created instance is kept in the companion's self.
 */
package hu.valterix.valterix.folknaptar

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRTimeDetail
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.ui.NonScrollListView
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for map readiness and its own button clicks, so it passes itself to getMapAsync and to
 * every setOnClickListener call.
 */
class FolknaptarViewEvent : Fragment(), OnMapReadyCallback, View.OnClickListener {

    interface OnFragmentInteractionListener

    /**
     * The event on screen, taken from ValterixMain.selectedEvent in onCreateView; nearly every
     * method dereferences it with !!, so they must run only after onCreateView.
     */
    private var mEvent: FolknaptarEvent? = null
    /**
     * Scoped to the activity, so the logged-in user read in showEvent is the one the activity and
     * its other fragments share.
     */
    private var viewModel: ValterixViewModel? = null
    var loggedInUser: ValterixUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Overwritten by each new instance, so self always holds the most recently created view.
        self = this
        viewModel = ViewModelProvider(requireActivity())[ValterixViewModel::class.java]
        try {
            val tracker = (requireActivity().application as FRAnalyticsApplication).getDefaultTracker()
            Log.i(TAG, "Setting screen name: $TAG")
            tracker!!.setScreenName("Image~FolknaptarViewEvent")
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.folknaptar_event_expanded_fragment, container, false)
        mEvent = ValterixMain.selectedEvent
        // Without details only the basic fields are drawn now; the other-dates list waits for
        // handleDetailedEvent, which calls showOtherEventDates once the download lands.
        if (!mEvent!!.detailsDownloaded) {
            downloadEventDetails(mEvent!!.id)
        } else {
            showOtherEventDates(v)
        }
        showEvent(v)
        return v
    }

    private fun showEvent(vv: View?) {
        // Runs only with a view, so a redraw after the view is destroyed does nothing; it can run
        // twice, once on open and again after the download, so each field sets its visibility
        // anew.
        vv?.run {

            setTvText(vv, R.id.eventDetailsTitle, mEvent!!.title)
            setTvText(vv, R.id.eventDetailsPlaceName, mEvent!!.location!!.place_name)
            setTvText(vv, R.id.eventDetailsAddress, mEvent!!.location!!.fullStreetAddressWithCityAndZip)
            setTvText(vv, R.id.eventDetailsCountry, mEvent!!.location!!.country)
            val date = mEvent!!.nextDate!!.getFullToFromDateWithDayNames()
            if (date == null) {
                setTvText(vv, R.id.eventDetailsDate, "-")
            } else {
                setTvText(vv, R.id.eventDetailsDate, date)
            }
            val time = mEvent!!.nextDate!!.fullToFromTime
            val eventDetailsTime = findViewById<TextView>(R.id.eventDetailsTime)
            // Starts true and turns false once any organizer field has text; later it is reused to
            // choose section backgrounds.
            var noData = true
            if (time == null) {
                eventDetailsTime.visibility = View.GONE
            } else {
                eventDetailsTime.visibility = View.VISIBLE
                eventDetailsTime.text = String.format("%s (%s)", time,
                        this@FolknaptarViewEvent.resources.getString(R.string.local_time))
            }

            setTvText(vv, R.id.eventDetailsDescription, mEvent!!.description)

            val tvEventOrgOrganization = findViewById<TextView>(R.id.tvEventOrgOrganization)
            var orgValue = mEvent!!.org_name
            if (FRUtils.checkString(orgValue)) {
                tvEventOrgOrganization.text = orgValue
                noData = false
            } else {
                tvEventOrgOrganization.visibility = View.GONE
            }
            val tvEventOrgContact = findViewById<TextView>(R.id.tvEventOrgContact)
            orgValue = mEvent!!.org_contact
            if (FRUtils.checkString(orgValue)) {
                tvEventOrgContact.text = orgValue
                noData = false
            } else {
                tvEventOrgContact.visibility = View.GONE
            }
            val tvEventOrgPhone = findViewById<TextView>(R.id.tvEventOrgPhone)
            orgValue = mEvent!!.org_phone
            if (FRUtils.checkString(orgValue)) {
                tvEventOrgPhone.text = orgValue
                noData = false
            } else {
                tvEventOrgPhone.visibility = View.GONE
            }
            val tvEventOrgEmail = findViewById<TextView>(R.id.tvEventOrgEmail)
            orgValue = mEvent!!.org_email
            if (FRUtils.checkString(orgValue)) {
                tvEventOrgEmail.text = orgValue
                noData = false
            } else {
                tvEventOrgEmail.visibility = View.GONE
            }
            val organizerLabel = findViewById<View>(R.id.organizerLabel)
            // When the label is missing from the layout, noData is forced to false even though no
            // organizer field was shown.
            if (noData && organizerLabel != null) {
                organizerLabel.visibility = View.GONE
            } else {
                noData = false
            }
            val image = findViewById<ImageView>(R.id.eventDetailsImage)
            if (FRUtils.checkString(mEvent?.image_url)) {
                Glide.with(this@FolknaptarViewEvent).load(mEvent?.image_url).fitCenter().into(image)
            } else {
                image.visibility = View.GONE
            }
            val eventLinksFullLayout = findViewById<View>(R.id.eventLinksFullLayout)
            if (mEvent?.links != null && mEvent!!.links!!.isNotEmpty()) {
                val eventLinksLayout = findViewById<LinearLayout>(R.id.eventLinksLayout)
                eventLinksLayout.removeAllViews()
                for (link in mEvent!!.links!!) {
                    eventLinksLayout.addView(FRUtils.createLinkTextView(ValterixMain.valterixMain!!, link))
                }
                // the noData flag reused here, so it is one if no data previously
                if (noData) {
                    eventLinksFullLayout.background = null
                }
            } else {
                eventLinksFullLayout.visibility = View.GONE
                // Flipping makes the map section take the stripe when the links section is gone:
                // organizer shown and no links gives false→true, stripe; no organizer and no links
                // gives true→false, no stripe; with links present, noData keeps its value from the
                // organizer block.
                noData = !noData
            }
            val map = childFragmentManager.findFragmentById(R.id.eventDetailsMap) as SupportMapFragment?
            map?.getMapAsync(this@FolknaptarViewEvent)
            // the noData flag reused here, it decides whether the map section gets the stripe background
            if (noData) {
                val mapBgLayout = findViewById<View>(R.id.eventDetailsMapBgLayout)
                mapBgLayout.setBackgroundColor(ValterixMain.valterixMain!!.resources.getColor(R.color.colorMpTextBgStripe))
            }

            loggedInUser = viewModel!!.user.value
            if (loggedInUser != null) {
                // show delete, edit, copy buttons if logged in user created the event or is admin
                val ll_eventExpUserButtons = findViewById<LinearLayout>(R.id.ll_eventExpUserButtons)
                // The creator of the event or any role starting with "admin" gets the delete, edit
                // and copy buttons; role!! throws if the user is not the creator and has no role.
                if (loggedInUser!!.userId == mEvent!!.user || loggedInUser?.role!!.startsWith("admin")) {
                    ll_eventExpUserButtons.visibility = View.VISIBLE
                    findViewById<AppCompatImageButton>(R.id.btneventsExpDeleteEvent).setOnClickListener(this@FolknaptarViewEvent)
                    findViewById<AppCompatImageButton>(R.id.btneventsExpEditEvent).setOnClickListener(this@FolknaptarViewEvent)
                    findViewById<AppCompatImageButton>(R.id.btneventsExpCopyEvent).setOnClickListener(this@FolknaptarViewEvent)
                } else {
                    ll_eventExpUserButtons.visibility = View.GONE
                }

            }

            // Add compound drawable sizes for SDK versions less than Marshmallow
            val mapIconDrawable = ValterixMain.valterixMain!!.resources.getDrawable(R.drawable.map_icon_drawable)
            setCompoundDrawable(vv, R.id.eventDetailsPlaceLabel, mapIconDrawable)
            val dateIconDrawable = ValterixMain.valterixMain!!.resources.getDrawable(R.drawable.time_and_date_icon_drawable)
            setCompoundDrawable(vv, R.id.eventDetailsTimeAndDateLabel, dateIconDrawable)
            findViewById<View>(R.id.btneventsExpShare).setOnClickListener(this@FolknaptarViewEvent)
        }

    }

    /**
     * Hides the TextView with id res when the text fails FRUtils.checkString and shows it
     * otherwise, then sets the text even when it is hidden.
     */
    private fun setTvText(v: View, res: Int, text: String?) {
        val tv = v.findViewById<TextView>(res)
        // Hidden without text and shown again when a later call, e.g. after the details download,
        // passes a non-empty text.
        if (!FRUtils.checkString(text)) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
        }
        tv.text = text
    }

    private fun setCompoundDrawable(v: View, res: Int, drawable: Drawable) {
        // On Marshmallow and later nothing is changed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val tv = v.findViewById<TextView>(res)
            // A 16 dp size in pixels, e.g. density 2.0 gives 32.0, rounded to bounds of 32 by 32.
            val size = (16 * ValterixMain.valterixMain!!.resources.displayMetrics.density)
            drawable.setBounds(0, 0, size.roundToInt(), size.roundToInt())
            drawable.setTint(ValterixMain.valterixMain!!.resources.getColor(R.color.colorPrimary))
            tv.setCompoundDrawables(drawable, null, null, null)
        }
    }

    /**
     * Fires a GET for the event with this id through ValterixMain.StartDownload, which returns no
     * result here; the reply is expected to reach handleDetailedEvent.
     */
    private fun downloadEventDetails(id: Int) {

        val data = HTTPSRequestData().apply {
            requestType = HTTPSRequestData.RequestType.RT_EVENT_DETAILS_DOWNLOAD
            url = "https://api.events-backend.example/v2/events/$id"
            method = HTTPMethod.GET

        }

        ValterixMain.valterixMain!!.StartDownload(data)

    }

    /**
     * Parses the "data" object of the reply into mEvent and redraws the details and other dates; a
     * body that is not valid JSON or lacks "data" is logged and the screen stays as it was.
     */
    fun handleDetailedEvent(response: HTTPSResponseData) {

        try {
            val url = response.requestData.url
            // Only a response whose URL ends with "/" and this event's id is applied; responses for
            // other events are ignored.
            if (url!!.endsWith("/" + mEvent!!.id)) {


                val dataJo = JSONObject(response.responseBody).getJSONObject("data")
                mEvent!!.parseJsonEvent(dataJo)
                // The current view is passed, which is null after the view is destroyed, so both
                // redraws then do nothing.
                showEvent(view)
                showOtherEventDates(view)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Lists only the other dates whose start is later than now, and hides the whole section when
     * none remain.
     */
    private fun showOtherEventDates(v: View?) {

        // Only upcoming other dates should be shown
        // filter past ones
        val currentDates = ArrayList<FRTimeDetail>()
        v?.run {
            val layout = findViewById<LinearLayout>(R.id.otherDatesLayout)
            // With just one date the list is never filled, so the section is hidden even if that
            // date is in the future; with three dates, one of them past, two rows are shown.
            if (mEvent!!.otherDates.size > 1) {
                val today = Calendar.getInstance()
                for (date in mEvent!!.otherDates) {
                    if (date.startDate!!.after(today)) {
                        currentDates.add(date)
                    }
                }
            }
            if (currentDates.isNotEmpty()) {
                val otherDatesList = findViewById<View>(R.id.otherDatesList) as NonScrollListView
                val adapter = OtherDatesListAdapter(ValterixMain.valterixMain!!,
                        R.layout.folknaptart_other_dates_row_layout, currentDates)
                adapter.setEventBaseLocation(mEvent!!.location)
                otherDatesList.adapter = adapter
                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btneventsExpDeleteEvent) {
            eventExpandedDeleteEvent()
        } else if (v.id == R.id.btneventsExpShare) {
            FRUtils.share(mEvent!!.shareLinkPart)
        } else if (v.id == R.id.btneventsExpEditEvent) {
            if (mEvent != null) {
                // Marks the details stale so that returning to this screen after editing downloads
                // them again; copying leaves the flag as it is.
                mEvent!!.detailsDownloaded = false
            }
            eventExpandedEditEvent(false)
        } else if (v.id == R.id.btneventsExpCopyEvent) {
            eventExpandedEditEvent(true)
        }

    }

    /**
     * Replaces the main container with the add-event form, filled from mEvent and in copy or edit
     * mode, and puts it on the back stack so Back returns here.
     */
    private fun eventExpandedEditEvent(copy: Boolean) {
        ValterixMain.valterixMain!!.supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, FolknaptarAddEventFragment(mEvent!!, copy), FolknaptarAddEventFragment.TAG)
                .addToBackStack("edit_event").commit()
    }

    /**
     * Sends an authorized DELETE for mEvent; loggedInUser must be set, which holds because the
     * delete button gets its listener only for a logged-in owner or admin.
     */
    private fun eventExpandedDeleteEvent() {

        val request = HTTPSRequestData().apply {
            headers = HashMap()
            headers!!["Authorization"] = "Bearer " + loggedInUser!!.accessToken
            requestType = HTTPSRequestData.RequestType.RT_DELETE_EVENT
            method = HTTPMethod.DELETE
            url = "https://api.events-backend.example/v2/events/" + mEvent!!.id
        }

        ValterixMain.valterixMain!!.StartDownload(request)

    }

    /**
     * Removes the event from each list adapter that exists, shows a toast, and pops the back stack
     * right away to leave this screen.
     */
    fun eventDeleted() {
        if (ValterixMain.valterixMain!!.allEventsAdapter != null) {
            ValterixMain.valterixMain!!.allEventsAdapter!!.remove(mEvent)
        }
        if (ValterixMain.valterixMain!!.calendarEventsAdapter != null) {
            ValterixMain.valterixMain!!.calendarEventsAdapter!!.remove(mEvent)
        }
        if (ValterixMain.valterixMain!!.myEventsAdapter != null) {
            ValterixMain.valterixMain!!.myEventsAdapter!!.remove(mEvent)
        }
        Toast.makeText(ValterixMain.valterixMain, getText(R.string.eventDeleted), Toast.LENGTH_LONG).show()
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Puts one marker titled with the event name at the stored coordinates, zooms to 14 when
        // the location has an address string and to 6 otherwise, and turns off all gestures so the
        // map stays still.
        val position = LatLng(mEvent!!.location!!.latitude, mEvent!!.location!!.longitude)
        googleMap.addMarker(MarkerOptions().position(position).title(mEvent!!.title))
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
                if (FRUtils.checkString(mEvent!!.location!!.address)) 14f else 6f))
        googleMap.uiSettings.setAllGesturesEnabled(false)
    }

    companion object {
        /**
         * Used as the log tag and as the tag in the screen-name log line.
         */
        const val TAG = "FolknaptarViewEvent"
        var self: FolknaptarViewEvent? = null
    }
}
