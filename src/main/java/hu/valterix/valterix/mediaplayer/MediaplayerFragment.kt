package hu.valterix.valterix.mediaplayer

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import hu.valterix.valterix.R

/**
 * The radio panel at the bottom of ValterixMain: a play/pause bar that opens into
 * mediaplayer_content_fragment_container, where MediaplayerContentFragment, the playlist and the
 * recording details are shown. Playback runs in FRMediaplayerService, reached through its media
 * session.
 */
class MediaplayerFragment : Fragment() {

    @JvmField
    var isOpen = false

    private var mediaBrowser: MediaBrowserCompat? = null
    private var mediaController: MediaControllerCompat? = null

    /**
     * Buffering counts as playing, so the button offers pause while the stream starts.
     */
    val isPlaying: Boolean
        get() {
            val state = mediaController?.playbackState?.state
            return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
        }

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            setPlayPauseButtonImageBasedOnStateAndLocation()
        }
    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(requireContext(), mediaBrowser!!.sessionToken)
            mediaController!!.registerCallback(controllerCallback)
            setPlayPauseButtonImageBasedOnStateAndLocation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        self = this
        mediaBrowser = MediaBrowserCompat(requireContext(),
            ComponentName(requireContext(), FRMediaplayerService::class.java), connectionCallback, null)
        mediaBrowser!!.connect()
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.mediaplayer_content_fragment_container, MediaplayerContentFragment())
                .commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.mediaplayer_fragment, container, false)
        v.findViewById<View>(R.id.mediaplayer_play_pause_button).setOnClickListener {
            val controls = mediaController?.transportControls
            if (isPlaying) {
                controls?.pause()
            } else {
                // The service only stores the media id; play starts the stream.
                controls?.playFromMediaId(getString(R.string.radio_stream_url), null)
                controls?.play()
            }
        }
        return v
    }

    fun isOpen(): Boolean {
        return isOpen
    }

    /**
     * The open panel takes the place of main_fragment_container.
     */
    fun showOpen(open: Boolean) {
        isOpen = open
        requireActivity().findViewById<View>(R.id.main_fragment_container).visibility = if (open) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.mediaplayer_content_fragment_container).visibility = if (open) View.VISIBLE else View.GONE
    }

    fun setPlayPauseButtonImageBasedOnStateAndLocation() {
        view?.findViewById<ImageButton>(R.id.mediaplayer_play_pause_button)
            ?.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    /**
     * While the app is in the background the service keeps playing in the foreground, with a
     * notification of the song playing.
     */
    override fun onStart() {
        super.onStart()
        mediaController?.sendCommand(FRMediaplayerService.COMMAND_STOP_FOREGROUND, null, null)
    }

    override fun onStop() {
        if (isPlaying) {
            val extras = Bundle()
            extras.putSerializable(FRMediaplayerService.NOW_PLAYING, MediaplayerContentFragment.self?.nowPlaying?.current)
            mediaController?.sendCommand(FRMediaplayerService.COMMAND_START_FOREGROUND, extras, null)
        }
        super.onStop()
    }

    override fun onDestroy() {
        mediaController?.unregisterCallback(controllerCallback)
        mediaBrowser?.disconnect()
        super.onDestroy()
    }

    companion object {
        lateinit var self: MediaplayerFragment
    }
}
