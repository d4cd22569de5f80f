/*
 * Shows a lyrics search result list under a heading made from a total count, a fixed "results for"
 * string and the search text. The adapter, text and count arrive through the three-argument
 * constructor, not fragment arguments, so an instance made by the no-argument constructor has
 * nothing to show and pops itself. Tapping a row replaces the main container with a
 * LyricsDetailsFragment for that item. That transaction goes on the back stack, so back returns to
 * this list.
 */
package hu.valterix.valterix.lyrics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain

class LyricsSearchResultsListFragment : Fragment {

    /**
     * Comes from the caller and is not counted from the adapter, so the heading can show a number
     * other than the rows listed.
     */
    var mNumTotal: Int = 0

    lateinit var mAdapter: LyricsListAdapter
    lateinit var mSearchString: String

    /**
     * The framework recreates fragments through this constructor. The lateinit fields are then
     * unset, and onCreateView takes the list off the back stack.
     */
    constructor() {
    }

    /**
     * Only instances built here have mAdapter initialized, so only they get past the check in
     * onCreateView.
     */
    constructor(adapter: LyricsListAdapter, searchText: String, numTotal: Int) : this() {
        mAdapter = adapter
        mSearchString = searchText
        mNumTotal = numTotal
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // Recreated without results (after a rotation or restore), the list leaves the back stack
        // and the search screen shows again.
        if (!::mAdapter.isInitialized) {
            parentFragmentManager.popBackStack()
            return null
        }
        val view = inflater.inflate(R.layout.lyrics_search_results_list_fragment, container, false)

        val lyricsResutsForTV = view.findViewById<TextView>(R.id.lyrics_resuts_for_text)
        // With a count of 12 and search text "love", the heading reads "12", then the results_for
        // string, then "love", joined by single spaces.
        lyricsResutsForTV.text = mNumTotal.toString() + " " + resources.getString(R.string.results_for) + " " + mSearchString

        val lyricsListLV = view.findViewById<ListView>(R.id.lyricsList)
        lyricsListLV.adapter = mAdapter

        lyricsListLV.setOnItemClickListener { adapterView, view, position, id ->

            val selectedLyrics = mAdapter.getItem(position)
            // A null item makes the click do nothing.
            if (selectedLyrics != null) {
                val fragment = LyricsDetailsFragment(selectedLyrics, mSearchString)
                // The details fragment replaces the content of main_fragment_container through the
                // activity's static reference, not through this fragment's own manager.
                val fm = ValterixMain.valterixMain!!.supportFragmentManager
                fm.beginTransaction()
                    .replace(R.id.main_fragment_container, fragment, "LyricsDetailsFragment")
                    .addToBackStack("display_lyrics_details")
                    .commit()
            }
        }

        return view
    }

    companion object {
        const val TAG = "LyricsSearchResultsListFragment"
    }
}
