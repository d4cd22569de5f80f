package hu.valterix.valterix.folknaptar

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import hu.valterix.valterix.R
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.gallery.GalleryListFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.news.NewsListFragment
import hu.valterix.valterix.viewmodel.ValterixViewModel
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Activity without its own screen: it turns a search intent into a backend request handled by
 * ValterixMain, then closes.
 */
class FolknaptarSearchResultsActivity : Activity() {
    private var viewModel: ValterixViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only ACTION_SEARCH starts a request. Any other launch simply finishes.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            try {
                doSearch(query!!)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                Dialogs.showWarning(this, R.string.unableToSearchBadEnc)
            }
        }
        // Runs on every path, so this activity never stays open after handling the intent.
        finish()
    }

    /**
     * Only URLEncoder.encode throws this. onCreate catches it and shows a warning instead of
     * searching.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun doSearch(query: String) {
        val requestData = HTTPSRequestData()
        // The search target follows the screen recorded in ValterixMain.activeFragment. The
        // calendar and the search results both search events, and FolknaptarSearchResultsFragment
        // sets FRAGMENT_SEARCH. Any value without a branch sends nothing.
        when (ValterixMain.activeFragment) {
            Constants.FragmentFlag.FRAGMENT_FOLKNAPTAR, Constants.FragmentFlag.FRAGMENT_SEARCH -> {
                requestData.requestType = HTTPSRequestData.RequestType.RT_SEARCH_EVENTS
                // The query is encoded as UTF-8 so spaces, & or = cannot break the filter
                // parameter. For example, "táncház pest" becomes "t%C3%A1nch%C3%A1z+pest".
                requestData.url = "https://backend.valterix.hu/v2/events/details?dayByday=true&sort=date,time&filter[history]=false&limit=100&filter[search]=" + URLEncoder.encode(
                    query, "utf-8")
                requestData.method = HTTPMethod.GET
                ValterixMain.valterixMain!!.StartDownload(requestData)
                return
            }
            Constants.FragmentFlag.FRAGMENT_NEWS -> {
                requestData.requestType = HTTPSRequestData.RequestType.RT_SEARCH_NEWS
                requestData.url = "https://backend.valterix.hu/gleaners?sort=-published_at,-updated_at&filter[search]=" + URLEncoder.encode(
                    query, "utf-8")
                requestData.method = HTTPMethod.GET
                ValterixMain.valterixMain!!.StartDownload(requestData)
                // Reached through a static reference, so the news list fragment must already exist
                // when searching from the news screen.
                NewsListFragment.self!!.searchStarted()
                return
            }
            Constants.FragmentFlag.FRAGMENT_GALLERY -> {
                requestData.requestType = HTTPSRequestData.RequestType.RT_SEARCH_GALLERIES
                requestData.url = "https://backend.valterix.hu/albums?limit=5&search=" + URLEncoder.encode(
                    query, "utf-8")
                requestData.method = HTTPMethod.GET
                ValterixMain.valterixMain!!.StartDownload(requestData)
                GalleryListFragment.self!!.searchStarted()
                return
            }
            Constants.FragmentFlag.FRAGMENT_PROFILE -> {
                requestData.requestType = HTTPSRequestData.RequestType.RT_SEARCH_EVENTS
                viewModel = ViewModelProvider(ValterixMain.valterixMain as ViewModelStoreOwner).get(
                    ValterixViewModel::class.java)
                // This holds a whole query fragment, not a bare id. With no loaded user it stays
                // empty and the URL matches the one for the event search. A user id 42 appends
                // "&filter[user_id]=42".
                var userFilter: String? = ""
                val model = viewModel
                if (model != null) {
                    val user: LiveData<ValterixUser>? = model.user
                    if (user != null) {
                        val v = user.value
                        if (v != null) {
                            userFilter = "&filter[user_id]=" + v.userId
                        }
                    }
                }
                requestData.url = "https://backend.valterix.hu/v2/events/details?dayByday=true&sort=date,time&filter[history]=false&limit=100&filter[search]=" + URLEncoder.encode(
                    query, "utf-8") + userFilter
                requestData.method = HTTPMethod.GET
                ValterixMain.valterixMain!!.StartDownload(requestData)
                return
            }
        }
    }
}
