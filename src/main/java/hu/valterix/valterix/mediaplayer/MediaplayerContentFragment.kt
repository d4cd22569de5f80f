/*
 * Drives the player's now-playing panel. onCreateView wires clicks and the cast button, styles the
 * lyrics button as inactive, repaints any cached song and requests the current now-playing data.
 * The JSON reply must be passed to parseNowPlayingMessage, which feeds each flagged entry to
 * updateNowPlayingInfo. That method stores the song, repaints the panel, refreshes
 * MediaplayerFragment's play/pause button and notifies the playlist page by broadcast. Clicks open
 * the details or playlist page in MediaplayerFragment.self's child container, passing the song
 * through ValterixMain.selectedSong, and cast state changes restyle the cast label.
 */
package hu.valterix.valterix.mediaplayer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.mediarouter.app.MediaRouteButton

import com.bumptech.glide.Glide
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRNowPlaying
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaplayerContentFragment : Fragment(), View.OnClickListener, CastStateListener {

    /**
     * Holds the last recording even while the view is gone, so a new view can be painted before
     * fresh data arrives.
     */
    var nowPlaying: FRNowPlaying = FRNowPlaying()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // self points to the latest instance so other code can reach it, for example to deliver
        // the now-playing reply.
        self = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.mediaplayer_content_fragment, container, false)

        val castButton: MediaRouteButton = v.findViewById<MediaRouteButton>(R.id.cast)
        // With no activity attached, the cast button is left unconfigured.
        activity?.let { CastButtonFactory.setUpMediaRouteButton(it, castButton) }

        v.findViewById<View>(R.id.mediaplayerAlbumPicture).setOnClickListener(this)
        v.findViewById<View>(R.id.mediaplayer_details_button).setOnClickListener(this)
        v.findViewById<View>(R.id.mediaplayer_details_button_bg).setOnClickListener(this)
        v.findViewById<TextView>(R.id.tv_mp_song_title).setOnClickListener(this)

        v.findViewById<View>(R.id.mediaplayer_lyrics).setOnClickListener(this)
        v.findViewById<View>(R.id.mediaplayer_lyrics_bg).setOnClickListener(this)

        val lyricsButtonLayout: LinearLayout = v.findViewById<LinearLayout>(R.id.mp_lyrics_button_bg)
        val lyricsButtonText: TextView = v.findViewById<TextView>(R.id.mp_lyrics_button_text)

        // The lyrics button starts inactive; updateNowPlayingInfo switches it to active when the
        // song has lyrics.
        lyricsButtonLayout.setBackgroundColor(resources.getColor(R.color.colorValterixGrey3))
        lyricsButtonText.setTextColor(resources.getColor(R.color.colorMpTextInactive))
        // Read as nullable, so a layout without this label is tolerated.
        val ccButtonText: TextView? = v.findViewById<TextView>(R.id.mediaplayer_chromecast_undertext)
        ccButtonText?.setTextColor(resources.getColor(R.color.colorMpTextInactive))
        v.findViewById<ImageButton>(R.id.mediaplayer_lyrics).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_dalszoveg_ikon_l_inaktiv, null))


        v.findViewById<View>(R.id.mediaplayer_playlist).setOnClickListener(this)
        v.findViewById<View>(R.id.mediaplayer_playlist_bg).setOnClickListener(this)


        // v is passed explicitly because this.view is not set until this method returns.
        if (nowPlaying.current != null)
            updateNowPlayingInfo(nowPlaying.current, v)
        downloadNowPlayingInfo()

        return v
    }

    fun downloadNowPlayingInfo() {
        var tmpData: HTTPSRequestData = HTTPSRequestData()

        // The request goes through the hosting activity's StartDownload and is skipped when no
        // activity is attached.
        tmpData.requestType = HTTPSRequestData.RequestType.RT_RADIO_NOWPLAYING
        tmpData.url = "https://backend.station.example/radio/nowplaying"
        tmpData.method = HTTPMethod.GET
        (activity as ValterixMain?)?.StartDownload(tmpData)
    }

    fun parseNowPlayingMessage(outerData: JSONObject) {
        try {
            val data: JSONArray = outerData.getJSONArray("data")

            // Every entry flagged now_playing triggers an update, so the last one wins: for
            // entries [a false, b true, c true], nowPlaying.current ends as c.
            for (i in 0 until data.length()) {
                // getJSONObject throws for a non-object entry, which ends the loop in the catch;
                // updates from earlier entries stay applied.
                val dataObject: JSONObject? = data.getJSONObject(i)

                if (dataObject != null) {
                    val isNowPlaying: Boolean = dataObject.optBoolean("now_playing", false)
                    if (isNowPlaying) {
                        updateNowPlayingInfo(FRRecording.parse(dataObject))
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // Clicks are ignored when the fragment is not attached, because resources and the fragment
        // transactions below need a host.
        if (!isAdded)
            return

        when (v.id) {
            R.id.mediaplayerAlbumPicture, R.id.mediaplayer_details_button, R.id.mediaplayer_details_button_bg, R.id.tv_mp_song_title -> {
                if (nowPlaying.current != null) {
                    // Must be set before FRRecordingDetailsFragment() is constructed, because its
                    // no-argument constructor reads selectedSong.
                    ValterixMain.selectedSong = nowPlaying.current
                    try {
                        // Being on the back stack lets the details page's BACK handling pop it. An
                        // IllegalStateException, for example a commit after state was saved, is
                        // swallowed and the click does nothing.
                        MediaplayerFragment.self!!.childFragmentManager.beginTransaction().replace(R.id.mediaplayer_content_fragment_container, FRRecordingDetailsFragment(), FRRecordingDetailsFragment.TAG).addToBackStack("open_recording_details").commit()
                    } catch (e: IllegalStateException) {}
                }
            }
            R.id.mediaplayer_lyrics, R.id.mediaplayer_lyrics_bg -> {
                // Same as the details click, but it only acts when the current song has lyrics.
                if (nowPlaying.current != null && !nowPlaying.current!!.lyrics.isNullOrEmpty()) {
                    ValterixMain.selectedSong = nowPlaying.current
                    try {
                        MediaplayerFragment.self!!.childFragmentManager.beginTransaction().replace(R.id.mediaplayer_content_fragment_container, FRRecordingDetailsFragment(), FRRecordingDetailsFragment.TAG).addToBackStack("open_recording_details").commit()
                    } catch (e: IllegalStateException) {}
                }
            }
            R.id.mediaplayer_playlist, R.id.mediaplayer_playlist_bg -> {
                try {
                    // The playlist page goes into the same container and uses the same back-stack
                    // name, so BACK pops it the same way.
                    MediaplayerFragment.self!!.childFragmentManager.beginTransaction().replace(R.id.mediaplayer_content_fragment_container, FRPlaylistFragment(), "FRPlaylistFragment").addToBackStack("open_recording_details").commit()
                } catch (e: IllegalStateException) {}
            }
        }
    }

    /**
     * Stores first, then repaints with the current view; if the view is null, the stored song is
     * painted by the next onCreateView.
     */
    fun updateNowPlayingInfo(song: FRRecording?) {
        nowPlaying.current = song
        updateNowPlayingInfo(song, view)
    }

    /**
     * Updates the visible UI fields in the mediaplayer UI based on the passed song object.
     * @param recording - the source of the information.
     * @param v - the root view of the MediaplayerContentFragment.
     */
    private fun updateNowPlayingInfo(recording: FRRecording?, v: View?) {
        // A null recording changes nothing: no repaint, no play/pause refresh and no broadcast.
        recording?.let {
            if (v != null) {
                v.findViewById<TextView>(R.id.tv_mp_song_title).setText(it.title)

                val lyricsButtonLayout: LinearLayout? = v.findViewById<LinearLayout>(R.id.mp_lyrics_button_bg)
                val lyricsButtonText: TextView? = v.findViewById<TextView>(R.id.mp_lyrics_button_text)
                val lyricsButtonImage: ImageButton? = v.findViewById<ImageButton>(R.id.mediaplayer_lyrics)

                // Active styling is used when the song has at least one lyrics entry, otherwise
                // the inactive styling.
                if(it.lyrics.size > 0) {
                    if (lyricsButtonLayout != null)
                        lyricsButtonLayout.setBackgroundColor(resources.getColor(R.color.colorMpIconBgActive))
                    if (lyricsButtonText != null)
                        lyricsButtonText.setTextColor(resources.getColor(R.color.colorMpTextActive))
                    if (lyricsButtonImage != null)
                        lyricsButtonImage.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_dalszoveg_orange, null))
                }
                else {
                    if (lyricsButtonLayout != null)
                        lyricsButtonLayout.setBackgroundColor(resources.getColor(R.color.colorMpIconBgInactive))
                    if (lyricsButtonText != null)
                        lyricsButtonText.setTextColor(resources.getColor(R.color.colorMpTextInactive))
                    if (lyricsButtonImage != null)
                        lyricsButtonImage.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_dalszoveg_ikon_l_inaktiv, null))
                }


                var artistsString: String? = it.performersString
                val tvPerformers: TextView = v.findViewById<TextView>(R.id.tv_mp_artist)
                // Performers are hidden and cleared when FRUtils.checkString rejects the string,
                // so an old artist line does not linger.
                if (FRUtils.checkString(artistsString)) {
                    tvPerformers.visibility = LinearLayout.VISIBLE
                    tvPerformers.text = artistsString
                } else {
                    tvPerformers.visibility = LinearLayout.GONE
                    tvPerformers.text = ""
                }

                val settlementRegion = it.settlementAndRegion
                val settlementAndRegion = v.findViewById<TextView>(R.id.tv_mp_settlement_region)
                if (FRUtils.checkString(settlementRegion)) {
                    settlementAndRegion.visibility = LinearLayout.VISIBLE
                    settlementAndRegion.text = settlementRegion
                } else {
                    settlementAndRegion.visibility = LinearLayout.GONE
                    settlementAndRegion.text = ""
                }

                // The fallback image covers songs without an album and is also passed to
                // getThumbnail as its default.
                var albumThumbnail: String = "https://station.example/img/logo_opt.png"
                if (it.album != null) {
                    albumThumbnail = it.album!!.getThumbnail("https://station.example/img/logo_opt.png")!!
                }
                val albumPcitureView: ImageView? = v.findViewById<ImageView>(R.id.mediaplayerAlbumPicture)
                Glide.with(v).load(albumThumbnail).fitCenter().into(albumPcitureView!!)
            }
            // Runs even when there is no view, so the play/pause button stays in step with every
            // stored song; it needs MediaplayerFragment.self to be set.
            MediaplayerFragment.self!!.setPlayPauseButtonImageBasedOnStateAndLocation()
            // The broadcast is sent only while a playlist page exists. setPackage limits delivery
            // to this app, and the extra reuses the action string as its key.
            if (FRPlaylistFragment.self != null) {
                activity?.run {
                    val intent: Intent = Intent(NOWPLAYING_UPDATE_BROADCAST_FILTER)
                    intent.putExtra(NOWPLAYING_UPDATE_BROADCAST_FILTER, true)
                    intent.setPackage(packageName)
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * NO_DEVICES_AVAILABLE gets the inactive styling; every other cast state, connected or not,
     * gets the active styling.
     */
    override fun onCastStateChanged(castState: Int) {
        var v: View? = view
        v?.let {
            val castStateText: TextView = it.findViewById<TextView>(R.id.mediaplayer_chromecast_undertext)
            val castButtonLayout: LinearLayout = it.findViewById<LinearLayout>(R.id.mp_cc_icon_bg)
            if (castState == CastState.NO_DEVICES_AVAILABLE) {
                castStateText.setTextColor(resources.getColor(R.color.colorMpTextInactive))
                castButtonLayout.setBackgroundColor(resources.getColor(R.color.colorMpIconBgInactive))
            } else {
                castStateText.setTextColor(resources.getColor(R.color.colorMpTextActive))
                castButtonLayout.setBackgroundColor(resources.getColor(R.color.colorMpIconBgActive))
            }
        }
    }

    companion object {
        var self: MediaplayerContentFragment? = null

        /**
         * Used both as the broadcast action and as the key of its boolean extra.
         */
        const val NOWPLAYING_UPDATE_BROADCAST_FILTER: String = "NOWPLAYING_UPDATE_BROADCAST_FILTER"
    }

}
