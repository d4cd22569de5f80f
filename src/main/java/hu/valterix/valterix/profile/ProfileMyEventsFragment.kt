/*
 * Shows the logged-in user's own events in a paged list, with a multi-select event-type filter,
 * pull-to-refresh and the shared search menu. The list adapter is stored on the main activity, so
 * every list operation here goes through that shared field, and onCreateView must run before
 * clicks, scrolling or refreshes arrive. Event types live in a global list that is either reused
 * or downloaded in onResume, and their parsed response is passed in through
 * handleEventTypesDownloaded. Each filter change or refresh clears the adapter and requests the
 * first page again, and scrolling near the end requests the next page.
 */
package hu.valterix.valterix.profile

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FREventType
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.folknaptar.FolknaptarListItemsArrayAdapter
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsFragment
import hu.valterix.valterix.gallery.GalleryListFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.ui.MultiSpinner
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.news.NewsListFragment
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own listener for list clicks, scrolling, filter selection and swipe refresh,
 * so all of these callbacks share the fields below.
 */
class ProfileMyEventsFragment : Fragment(), AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener, MultiSpinner.MultiSpinnerListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onAttach and used later to pop this fragment from the back stack.
     */
    private var act : FragmentActivity? = null
    /**
     * Taken from the activity's scope in onAttach, so refreshMyEventsList can read the logged-in
     * user from it during onCreateView.
     */
    private var viewModel: ValterixViewModel? = null
    /**
     * One flag per entry of the global event type list, matched by index, and null until the user
     * picks a filter. The flags are only trusted as a whole while their count equals the number of
     * types.
     */
    private var eventTypeFilterSelections: BooleanArray? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a FragmentActivity.
        act = context as FragmentActivity
        viewModel =
            ViewModelProviders.of(act!!).get(ValterixViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static reference to the latest created instance, read through getSelf.
        self = this
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the reference only if no newer instance has already replaced it.
        if (self === this) self = null
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The search view's close listener only acts on the news, gallery and search screens, so
        // closing it here just resets the background.
        inflater.inflate(R.menu.main_menu, menu)
        val manager = ValterixMain.getValterixMain()!!
            .getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchItem = menu.findItem(R.id.menu_search)
        val searchView = searchItem.actionView as SearchView

        val closeBtn = searchView.findViewById<ImageView>(R.id.search_close_btn)
        closeBtn.setImageResource(R.drawable.baseline_clear_black_18dp)

        // Returning false lets the SearchView also run its default close handling.
        searchView.setOnCloseListener {
            searchView.background = null
            when (ValterixMain.getActiveFragment()) {
                Constants.FragmentFlag.FRAGMENT_NEWS -> NewsListFragment.self!!.clearSearch()
                Constants.FragmentFlag.FRAGMENT_GALLERY -> GalleryListFragment.self!!.clearSearch()
                Constants.FragmentFlag.FRAGMENT_SEARCH -> FolknaptarSearchResultsFragment.self?.close()
            }
            false
        }

        // When the search field opens, it gets its own background and black text.
        searchView.setOnSearchClickListener {
            searchView.background = ValterixMain.getValterixMain()!!.getDrawable(R.drawable.searchview_bg)
            searchView.findViewById<EditText>(R.id.search_src_text)?.setTextColor(
                Color.BLACK
            )
        }

        // Searchable configuration comes from the main activity's component.
        searchView.setSearchableInfo(manager.getSearchableInfo(ValterixMain.getValterixMain()!!.componentName))
    }

    companion object {
        var TAG = "ProfileMyEventsFragment"
        fun newInstance(): ProfileMyEventsFragment {
            return ProfileMyEventsFragment()
        }
        /**
         * Set in onCreate and cleared in onDestroy.
         */
        private var self: ProfileMyEventsFragment? = null
        fun getSelf(): ProfileMyEventsFragment? {
            return self
        }

        fun setSelf(self: ProfileMyEventsFragment?) {
            this.self = self
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.folknaptar_list_fragment, container, false)
        val listView = rootView.findViewById<ListView>(R.id.folknaptarItemsList)
        // A new empty adapter is made on each view creation and replaces any earlier one on the
        // main activity.
        ValterixMain.getValterixMain()!!.myEventsAdapter =
            FolknaptarListItemsArrayAdapter(
                ValterixMain.getValterixMain(), ArrayList()
            )
        listView.adapter = ValterixMain.getValterixMain()!!.myEventsAdapter
        listView.onItemClickListener = this
        listView.setOnScrollListener(this)
        val fragSwipeContainer = rootView.findViewById<SwipeRefreshLayout>(
            R.id.folknaptar_list_swipe_refresh
        )
        fragSwipeContainer.setOnRefreshListener(this)
        // Needs viewModel from onAttach, otherwise it takes the not-logged-in path and pops this
        // fragment.
        refreshMyEventsList()
        ValterixMain.setActiveFragment(Constants.FragmentFlag.FRAGMENT_PROFILE)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // If the global type list is empty it is downloaded, and the spinner is filled once the
        // response is handled. Otherwise the spinner is rebuilt at once from the existing list.
        if(FolknaptarEvent.getGlobalEventTypes().isEmpty()) {
            downloadEventTypes()
        }
        else {
            refreshEventTypeFilters(view)
        }
        ValterixMain.setActiveFragment(Constants.FragmentFlag.FRAGMENT_PROFILE)
    }

    private fun downloadEventTypes() {
        val httpsRequestData = HTTPSRequestData()
        // The request type marks this as the event-type download for this screen.
        httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_GET_EVENT_TYPES_MY_EVENTS
        val strUrl = "https://backend.radio-service.example/v2/types?sort=type&filter[kind]=event"
        httpsRequestData.url = strUrl
        httpsRequestData.method = HTTPMethod.GET
        ValterixMain.getValterixMain()!!.StartDownload(httpsRequestData)
    }

    /**
     * Each parsed type replaces an equal entry, as judged by FREventType equality, and the
     * replaced entry moves to the end of the global list. On malformed JSON only the stack trace
     * is printed and the spinner is not rebuilt.
     */
    fun handleEventTypesDownloaded(response: HTTPSResponseData) {
        try {
            val obj = JSONObject(response.responseBody)
            val jsonItems = obj.optJSONArray("data")
            if(jsonItems != null) {
                val cnt = jsonItems.length()
                for (i in 0 until cnt)
                {
                    val typeJSON = jsonItems.optJSONObject(i)
                    if(typeJSON != null) {
                        val type = FREventType.parse(typeJSON)
                        FolknaptarEvent.getGlobalEventTypes()
                            .remove(type) // replace an existing entry so the latest properties are kept
                        FolknaptarEvent.getGlobalEventTypes().add(type)
                    }
                }
            }
            // Runs even when the response has no data array, so the spinner still shows any types
            // already known.
            refreshEventTypeFilters(view)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when nothing is chosen, no flag is set or no types are known. Otherwise it
     * returns the selected type names in list order, joined by ", ". For example, types [A, B, C]
     * with flags [true, false, true] give "A, C". Indexes beyond the flag array are skipped by the
     * catch.
     */
    private fun getActiveFilterText() : String? {
        var res: String? = null
        if(eventTypeFilterSelections != null && FRUtils.anySelected(eventTypeFilterSelections!!) && FolknaptarEvent.getGlobalEventTypes().isNotEmpty()) {
            val fb = StringBuilder()
            var isFirst = true
            val cnt = FolknaptarEvent.getGlobalEventTypes().size
            for (i in 0 until cnt) {
                try {
                    if (eventTypeFilterSelections!![i]) {
                        if (isFirst)
                            isFirst = false
                        else
                            fb.append(", ")
                        fb.append(FolknaptarEvent.getGlobalEventTypes()[i].name)
                    }
                } catch (ignored: ArrayIndexOutOfBoundsException) {
                }
            }
            res = fb.toString()
        }
        return res
    }

    /**
     * Does nothing when the view does not exist yet. Each type becomes a name/checked pair, and
     * all pairs are unchecked when the flag count differs from the type count. The label falls
     * back to the all-events string when no filter text exists.
     */
    private fun refreshEventTypeFilters(v : View?) {
        if (v != null) {
            val items = ArrayList<Pair<String, Boolean>>()
            val cnt = FolknaptarEvent.getGlobalEventTypes().size
            for (i in 0 until cnt) {
                val item = FolknaptarEvent.getGlobalEventTypes()[i]
                items.add(
                    Pair(
                        item.name,
                        eventTypeFilterSelections != null && eventTypeFilterSelections!!.size == FolknaptarEvent.getGlobalEventTypes().size && eventTypeFilterSelections!![i]
                    )
                )
            }
            val multi = v.findViewById<View>(R.id.multi_spinner) as MultiSpinner
            var text = getActiveFilterText()
            if(text == null) {
                text = getString(R.string.all_events)
            }
            multi.setItems(items, text, this@ProfileMyEventsFragment)
        }
    }

    /**
     * Stores the new flags, empties the list, reloads the first page with the filter and updates
     * the spinner label. An encoding failure from building the URL is shown as a warning.
     */
    override fun onItemsSelected(selected: BooleanArray) {
        eventTypeFilterSelections = selected
        try {
            ValterixMain.getValterixMain()!!.myEventsAdapter!!.clear()
            refreshMyEventsList()
            refreshEventTypeFilters(view)
        } catch (err: UnsupportedEncodingException) {
            Dialogs.showWarning(ValterixMain.getValterixMain(), err.message)
        }
    }

    fun refreshMyEventsList() {
        // Clearing the pending next page stops onScroll from following an older page link until
        // something sets it again.
        ValterixMain.getValterixMain()!!.myEventsAdapter!!.scrollToLoadMoreData = null
        var user: ValterixUser? = null
        // The user stays null when there is no view model or it holds no user.
        if (viewModel != null) {
            user = viewModel!!.getUser()?.value
        }
        if(user != null) {
            // Asks for the user's events, newest update first, at most 100 per page.
            var strUrl = ("https://backend.radio-service.example/v2/events" +
                    "?filter[user_id]=" + user.userId +
                    "&sort=-updated_at" +
                    "&limit=" + 100)
            val httpsRequestData = HTTPSRequestData()
            httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_MY_EVENTS_DOWNLOAD
            val filterStr = getActiveFilterText()
            filterStr?.let {
                // The filter text is form-encoded in UTF-8, so "A, C" becomes "A%2C+C".
                strUrl += ("&filter[type]=" + URLEncoder.encode(
                    filterStr,
                    "utf-8"
                ))
            }
            httpsRequestData.url = strUrl
            httpsRequestData.method = HTTPMethod.GET
            ValterixMain.getValterixMain()!!.StartDownload(httpsRequestData)
        }
        else {
            // Without a logged-in user, the toast is shown and this fragment is popped from the
            // back stack once the running transaction (this view may be created in one) is done.
            val toast = Toast.makeText(context, this.getResources().getString(R.string.unexpectederror_logout_and_login), Toast.LENGTH_LONG);
            toast.show();
            //close fragment
            act!!.supportFragmentManager.popBackStack()
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, l: Long) {
        // Passes the event at the clicked position to the main activity.
        ValterixMain.getValterixMain()!!.onFolknaptarListItemClick(ValterixMain.getValterixMain()!!.myEventsAdapter!!.getItem(position))
    }

    override fun onScroll(
        absListView: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        // load the next page when the end of the list comes near
        if (firstVisibleItem + visibleItemCount > totalItemCount - 5) {
            // No page is requested while a download is running, which keeps repeated scroll
            // callbacks from starting duplicates.
            if (!ValterixMain.getValterixMain()!!.isDownloading()) {
                val adapter = ValterixMain.getValterixMain()!!.myEventsAdapter
                if (adapter!!.scrollToLoadMoreData != null) {
                    val data = adapter.scrollToLoadMoreData
                    // The original request object is reused and its URL is replaced in place with
                    // the next-page URL.
                    val request = data!!.originalRequest
                    request!!.url = data.nextPageUrl
                    ValterixMain.getValterixMain()!!.StartDownload(request)
                }
            }
        }
    }

    /**
     * Required by the scroll listener and left empty.
     */
    override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}

    /**
     * The refresh indicator is turned off at once instead of waiting for the download. The list is
     * then emptied and the first page is requested again.
     */
    override fun onRefresh() {
        if (view != null) {
            val swipeLayout =
                view!!.findViewById<SwipeRefreshLayout>(R.id.folknaptar_list_swipe_refresh)
            swipeLayout.isRefreshing = false
        }
        ValterixMain.getValterixMain()!!.myEventsAdapter!!.clear()
        try {
            refreshMyEventsList()
        } catch (e: UnsupportedEncodingException) {
            Dialogs.showWarning(
                ValterixMain.getValterixMain(),
                e.message
            )
        }
    }
}
