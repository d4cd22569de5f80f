/*
 * Lists news items. onCreateView binds a ListView to a NewsListItemsArrayAdapter and calls
 * downloadGleaners, which hands a request to the activity's StartDownload and empties the list.
 * The response later comes back to gotNews, which parses it, fills the adapter and stores the next
 * page address for scrolling. Swipe-to-refresh and clearSearch run the same download, while
 * searchStarted only empties the list and shows the loading panel. When the menu's search view
 * closes, it resets whichever list the activity marks as active, reaching it through static self
 * references such as the one set in onCreate.
 */
package hu.valterix.valterix.news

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
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGleaner
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsFragment
import hu.valterix.valterix.gallery.GalleryListFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class NewsListFragment : Fragment(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    companion object
    {
        const val TAG = "NewsListFragment"
        // Points at the most recently created instance; the search close listener reaches this
        // fragment through it.
        var self: NewsListFragment? = null
    }

    // Kept on the fragment and created only when null, so the same adapter is reused when the view
    // is rebuilt after returning from the back stack.
    var newsAdapter: NewsListItemsArrayAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        self = this

        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        ValterixMain.valterixMain!!.setTitleText(R.string.news)

        val view = inflater.inflate(R.layout.news_list_fragment,
            container,
            false)

        val listView = view.findViewById<ListView>(R.id.newsItemsList)
        listView.onItemClickListener = this

        if(newsAdapter == null)
        {
            newsAdapter = NewsListItemsArrayAdapter(ValterixMain.valterixMain as Context, R.layout.news_item_layout, this)
        }
        listView.adapter = newsAdapter

        // Scroll events go to the activity, not to this fragment.
        listView.setOnScrollListener(ValterixMain.valterixMain)

        val swipeRefresh : SwipeRefreshLayout = view.findViewById(R.id.news_list_swipe_refresh)

        swipeRefresh.setOnRefreshListener(this@NewsListFragment)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))

        // Every view creation starts a new download, so coming back from a news item reloads the
        // list from the first page.
        downloadGleaners()

        return view
    }

    override fun onResume()
    {
        // Marks news as the active screen; the search close listener uses this flag to pick which
        // list to reset.
        ValterixMain.activeFragment = Constants.FragmentFlag.FRAGMENT_NEWS
        super.onResume()
    }

    override fun onPause()
    {
        super.onPause()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long)
    {
        // The item at the tapped position is expected to be non-null; the !! throws otherwise.
        val hir = newsAdapter!!.getItem(position)

        val newsFragment = NewsDisplayFragment(hir!!)
        val fragmentManager = ValterixMain.valterixMain!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        val backstackname="display_news"
        // Replacing with a back stack entry lets the back button return to this list, whose view
        // is then created again.
        fragmentTransaction.replace(R.id.main_fragment_container, newsFragment, "NewsDisplayFragment")
            .addToBackStack(backstackname)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        val valterixMain = ValterixMain.valterixMain!!
        inflater.inflate(R.menu.main_menu, menu)

        val searchManager: SearchManager = valterixMain.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.menu_search)
        val searchView : SearchView = searchItem.actionView as SearchView

        val closeBtn = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
        closeBtn.setImageResource(R.drawable.baseline_clear_black_18dp)

        // On close the search field loses its expanded background and the active screen is reset:
        // news and gallery reload their lists, and the search results fragment is closed if one
        // exists.
        searchView.setOnCloseListener()
        {
            searchView.background = null
            when(ValterixMain.activeFragment)
            {
                Constants.FragmentFlag.FRAGMENT_NEWS ->
                {
                    NewsListFragment.self!!.clearSearch()
                }
                Constants.FragmentFlag.FRAGMENT_GALLERY ->
                {
                    GalleryListFragment.self!!.clearSearch()
                }
                Constants.FragmentFlag.FRAGMENT_SEARCH ->
                {
                    FolknaptarSearchResultsFragment.self?.close()
                }
            }

            // Returning false leaves the SearchView's own close handling in place.
            false
        }

        // When the search field opens it gets a drawable background and black text so the text
        // stays readable on it.
        searchView.setOnSearchClickListener()
        {
            searchView.background = ValterixMain.valterixMain!!.getDrawable(R.drawable.searchview_bg)
            searchView.findViewById<EditText>(R.id.search_src_text)?.setTextColor(Color.BLACK)
        }

        // Searchable info comes from the activity's component, so submitted queries are delivered
        // to the activity's search handling.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(ValterixMain.valterixMain!!.componentName))
    }

    // Empties the list and shows the loading panel while a search runs; the results are filled in
    // elsewhere.
    fun searchStarted()
    {
        newsAdapter!!.clear()
        this.view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.VISIBLE
    }

    fun clearSearch()
    {
        downloadGleaners()
    }

    // Starts the download first, then clears the adapter and shows the loading panel; the items
    // arrive later through gotNews.
    private fun downloadGleaners()
    {
        val request = HTTPSRequestData()
        request.requestType =
            HTTPSRequestData.RequestType.RT_NEWS_DOWNLOAD
        request.url = "https://backend.radio-app.example/gleaners?sort=-published_at,-updated_at"
        request.method = HTTPMethod.GET

        ValterixMain.valterixMain!!.StartDownload(request)



        if(newsAdapter != null)
        {
            newsAdapter!!.clear()
        }

        // When this is called from onCreateView the fragment's view is not set yet, so the panel
        // keeps the visibility its layout gives it.
        val view = this.view
        val progress = view?.findViewById<View>(R.id.loadingPanel)
        if (progress != null)
        {
            progress.visibility = View.VISIBLE
        }
    }

    // Expects a JSON object whose data array holds one item per entry and whose next_page_url
    // marks the next page. A null body changes nothing, so the loading panel stays visible.
    fun gotNews(responseData: HTTPSResponseData)
    {
        var jsonRoot: JSONObject
        val data: JSONArray
        var obj: JSONObject

        try
        {
            if (responseData.responseBody != null)
            {
                jsonRoot = JSONTokener(responseData.responseBody).nextValue() as JSONObject
                data = jsonRoot.getJSONArray("data")

                val view = this.view
                val progress = view?.findViewById<View>(R.id.loadingPanel)
                if (progress != null)
                {
                    progress.visibility = View.GONE
                }

                for (i in 0 until data.length())
                {
                    obj = data.getJSONObject(i)

                    newsAdapter!!.add(FRGleaner.parseJSONGleaner(obj))
                }

                // A JSON null reads back as the text "null" and ends paging by clearing the
                // adapter's paging data. Any other value, including an empty string for a missing
                // key, is stored with the original request for the next load.
                val nextPageUrl = jsonRoot.optString("next_page_url")
                if(nextPageUrl != "null")
                {
                    newsAdapter!!.scrollToLoadMoreData = ScrollToLoadMoreData()
                    newsAdapter!!.scrollToLoadMoreData?.originalRequest = responseData.requestData
                    newsAdapter!!.scrollToLoadMoreData?.nextPageUrl = nextPageUrl
                }
                else
                {
                    newsAdapter!!.scrollToLoadMoreData = null
                }

            }
        } catch (ex: Exception)
        {
            // A parse failure is printed and shown; the loading panel goes. Items added before the
            // failure stay in the list.
            ex.printStackTrace()
            view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
            Dialogs.showWarning(context, R.string.serverError)
        }

    }

    override fun onRefresh()
    {
        val view = this.view
        val swipeRefreshLayout : SwipeRefreshLayout? = view?.findViewById(R.id.news_list_swipe_refresh)
        // The swipe spinner stops at once; the loading panel shown by downloadGleaners signals
        // progress instead.
        swipeRefreshLayout?.isRefreshing = false


        downloadGleaners()
    }

}
