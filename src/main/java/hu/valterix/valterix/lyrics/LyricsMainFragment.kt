/*
 * Runs the lyrics search screen. Each time the view is created, a request for the total lyric
 * count starts. The search and random buttons send their own requests through
 * ValterixMain.StartDownload, show a wait circle and hide the keyboard. Replies come back into
 * gotLyrics, which updates the count and, based on the request type, opens a results list or the
 * details of one random lyric. lyricsSearchError shows the reply's message and hides the circle,
 * and lastSearch carries the typed text from request to results list.
 */
package hu.valterix.valterix.lyrics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLyric
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Requests go out through ValterixMain.StartDownload. Results come back through gotLyrics or
 * lyricsSearchError, when this fragment's view may already be gone, hence the view?. calls.
 */
class LyricsMainFragment : Fragment() {
    /**
     * This is set before each search request and read when the reply arrives. A newer search
     * overwrites it, so if two searches overlap, both result lists get the newer text.
     */
    var lastSearch:String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This runs on every view creation, including Back returning here, so the count is
        // refreshed each time.
        downloadNumOfLyrics()
        val valterixMain = ValterixMain.valterixMain

        valterixMain!!.setTitleText(R.string.lyrics)
        val view = inflater.inflate(R.layout.lyrics_main_fragment, container, false)

        // The circle is hidden on each new view, even if a request is still pending.
        view.findViewById<View>(R.id.lyrics_wait_circle_layout).visibility = View.GONE

        val searchButton = view.findViewById<View>(R.id.lyrics_search_btn)
        searchButton.setOnClickListener { v: View? ->
            val text = view.findViewById<EditText>(R.id.lyrics_search_et).text
            // Only an empty field is rejected; text made only of spaces is still searched.
            if (text.isNotEmpty()) {
                searchLyrics(text.toString())
                hideKeyboard()
                // gotLyrics never hides the circle; a successful reply replaces this screen
                // instead.
                view.findViewById<View>(R.id.lyrics_wait_circle_layout).visibility = View.VISIBLE
            } else {
                Toast.makeText(context, R.string.enter_text, Toast.LENGTH_SHORT).show()
            }
        }

        val randomButton = view.findViewById<View>(R.id.lyrics_random_btn)
        randomButton.setOnClickListener { v: View? ->
            downloadRandomLyrics()
            hideKeyboard()
            view.findViewById<View>(R.id.lyrics_wait_circle_layout).visibility = View.VISIBLE
        }


        return view
    }

    /**
     * This does nothing unless both an activity and this fragment's view exist.
     */
    private fun hideKeyboard() {
        val activity = getActivity()
        if (activity != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = getView()
            if (view != null) imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Only the "total" field of the reply is read for this request type, so a limit of one item is
     * enough.
     */
    private fun downloadNumOfLyrics() {
        val requestData = HTTPSRequestData().also {
            it.requestType = HTTPSRequestData.RequestType.RT_DOWNLOAD_NUM_OF_LYRICS
            it.url = "https://api.songbook.example/media/lyrics?limit=1"
            it.method = HTTPMethod.GET
        }
        val valterixMain = ValterixMain.valterixMain
        valterixMain!!.StartDownload(requestData)
    }

    private fun searchLyrics(searchText: String) {
        lastSearch = searchText
        // UTF-8 form encoding keeps the query string intact; "a b&c" becomes "a+b%26c".
        val search = URLEncoder.encode(searchText, "utf-8")

        val requestData = HTTPSRequestData().also {
            it.requestType = HTTPSRequestData.RequestType.RT_SEARCH_LYRICS
            // At most 100 lyrics come back, while "total" can be larger and is passed on
            // separately.
            it.url = "https://api.songbook.example/media/lyrics?filter[search]=$search&limit=100"
            it.method = HTTPMethod.GET
        }
        val valterixMain = ValterixMain.valterixMain
        valterixMain!!.StartDownload(requestData)
    }

    private fun downloadRandomLyrics() {
        val requestData = HTTPSRequestData().also {
            it.requestType = HTTPSRequestData.RequestType.RT_DOWNLOAD_RANDOM_LYRICS
            // The server picks one lyric in random order.
            it.url = "https://api.songbook.example/media/lyrics?limit=1&sort=random"
            it.method = HTTPMethod.GET
        }
        val valterixMain = ValterixMain.valterixMain
        valterixMain!!.StartDownload(requestData)
    }

    fun lyricsSearchError(responseData: HTTPSResponseData) {
        if (responseData.responseMessage != null) {
            Toast.makeText(context, responseData.responseMessage, Toast.LENGTH_SHORT).show()
        }

        // If the view is already gone, the safe calls make this a no-op.
        view?.findViewById<View>(R.id.lyrics_wait_circle_layout)?.visibility = View.GONE
    }

    fun gotLyrics(responseData: HTTPSResponseData) {
        try {
            if (responseData.responseBody != null) {
                val tokener = JSONTokener(responseData.responseBody)
                val json = tokener.nextValue() as JSONObject

                // optInt gives 0 when "total" is missing, leaving the count hidden. Every reply
                // type, including search and random, refreshes the count.
                val total = json.optInt("total")
                if (total > 0) {
                    view?.findViewById<TextView>(R.id.lyrics_num_of_lyrics_tv)?.text = total.toString()
                    view?.findViewById<View?>(R.id.lyrics_num_of_lyrics_layout)?.visibility = View.VISIBLE
                }

                // Count-only replies fall into else, because the count update above is all they
                // need.
                when (responseData.requestData.requestType) {
                    HTTPSRequestData.RequestType.RT_SEARCH_LYRICS -> {
                        val lyricsArray = json.getJSONArray("data")
                        val valterixMain = ValterixMain.valterixMain
                        val adapter = LyricsListAdapter(valterixMain!!, R.layout.lyrics_item_layout)
                        for (i in 0 until lyricsArray.length()) {
                            val lyricObject = lyricsArray.getJSONObject(i)
                            val lyric = FRLyric.parseJsonLyric(lyricObject)
                            adapter.add(lyric)
                        }
                        // total is passed so the list can show the full match count even when only
                        // 100 lyrics were returned.
                        val fragment = LyricsSearchResultsListFragment(adapter, lastSearch, total)
                        val fm: FragmentManager = ValterixMain.valterixMain!!.supportFragmentManager
                        fm.beginTransaction()
                            .replace(
                                R.id.main_fragment_container,
                                fragment,
                                "LyricsSearchResultsListFragment"
                            )
                            .addToBackStack("display_lyrics_list")
                            .commit()
                    }
                    HTTPSRequestData.RequestType.RT_DOWNLOAD_RANDOM_LYRICS -> {
                        val lyricsArray = json.getJSONArray("data")
                        // An empty "data" array throws JSONException, which is caught below, so
                        // nothing opens and the wait circle stays visible.
                        val lyricObject = lyricsArray.getJSONObject(0)
                        val lyric = FRLyric.parseJsonLyric(lyricObject)
                        val fragment = LyricsDetailsFragment(lyric, "")
                        val valterixMain = ValterixMain.valterixMain
                        val fm: FragmentManager = valterixMain!!.supportFragmentManager
                        fm.beginTransaction()
                            .replace(
                                R.id.main_fragment_container,
                                fragment,
                                "LyricsDetailsFragment"
                            )
                            .addToBackStack("display_lyrics_details")
                            .commit()
                    }
                    else -> {}
                }
            }
        } catch (e: JSONException) {
            // Malformed JSON is only printed, and the screen does not change.
            e.printStackTrace()
        }
    }
}
