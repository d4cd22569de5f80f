/*
 * Builds a page for one lyric, all inside onCreateView. It shows the title and, if there is a
 * thumbnail, an image that opens the first recording's details when tapped. It also shows the
 * lyric text with every match of searchText underlined, a data table filled in by the lyric
 * itself, and a share button. The lyric and search text come through the secondary constructor;
 * the no-argument constructor leaves an empty FRLyric and no search.
 */
package hu.valterix.valterix.lyrics

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLyric
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.mediaplayer.FRRecordingDetailsFragment

class LyricsDetailsFragment() : Fragment() {
    companion object {
        const val TAG = "LyricsDetailsFragment"
    }

    /**
     * An empty value turns off underlining; the random-lyric flow passes "".
     */
    var searchText:String = ""
    var lyric:FRLyric = FRLyric()

    constructor(lyric: FRLyric,  textSearched: String): this() {
        this.lyric = lyric
        this.searchText = textSearched
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.lyrics_details_fragment, container, false)
        val title = view.findViewById<TextView>(R.id.lyrics_details_title)
        title.text = lyric.title
        val thumbnail = lyric.getThumbnail()
        // A null or empty thumbnail hides the whole image layout, so no recording click handler is
        // set either.
        if (thumbnail == null || thumbnail.isEmpty()) {
            view.findViewById<View>(R.id.lyrics_details_image_layout).visibility = View.GONE
        } else {
            val image = view.findViewById<ImageView>(R.id.lyrics_details_image)
            // Only an OutOfMemoryError during the Glide request is caught; the image then stays
            // blank and the rest of the page still builds.
            try {
                Glide
                    .with(image.rootView)
                    .load(thumbnail)
                    .fitCenter()
                    .into(image)
            } catch (oome: OutOfMemoryError) {
                oome.printStackTrace()
            }
            val recordings = lyric.recordings
            // The tap handler exists only when there is a thumbnail and at least one recording,
            // and only the first recording is opened.
            if (recordings != null && !recordings.isEmpty()) {
                val recording = recordings[0]
                image.setOnClickListener { v: View? ->
                    val fragment = FRRecordingDetailsFragment(recording)
                    val valterixMain = ValterixMain.valterixMain
                    // If ValterixMain.valterixMain is null when the image is tapped, !! throws.
                    val fm = valterixMain!!.supportFragmentManager
                    // Adding the transaction to the back stack lets Back return to this lyric.
                    fm.beginTransaction()
                        .replace(R.id.main_fragment_container, fragment, "FRRecordingDetailsFragment")
                        .addToBackStack("display_recording_details")
                        .commit()
                }
            }
        }

        val lyricsTextView = view.findViewById<TextView>(R.id.lyrics_details_page_lyrics_text_view)
        var lyricsText:CharSequence?
        if (searchText.length > 0) {
            // Underline every case-insensitive match of the searched text
            val sp = SpannableString(lyric.lyric?.trim() ?: "")
            // Matching runs on the plain text and each match gets an underline span, so the
            // lyric keeps its own letters and casing.
            var start = sp.indexOf(searchText, 0, true)
            // The search resumes after the end of the previous match. For "La la LA" and "la",
            // spans cover 0-2, 3-5 and 6-8. For "aaa" and "aa", only 0-2 is underlined because
            // overlapping matches are skipped.
            while (start >= 0) {
                // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of a match is not
                // underlined.
                sp.setSpan(UnderlineSpan(), start, start + searchText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = sp.indexOf(searchText, start + searchText.length, true)
            }
            lyricsText = sp
        } else {
            // A null lyric gives null text, and the TextView shows nothing.
            lyricsText = lyric.lyric?.trim()
        }
        lyricsTextView.text = lyricsText
        val dataView = view.findViewById<LinearLayout>(R.id.lyrics_details_page_data_layout)
        lyric.displayDeatilsInTableLayout(ValterixMain.valterixMain, dataView)

        view.findViewById<View>(R.id.btnShareLyric).setOnClickListener {
            // The share action uses the link part the lyric builds for itself.
            FRUtils.share(lyric.getShareLinkPart())
        }

        return view
    }
}
