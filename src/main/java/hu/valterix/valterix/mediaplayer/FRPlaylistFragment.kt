/*
 * Shows today's radio playlist in a ListView and keeps the row of the playing recording in view.
 * Loading takes two requests: downloadPlaylist asks for the day's playlists, parsePlaylistMessage
 * takes the first playlist's id and calls downloadPlaylist2, and parsePlaylistMessage2 fills the
 * adapter and hides the spinner. A broadcast receiver registered in onResume reselects the playing
 * row on each now-playing update, unless the user has dragged the list in the last 60 s. Tapping a
 * row opens FRRecordingDetailsFragment in MediaplayerFragment's child container. State is shared
 * through the static self fields of this fragment, MediaplayerFragment and
 * MediaplayerContentFragment.
 */
package hu.valterix.valterix.mediaplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class FRPlaylistFragment : Fragment(), AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
    // Set in onAttach; it carries StartDownload and the downloadStart and downloadFinish timing
    // fields.
    private var valterixMain: ValterixMain? = null
    // A new, empty adapter is made on each attach, so the next onCreateView finds it empty and
    // starts a new download.
    private var adapter: FRPlaylistItemsArrayAdapter? = null

    // True from onSaveInstanceState until the next onResume. While it is true, serverError does
    // not pop the back stack, because popping after the state is saved throws
    // IllegalStateException.
    private var isDying = false
    // Cleared by a user drag and set again 60 s later. The receiver and parsePlaylistMessage2 both
    // check it before moving the selection.
    private var autoScrollEnabled = true

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // self is set in onCreate. Until then, broadcasts are ignored.
            if (self != null) {
                if (intent.action == "NOWPLAYING_UPDATE_BROADCAST_FILTER") {
                    if ((self!!.view != null) &&
                        (autoScrollEnabled))
                    {
                        val listView = self!!.requireView().findViewById<ListView>(R.id.playlistItemsList)
                        if (listView != null && adapter != null) {
                            // The index is null when nothing is playing, so the selection stays
                            // where it is.
                            val index = MediaplayerContentFragment.self!!.nowPlaying.current?.let {
                                adapter!!.getPositionOf(
                                    it
                                )
                            }
                            // getPositionOf returns -1 when the recording is not in the list. Every
                            // position in the list, the first row included, is scrolled to.
                            if (index != null && index >= 0) {
                                // Setting the adapter again makes the ListView rebuild its rows,
                                // so getView repaints the highlight for the new current recording
                                // before setSelection moves to it.
                                listView.adapter = adapter
                                listView.invalidate()
                                listView.setSelection(index)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is the static reference the receiver and other code use to reach this fragment.
        self = this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be ValterixMain; otherwise this cast throws ClassCastException.
        valterixMain = context as ValterixMain

        adapter = FRPlaylistItemsArrayAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.mediaplayer_playlist_layout, container, false)

        val listView = view.findViewById<ListView>(R.id.playlistItemsList)
        listView.onItemClickListener = this
        listView.setOnScrollListener(this)
        listView.adapter = adapter

        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Handles the back key: while MediaplayerFragment is open, back pops its child back stack,
        // for example a details screen, and the true result consumes the key. In all other cases
        // false passes the event on.
        view.setOnKeyListener { vv, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_DOWN)) {
                if (MediaplayerFragment.self!!.isOpen()) {
                    // let MediaplayerFragment close
                    try {
                        // If the child manager has already saved its state, the pop throws
                        // IllegalStateException. The handler then returns false so the back event
                        // is not consumed.
                        val fm = MediaplayerFragment.self!!.childFragmentManager
                        fm.popBackStackImmediate()
                        true
                    } catch (ex: IllegalStateException) {
                        ex.printStackTrace()
                        false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        }

        // Shown only while the rows are downloaded; parsePlaylistMessage2 hides this spinner again.
        view.findViewById<View>(R.id.loadingPanel).visibility = if (adapter!!.isEmpty) View.VISIBLE else View.GONE

        if (adapter!!.isEmpty) {
            // initiate download
            downloadPlaylist()
        }


        return view
    }

    private fun downloadPlaylist() {
        val httpsRequestData = HTTPSRequestData()
        httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_GET_RADIO_PLAYLIST
        // Today's date in the device's time zone, written as four-digit year, month and day,
        // filters the playlists to the current day.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        httpsRequestData.url = "https://backend.station.example/radio/playlists?filter[day]=" + currentDate
        httpsRequestData.method = HTTPMethod.GET
        valterixMain!!.StartDownload(httpsRequestData)

        // The timer starts here, and downloadFinish is reset to 0. parsePlaylistMessage2 sets
        // downloadFinish when the recordings arrive.
        valterixMain!!.downloadStart = System.currentTimeMillis()
        valterixMain!!.downloadFinish = 0
    }

    private fun downloadPlaylist2(playlistID: Int) {
        val httpsRequestData = HTTPSRequestData()
        httpsRequestData.requestType = HTTPSRequestData.RequestType.RT_GET_RADIO_PLAYLIST2
        // Asks for the recordings of one playlist, sorted by priority, with only the id, title,
        // status, album_id and length fields.
        httpsRequestData.url = "https://backend.station.example/media/recordings?sort=priority&filter[playlist_id]="+playlistID+"&fields[recordings]=recordings.id,title,status,album_id,length"
        httpsRequestData.method = HTTPMethod.GET
        valterixMain!!.StartDownload(httpsRequestData)
    }

    override fun onResume() {
        super.onResume()

        isDying = false
        // The flag overload registers the receiver as not exported, so it gets only this app's
        // broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(
                mReceiver,
                IntentFilter("NOWPLAYING_UPDATE_BROADCAST_FILTER"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireActivity().registerReceiver(
                mReceiver,
                IntentFilter("NOWPLAYING_UPDATE_BROADCAST_FILTER")
            )
        }
    }

    override fun onDestroy() {
        requireActivity().unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isDying = true
    }

    companion object {
        const val TAG = "FRPlaylistFragment"

        /**
         * Holds the last created instance; the receiver requires it to be non-null.
         */
        var self: FRPlaylistFragment? = null
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        try {
            // An item that is not an FRRecording throws ClassCastException; it is caught and
            // printed, and no details open.
            val recording = adapterView.adapter.getItem(position) as FRRecording
            // The selected recording is handed over through ValterixMain.selectedSong, not
            // through fragment arguments.
            ValterixMain.selectedSong = recording
            // The details go into MediaplayerFragment's child container with a back stack entry,
            // so the back-key handler above can pop them.
            val fm = MediaplayerFragment.self!!.childFragmentManager
            val fragment = FRRecordingDetailsFragment()
            fm.beginTransaction()
                .replace(R.id.mediaplayer_content_fragment_container, fragment, "FRRecordingDetailsFragment")
                .addToBackStack("open_recording_details").commit()

        } catch (ex: ClassCastException) {
            ex.printStackTrace()
        }
    }

    // Reads only data[0].id. For data [{"id":7},{"id":9}], playlist 7 is downloaded. If data is
    // missing or empty, or the id is missing, nothing further is requested and the spinner stays
    // visible.
    fun parsePlaylistMessage(root: JSONObject) {
        val dataArray = root.optJSONArray("data")
        if (dataArray != null && dataArray.length() > 0) {
            val playlistObject = dataArray.optJSONObject(0)
            if (playlistObject != null) {
                try {
                    val id = playlistObject.getInt("id")
                    downloadPlaylist2(id);

                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    fun parsePlaylistMessage2(root: JSONObject) {
        // The finish time is recorded even when the view is gone and the results are thrown away.
        ValterixMain.valterixMain!!.downloadFinish = System.currentTimeMillis()

        // Without a view, no rows are added to the adapter.
        val view = view
        if (view != null) {
            view.findViewById<View>(R.id.loadingPanel).visibility = View.GONE

            val nowPlaying = MediaplayerContentFragment.self!!.nowPlaying
            // Stays -2 when nothing is playing, and currentIndex then stays -1 unless a recording
            // has id -2.
            var currentSongID = -2
            if (nowPlaying != null) {
                if (nowPlaying.current != null)
                    currentSongID = nowPlaying.current!!.id
            }

            var currentIndex = -1
            val dataArray = root.optJSONArray("data")
            if (dataArray != null && dataArray.length() > 0) {
                // An element that fails to parse is printed and skipped, and the loop goes on. For
                // ids 5, 8 and 11 with recording 8 playing, currentIndex becomes 1 and the list
                // selects row 1.
                for (index in 0 until dataArray.length()) {
                    try {
                        val recordingObject = dataArray.getJSONObject(index)
                        val recording = FRRecording.parse(recordingObject)
                        if (recording.id == currentSongID)
                            currentIndex = index
                        adapter!!.add(recording)
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
            }

            if (currentIndex > 0 && autoScrollEnabled) {
                val listView = view.findViewById<ListView>(R.id.playlistItemsList)
                listView.setSelection(currentIndex)
            }
        }
    }

    fun serverError() {
        // When not dying, the pop closes whatever is on top of MediaplayerFragment's child back
        // stack.
        if (!isDying) {
            // no message received, quit
            val fm = MediaplayerFragment.self.childFragmentManager
            fm.popBackStackImmediate()
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int)
    {
        // SCROLL_STATE_TOUCH_SCROLL means the user is dragging. Auto-scroll then pauses for
        // 60000 ms, which is 60 s.
        if (autoScrollEnabled && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            autoScrollEnabled = false
            // Handler() binds to the calling thread's looper, here the UI thread, so the flag is
            // reset there. Another drag within the 60 s starts no new timer, because the flag is
            // already false.
            Handler().postDelayed({ autoScrollEnabled = true }, 60000)
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int,
                          visibleItemCount: Int, totalItemCount: Int) {
        // not needed
    }
}
