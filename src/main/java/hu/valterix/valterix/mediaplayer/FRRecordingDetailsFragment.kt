/*
 * Shows the full details of one recording inside the player or the activity. The song comes from
 * the constructor argument, from ValterixMain.selectedSong, or from saved state after recreation.
 * onCreateView asks ValterixMain to download the recording's details and shows a loading panel.
 * The response must be handed to handleRecordingDetails, which the companion's self makes
 * reachable. It replaces song with the parsed result and calls showData, which fills the title,
 * region, album picture, lyrics, detail tables and share button, and makes BACK close the page.
 */
package hu.valterix.valterix.mediaplayer

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData

import org.json.JSONException
import org.json.JSONObject

/**
 * Song details page. Can be added from several views.
 */
class FRRecordingDetailsFragment : Fragment {

    /**
     * Stays null only if no constructor argument, selectedSong or saved state supplied one; every
     * later song!! relies on onCreateView having found it non-null.
     */
    private var song: FRRecording? = null

    /**
     * Used when the fragment is created without arguments: the song comes from
     * ValterixMain.selectedSong, which callers set just before creating the page.
     */
    constructor() : super() {
        if (song == null) {
            song = ValterixMain.selectedSong
        }
    }

    /**
     * Delegating to this() reads selectedSong first, and the passed recording then overwrites it,
     * so the argument always wins.
     */
    constructor(recording: FRRecording) : this() {
        this.song = recording
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, the page keeps the song it showed rather than selectedSong.
        savedInstanceState?.getSerializable(TAG)?.let { song = it as FRRecording }
        // self always points to the most recently created page; creating another page replaces it.
        self = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.mediaplayer_recording_details_page_fragment, container, false)
        if (song != null) {
            // The freshly inflated root is passed in because this.view is not set until
            // onCreateView returns.
            downloadRecordingData(song!!.id, v)
        } else {
            // Nothing to show, so the page removes itself from the back stack of the manager that
            // holds it (the player's or the activity's) once this transaction is done.
            parentFragmentManager.popBackStack()
        }

        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under TAG so onCreate can restore the exact recording after the system recreates
        // the page.
        outState.putSerializable(TAG, song)
    }

    /**
     * Downloads the details of a recording based on the recordingId.
     */
    private fun downloadRecordingData(recordingId: Int, v: View) {
        var rData: HTTPSRequestData = HTTPSRequestData()

        rData.requestType = HTTPSRequestData.RequestType.RT_GET_RECORDING_DETAILS
        // The URL ends in "/" plus the id; handleRecordingDetails matches responses on exactly
        // that suffix.
        rData.url = "https://backend.station.example/media/recordings/" + recordingId
        rData.method = HTTPMethod.GET
        ValterixMain.valterixMain!!.StartDownload(rData)
        // The panel stays visible until handleRecordingDetails hides it.
        v.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
    }

    /**
     * Parses recording details and displays the parsed data.
     */
    fun handleRecordingDetails(response: HTTPSResponseData) {
        try {
            // Skips responses meant for other recordings: with song id 42, a URL ending "/142"
            // fails the check because the character before "42" is "1", not "/".
            if (response.requestData.url!!.endsWith("/" + song!!.id)) {
                val obj: JSONObject = JSONObject(response.responseBody)
                val data: JSONObject = obj.getJSONObject("data")
                // song becomes the fully parsed recording, so later saves, the share link and
                // showData all use the downloaded details.
                song = FRRecording.parse(data)
                // The page's view may already be gone; then song is still updated but nothing is
                // drawn.
                val v: View? = this.view
                if (v != null) {
                    v.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                    showData(v)
                }
            }
        } catch (e: JSONException) {
            // Only JSONException is caught here; its message is shown as a long toast.
            e.printStackTrace()
            Toast.makeText(ValterixMain.valterixMain!!, e.message, Toast.LENGTH_LONG).show()
        }

    }

    private fun showData(v: View) {
        // Focus on the root view lets its key listener receive BACK presses.
        v.isFocusableInTouchMode = true
        v.requestFocus()
        v.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Acting only on ACTION_DOWN pops once per press; returning false when the player
                // is closed leaves BACK to default handling.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    if (MediaplayerFragment.self!!.isOpen) {
                        MediaplayerFragment.self!!.childFragmentManager.popBackStackImmediate()
                        return@OnKeyListener true
                    }
                }
            }
            false
        })

        val title: TextView = v.findViewById<TextView>(R.id.tv_mp_song_title)
        title.text = song!!.title

        val settlementRegion = song!!.settlementAndRegion
        val settlementAndRegion = v.findViewById<TextView>(R.id.tv_mp_settlement_region)
        // When FRUtils.checkString rejects the value, the line is hidden and its text cleared so
        // nothing stale stays in the view.
        if (FRUtils.checkString(settlementRegion)) {
            settlementAndRegion.visibility = LinearLayout.VISIBLE
            settlementAndRegion.text = settlementRegion
        } else {
            settlementAndRegion.visibility = LinearLayout.GONE
            settlementAndRegion.text = ""
        }

        // The same fallback image is used when there is no album and is also passed to
        // getThumbnail as its default.
        var albumThumbnail: String = "https://station.example/img/logo_opt.png"
        if (song!!.album != null) {
            albumThumbnail = song!!.album!!.getThumbnail("https://station.example/img/logo_opt.png")!!
        }
        val albumPcitureView: ImageView = v.findViewById<ImageView>(R.id.mediaplayerAlbumPicture)
        Glide.with(v).load(albumThumbnail).fitCenter().into(albumPcitureView)

        // The lyrics section is shown only when the lyrics list has entries.
        if (song!!.lyrics.size > 0) {
            v.findViewById<View>(R.id.generic_details_page_song_lyrics_layout).visibility = View.VISIBLE
            val ll: LinearLayout = v.findViewById<LinearLayout>(R.id.generic_details_page_song_lyrics_table_layout)
            song!!.displayLyricsInTableLayout(ValterixMain.valterixMain, ll)
        } else {
            v.findViewById<View>(R.id.generic_details_page_song_lyrics_layout).visibility = View.GONE
        }

        val ll: LinearLayout = v.findViewById<LinearLayout>(R.id.generic_details_page_song_table_layout)
        song!!.displayDeatilsInTableLayout(ValterixMain.valterixMain, ll)

        v.findViewById<View>(R.id.btnShareSong).setOnClickListener {
            // song is read at click time, so the share link reflects the parsed details.
            FRUtils.share(song!!.getShareLinkPart())
        }

        if (song!!.album != null) {
            val album = song!!.album
            val albumLayout = v.findViewById<LinearLayout>(R.id.generic_details_page_album_details_layout)
            album!!.displayDeatilsInTableLayout(ValterixMain.valterixMain, albumLayout)
        } else {
            v.findViewById<View>(R.id.generic_details_page_album_details_layout).visibility = View.GONE
            // Without an album, both the album table and the picture are hidden, even though the
            // fallback image was loaded into it above.
            albumPcitureView.visibility = View.GONE
        }
    }

    companion object {
        const val TAG: String = "FRRecordingDetailsFragment"
        /**
         * Holds the latest page so code outside it can deliver the details response.
         */
        var self: FRRecordingDetailsFragment? = null;
    }

}
