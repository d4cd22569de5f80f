/*
 * Activity that, when created, builds a media route selector limited to routes supporting remote
 * playback and keeps it in mSelector.
 */
package hu.valterix.valterix.mediaplayer

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector

class MediaRouterPlaybackActivity : AppCompatActivity() {
    /**
     * The [MediaRouteSelector] for filtering the routes that we care about.
     */
    private var mSelector: MediaRouteSelector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, so mSelector is null before onCreate.
        mSelector = MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build()
    }
}
