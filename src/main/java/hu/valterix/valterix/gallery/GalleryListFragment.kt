/*
 * Shows a paged list of photo galleries, optionally limited to one year and to the logged-in
 * user's own galleries, and opens a gallery's album list when a row is tapped. Creation fills the
 * year choices and starts the first download through the host activity. gotGalleries then parses a
 * JSON reply into the adapter and records the next-page state on it. Choosing a year in the
 * MultiSpinner, clearing a search or deleting a gallery each build a new request and download
 * again. The host activity, the activity-scoped ViewModel and the static self reference tie this
 * fragment to the search menu and to code elsewhere.
 */
package hu.valterix.valterix.gallery

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.widget.SearchView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.ui.MultiSpinner
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.news.NewsListFragment
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.util.Calendar

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Handles row taps and year choices itself, so it passes itself to the adapter and to
 * MultiSpinner.setItems.
 */
class GalleryListFragment : Fragment, AdapterView.OnItemClickListener, MultiSpinner.MultiSpinnerListener {
    var viewModel: ValterixViewModel? = null
    /**
     * Set only through the one-argument constructor; when true, each request adds the logged-in
     * user's id as a filter.
     */
    private var mMyGalleries = false
    var valterixMain = ValterixMain.valterixMain
    /**
     * Created in init before any lifecycle call, and reused by each view built in onCreateView.
     */
    var galleriesAdapter: GalleryListItemsArrayAdapter
    /**
     * Year text sent as the year filter; null means no year filter, which is also what choosing
     * the all-years entry sets.
     */
    private var selectedYear: String? = null
    /**
     * Index into yearFilterList of the chosen year, or -1 when none is chosen; refreshYearFilter
     * uses it to mark the checked item.
     */
    private var yearFilterSelection = -1
    private val yearFilterList: ArrayList<String> = ArrayList()

    /**
     * Runs on construction and needs ValterixMain.valterixMain set already, or the non-null
     * assertion throws.
     */
    init {
        galleriesAdapter = GalleryListItemsArrayAdapter(valterixMain!!, R.layout.gallery_item_layout, this)
    }

    /**
     * The no-argument form shows the galleries of all users.
     */
    constructor() : super() {}
    constructor(myGalleries: Boolean) : super() {
        mMyGalleries = myGalleries
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be ValterixMain or the cast throws; the ViewModel is scoped to that
        // activity, so it is shared with other screens.
        viewModel = ViewModelProvider(context as ValterixMain).get(ValterixViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static handle for the search close listener; it points at the most recently created
        // instance.
        self = this
        setHasOptionsMenu(true)
        // The year list must exist before onCreateView calls refreshYearFilter; the view is still
        // null here, so this first download shows no loading panel.
        fillYearFilterList()
        downloadGalleries()
    }

    /**
     * Adds each year from the current one down to 2006 inclusive, as text; for a current year Y
     * the list has Y − 2005 entries and index 0 is Y.
     */
    private fun fillYearFilterList() {
        val c: Int = Calendar.getInstance().get(Calendar.YEAR)
        for (i in c downTo 2006) {
            yearFilterList.add(i.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        valterixMain!!.setTitleText(R.string.gallery)
        val view = inflater.inflate(R.layout.gallery_list_fragment, container, false)
        val listView = view.findViewById<View>(R.id.galleryItemsList) as ListView
        listView.onItemClickListener = this
        listView.adapter = galleriesAdapter
        listView.setOnScrollListener(valterixMain)
        // Rebuilds the spinner from the saved selection each time the view is created.
        refreshYearFilter(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // FRAGMENT_GALLERY selects this fragment in the search close listener below.
        ValterixMain.activeFragment = Constants.FragmentFlag.FRAGMENT_GALLERY
    }

    /**
     * Opens the tapped gallery's albums in the main container; the item is asserted non-null, and
     * the back stack entry lets Back return to this list.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
        val gallery = galleriesAdapter.getItem(position)
        val galleryAlbumListFragment = GalleryAlbumListFragment(gallery!!)
        valterixMain!!.supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, galleryAlbumListFragment, "GalleryAlbumListFragment").addToBackStack("open_gallery").commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
        val searchManager = valterixMain!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView: SearchView = menu.findItem(R.id.menu_search).actionView as SearchView
        val cancelButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
        cancelButton.setImageResource(R.drawable.baseline_clear_black_18dp)
        // Dispatches on the active fragment code; any code other than search, gallery or news
        // does nothing.
        // Returning false keeps SearchView's own close handling.
        searchView.setOnCloseListener {
            searchView.setBackground(null)
            when (ValterixMain.activeFragment) {
                Constants.FragmentFlag.FRAGMENT_SEARCH -> {
                    // Null once that fragment is destroyed; its results are gone then.
                    FolknaptarSearchResultsFragment.self?.close()
                }
                Constants.FragmentFlag.FRAGMENT_GALLERY -> {
                    self!!.clearSearch()
                }
                Constants.FragmentFlag.FRAGMENT_NEWS -> {
                    NewsListFragment.self!!.clearSearch()
                }
            }
            false
        }
        // Opening the search field gives it a background and black text; the close listener
        // removes the background again.
        searchView.setOnSearchClickListener {
            searchView.setBackground(valterixMain!!.getDrawable(R.drawable.searchview_bg))
            val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
            searchText?.setTextColor(Color.BLACK)
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(valterixMain!!.componentName))
    }

    /**
     * Empties the list and shows the loading panel while a search runs; the panel lookup is
     * skipped when there is no view.
     */
    fun searchStarted() {
        galleriesAdapter.clear()
        val fragmentView = view
        fragmentView?.findViewById<View>(R.id.loadingPanel)?.visibility = View.VISIBLE
    }

    /**
     * Resets the spinner text and reloads; selectedYear is not touched, so any year filter still
     * applies.
     */
    fun clearSearch() {
        refreshYearFilter(view)
        downloadGalleries()
    }

    private fun downloadGalleries() {
        val rtData = HTTPSRequestData()
        rtData.requestType = HTTPSRequestData.RequestType.RT_GALLERY_DOWNLOAD
        // With year 2010 chosen the query reads limit=5&filter[year]=2010; without a year it is
        // only limit=5.
        val url = if (selectedYear != null) "https://backend.example/albums?limit=5&filter[year]=$selectedYear" else "https://backend.example/albums?limit=5"
        // My galleries: only those of the logged-in user.
        rtData.url = if (mMyGalleries) url + "&filter[user_id]=" + viewModel?.user?.value?.userId else url
        rtData.method = HTTPMethod.GET
        valterixMain!!.StartDownload(rtData)
        // The list is cleared after the request is handed over; rows come back only through
        // gotGalleries.
        galleriesAdapter.clear()
        val fragmentView = view
        fragmentView?.findViewById<View>(R.id.loadingPanel)?.visibility = View.VISIBLE
    }

    /**
     * Handles the reply to a gallery request: parses the root object, hides the loading panel and
     * appends each entry of its data array as an FRGallery.
     */
    fun gotGalleries(responseData: HTTPSResponseData) {
        try {
            // A null body changes nothing, so the loading panel stays as it was.
            if (null != responseData.responseBody) {
                // The cast throws if the body is not a JSON object; the catch below treats that
                // like any other parse error.
                val jsonRoot = JSONTokener(responseData.responseBody).nextValue() as JSONObject
                val albums = jsonRoot.getJSONArray("data")
                val fragmentView = view
                fragmentView?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
                // Rows are appended, not replaced; earlier rows are removed only by the clear
                // calls in downloadGalleries and searchStarted.
                for (i in 0 until albums.length()) {
                    val thisAlbum = albums.getJSONObject(i)
                    galleriesAdapter.add(FRGallery.parseJsonGallery(thisAlbum))
                }
                val nextPageUrl = jsonRoot.optString("next_page_url")
                // optString gives the text null for a JSON null value, which marks the last page;
                // otherwise the next page URL and the request behind this reply are kept on the
                // adapter.
                if (nextPageUrl != "null") {
                    galleriesAdapter.scrollToLoadMoreData = ScrollToLoadMoreData()
                    galleriesAdapter.scrollToLoadMoreData!!.originalRequest =
                        responseData.requestData
                    galleriesAdapter.scrollToLoadMoreData!!.nextPageUrl = nextPageUrl
                } else {
                    galleriesAdapter.scrollToLoadMoreData = null
                }
            }
        } catch (e: Exception) {
            // Parse errors are logged and shown; the loading panel goes. Albums added before the
            // failure stay in the list.
            e.printStackTrace()
            view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
            Dialogs.showWarning(context, R.string.serverError)
        }
    }

    /**
     * Item i is checked only when i equals yearFilterSelection, so at most one year is checked;
     * nothing happens without a view.
     */
    private fun refreshYearFilter(view: View?) {
        if (view != null) {
            val items: MutableList<Pair<String, Boolean>> = ArrayList()
            for (i in yearFilterList.indices) {
                items.add(Pair(yearFilterList[i], yearFilterSelection == i))
            }
            val yearSelect = view.findViewById<View>(R.id.multi_spinner) as MultiSpinner
            val filterString = getActiveFilterText()
            // Without an active filter, the spinner shows the "all years" text
            yearSelect.setItems(items, filterString ?: getString(R.string.all_years), this, false)
        }
    }

    /**
     * Returns the chosen year's text, or null when yearFilterSelection is -1.
     */
    private fun getActiveFilterText(): String? {
        var filterString: String? = null
        if (yearFilterSelection >= 0) filterString = yearFilterList[yearFilterSelection]
        return filterString
    }

    /**
     * Called by MultiSpinner with one flag per year; indexOf(true) takes the first checked year,
     * or -1 when none is checked, and the list reloads.
     */
    override fun onItemsSelected(selected: BooleanArray) {
        val fragmentView = view
        if (fragmentView != null) {
            val spinnerYear = fragmentView.findViewById<View>(R.id.multi_spinner) as MultiSpinner
            // The spinner's selected item is cast to String; the all-years text maps to no year
            // filter.
            val value: String? = spinnerYear.selectedItem as String
            selectedYear =
                if (value == getString(R.string.all_years)) null else value
            // Kept so the spinner shows the chosen year when the view is built again.
            yearFilterSelection = selected.indexOf(true)
            downloadGalleries()
        }
    }

    /**
     * Reloads the list after a delete and shows the warning only if the fragment still has a
     * context.
     */
    fun galleryDeleted() {
        downloadGalleries()
        val context = context
        if (context != null) {
            Dialogs.showWarning(context, R.string.galleryDeleted)
        }
    }

    companion object {
        const val TAG = "GalleryListFragment"
        /**
         * Set in onCreate; the close listener asserts it is non-null in the gallery case.
         */
        var self: GalleryListFragment? = null
    }
}
