/*
 * Shows the event list and drives type-filtered event downloads, the event-type filter spinner and
 * swipe to refresh. The list uses ValterixMain's shared allEventsAdapter unless another adapter is
 * handed in through setAdapter. Downloads are started through ValterixMain.StartDownload. Event
 * types come back through handleEventTypesDownloaded, which updates the global type list and
 * rebuilds the MultiSpinner. Filter selections are a boolean array that matches the global type
 * list index for index. activeFilterText joins the selected names, and that text serves both as
 * the spinner label and as the URL filter. The companion's self exposes the live instance from
 * onCreate until onDestroy.
 */
package hu.valterix.valterix.folknaptar

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.analytics.HitBuilders

import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FREventType
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.ui.MultiSpinner
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class FolknaptarListFragment : Fragment(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, MultiSpinner.MultiSpinnerListener {
    /**
     * May be set through setAdapter before any view exists; onCreateView falls back to the shared
     * adapter only while this is still null.
     */
    private var adapter: FolknaptarListItemsArrayAdapter? = null
    /**
     * Index i marks whether global event type i is selected; null until the spinner first reports
     * a selection.
     */
    private var eventTypeFilterSelections: BooleanArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published on the companion so that code without a reference, such as the event-type
        // download result, can reach this instance.
        self = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared when this instance goes, so the companion keeps no dead fragment.
        if (self === this) self = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.folknaptar_list_fragment, container, false)

        val folknaptarListView = view.findViewById<ListView>(R.id.folknaptarItemsList)
        folknaptarListView.onItemClickListener = this


        if (this.adapter == null) {
            this.adapter = ValterixMain.getValterixMain()!!.allEventsAdapter
        }

        folknaptarListView.adapter = this.adapter
        // The main activity itself acts as the scroll listener for the list.
        folknaptarListView.setOnScrollListener(ValterixMain.getValterixMain())

        /* Set up swipe to refresh */
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.folknaptar_list_swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener(this)

        return view
    }

    /**
     * When the view already exists the list is rebound at once; otherwise the adapter is only
     * stored and onCreateView binds it later.
     */
    fun setAdapter(adapter: FolknaptarListItemsArrayAdapter?) {
        this.adapter = adapter
        if (view != null) {
            val folknaptarListView = view!!.findViewById<ListView>(R.id.folknaptarItemsList)
            folknaptarListView.onItemClickListener = this
            folknaptarListView.adapter = this.adapter
            folknaptarListView.setOnScrollListener(ValterixMain.getValterixMain())
        }
    }

    /**
     * Does nothing when the view has not been created or is already gone, as does
     * stopWaitingCircle.
     */
    fun startWaitingCircle() {
        if (view != null)
            view!!.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
    }

    fun stopWaitingCircle() {
        if (view != null)
            view!!.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Event types are fetched only while the global list is empty; afterwards the spinner is
        // rebuilt from the cached list.
        if (FolknaptarEvent.getGlobalEventTypes().isEmpty())
            downloadEventTypes()
        else
            refreshEventTypeFilters(view)

        // Events download only when the shared adapter exists and is empty; a null adapter skips
        // the download entirely.
        if (ValterixMain.getValterixMain()!!.allEventsAdapter != null && ValterixMain.getValterixMain()!!.allEventsAdapter!!.isEmpty)
            try {
                this.downloadEvents()
            } catch (e: UnsupportedEncodingException) {
                Dialogs.showWarning(ValterixMain.getValterixMain(), e.message)
            }


        val tracker = (requireActivity().application as FRAnalyticsApplication).getDefaultTracker()
        Log.i(TAG, "Setting screen name: $TAG")
        // The tracker is unwrapped with !!, so a null default tracker throws here.
        tracker!!.setScreenName("Image~FolknaptarListFragment")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    private fun downloadEventTypes() {
        val requestData = HTTPSRequestData()
        requestData.requestType = HTTPSRequestData.RequestType.RT_GET_EVENT_TYPES
        requestData.url = "https://api.backend.example/v2/types?sort=type&filter[kind]=event"
        requestData.method = HTTPMethod.GET
        ValterixMain.getValterixMain()!!.StartDownload(requestData)
    }

    /**
     * Malformed JSON is caught and only printed. A missing data array or non-object entries are
     * skipped, and in those cases the spinner is still rebuilt from whatever types are already
     * held.
     */
    fun handleEventTypesDownloaded(response: HTTPSResponseData) {
        try {
            val jso = JSONObject(response.responseBody)

            val eventTypesData = jso.optJSONArray("data")
            if (eventTypesData != null) {
                for (i in 0 until eventTypesData.length()) {
                    val entry = eventTypesData.optJSONObject(i)
                    if (entry != null) {
                        val eventType = FREventType.parse(entry)

                        /* Replace any existing equal entry with the freshly parsed one */
                        FolknaptarEvent.getGlobalEventTypes().remove(eventType)
                        FolknaptarEvent.getGlobalEventTypes().add(eventType)
                    }
                }
            }

            refreshEventTypeFilters(view)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A stored selection is reused only when its length equals the current type count; otherwise
     * every type is shown unchecked. For types [A, B, C] with selections [false, true, true], the
     * pairs are (A, false), (B, true), (C, true) and the label is "B, C". With no selection, the
     * label falls back to the all-events string.
     */
    private fun refreshEventTypeFilters(v: View?) {
        if (v != null) {
            val eventTypes: MutableList<Pair<String, Boolean>> = ArrayList()
            for (i in 0 until FolknaptarEvent.getGlobalEventTypes().size) {
                eventTypes.add(
                        Pair(FolknaptarEvent.getGlobalEventTypes()[i].name,
                        eventTypeFilterSelections != null && eventTypeFilterSelections!!.size == FolknaptarEvent.getGlobalEventTypes().size && eventTypeFilterSelections!![i]))
            }
            (v.findViewById<View>(R.id.multi_spinner) as MultiSpinner).setItems(eventTypes, this.activeFilterText
                    ?: getString(R.string.all_events), this)
        }
    }

    /**
     * The selection is stored first, because both the download URL and the rebuilt spinner label
     * are derived from it.
     */
    override fun onItemsSelected(selected: BooleanArray) {
        eventTypeFilterSelections = selected
        try {
            downloadEvents()
            refreshEventTypeFilters(view)
        } catch (e: UnsupportedEncodingException) {
            Dialogs.showWarning(ValterixMain.getValterixMain(), e.message)
        }

    }

    @Throws(UnsupportedEncodingException::class)
    private fun downloadEvents() {
        var additionalPathPart = ""
        val activeFilterText = this.activeFilterText
        if (activeFilterText != null)
            // Selected names are URL-encoded as one comma-separated value; with no active filter,
            // the request carries no type filter at all.
            additionalPathPart = "&filter[type]=" + URLEncoder.encode(activeFilterText, "utf-8")

        val url = "https://api.backend.example/v2/events/details?dayByday=true&sort=date,time&filter[history]=false&limit=100$additionalPathPart"
        // This overload takes only a URL; how the response is parsed is handled in ValterixMain.
        ValterixMain.getValterixMain()!!.StartDownload(url)
    }

    /**
     * Returns null when there is no selection, none is checked, or no types are known. Otherwise
     * it joins the checked names with ", ": for selections [true, false, true] over types [A, B,
     * C], the result is "A, C". A selection array shorter than the type list throws out of range
     * for the missing indices; that is caught and those types are skipped.
     */
    private val activeFilterText: String?
        get() {
            if (eventTypeFilterSelections != null && FRUtils.anySelected(eventTypeFilterSelections!!) && !FolknaptarEvent.getGlobalEventTypes().isEmpty()) {
                val resultFilterString = StringBuilder()
                var firstSet = true
                for (i in 0 until FolknaptarEvent.getGlobalEventTypes().size) {
                    try {
                        if (eventTypeFilterSelections!![i]) {
                            if (firstSet)
                                firstSet = false
                            else
                                resultFilterString.append(", ")

                            resultFilterString.append(FolknaptarEvent.getGlobalEventTypes()[i].name)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        /* Do Nothing Intentionally */
                    }

                }

                return resultFilterString.toString()
            } else
                return null
        }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val valterixMain = ValterixMain.getValterixMain()!!
        val item = adapterView.adapter.getItem(position)
        // The cast assumes the adapter holds FolknaptarEvent items; the click is handed to the
        // main activity.
        valterixMain.onFolknaptarListItemClick(item as FolknaptarEvent)
    }

    interface OnFragmentInteractionListener

    override fun onRefresh() {
        if (view != null) {
            val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.folknaptar_list_swipe_refresh)
            // The pull indicator is stopped at once instead of waiting for the download to finish.
            swipeRefreshLayout.isRefreshing = false
        }
        // The shared list is emptied before the new request, so the results replace it rather than
        // being appended; a null adapter throws here.
        ValterixMain.getValterixMain()!!.allEventsAdapter!!.clear()
        try {
            this.downloadEvents()
        } catch (e: UnsupportedEncodingException) {
            Dialogs.showWarning(ValterixMain.getValterixMain(), e.message)
        }

    }

    companion object {
        const val TAG = "FolknaptarListFragment"
        /**
         * Set in onCreate and cleared in onDestroy only if it still points at the instance being
         * destroyed.
         */
        var self: FolknaptarListFragment? = null
    }
}
