/*
 * Robolectric tests of the radio: play and pause, now-playing text from REST and then from
 * socket.io pushes, the background notification, the playlist, recording details and the cast
 * button. Sound is judged by the PCM bytes ExoPlayer writes to Robolectric's AudioTrack, counted
 * in heard. Before each test, routeMediaSessions puts a proxy into MediaSessionManager so
 * media-controller calls reach the session's callback. start keeps the ActivityController, so
 * tests can pause or resume the app and tearDown can destroy it. EXPECTED holds the programme in
 * order, and the checks compare against it.
 */
package hu.valterix.valterix.mediaplayer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.mediarouter.app.MediaRouteButton
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The radio player's jobs, driven from ValterixMain through MediaplayerFragment and the real
 * FRMediaplayerService (ExoPlayer, socket.io) against the backend stand-in, whose programme moves on every 5 s.
 */
@RunWith(RobolectricTestRunner::class)
class RadioJobsTest {
    /**
     * The application, used to send broadcasts and to read the intents and broadcasts Robolectric
     * recorded.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start and left null by any test that never starts the app, which is why tearDown uses
     * safe calls.
     */
    private var controller: ActivityController<ValterixMain>? = null

    /** Bytes of PCM that ExoPlayer has written to the audio output: what the user hears. */
    private val heard = AtomicLong()
    /**
     * Adds the size of each audio write. ExoPlayer writes from its playback thread, hence the
     * atomic counter.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> heard.addAndGet(data.size.toLong()) }

    @Before
    fun setUp() {
        // Installed before any activity starts, so sessions created later go through the proxy.
        routeMediaSessions()
        // The listener is registered statically on the shadow, so tearDown must remove it or it
        // would keep counting in later tests.
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    /** Closing the app unbinds the service, which releases its player and socket. */
    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Runs what the destroy left queued on the main looper before the next test.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    @Test
    fun playPauseAndUnplug() {
        val main = start()
        val button = main.findViewById<ImageButton>(R.id.mediaplayer_play_pause_button)
        val player = main.mediaplayerFragment!!
        // The icon is told apart by the resource it was created from: play before starting.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        // Playback counts only once the player reports playing and more than 100,000 bytes have
        // been written.
        assertTrue("plays", App.settle(main) { player.isPlaying && heard.get() > 100_000 })
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        assertTrue("paused", App.settle(main) { !player.isPlaying })
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.drawable).createdFromResId)
        // Pause must also stop the audio, not just change the icon.
        assertTrue("silent after pause", silent(main))

        button.performClick()
        assertTrue("plays again", App.settle(main) { player.isPlaying && heard.get() > 100_000 })
        // Robolectric's audio output takes PCM at once, so ExoPlayer keeps going back to BUFFERING for more,
        // and the receiver stops only a player that isPlaying (READY): unplug until it meets one.
        assertTrue("silent after unplugging", (1..10).any {
            app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            silent(main)
        })
    }

    @Test
    fun nowPlayingFromRestThenSocket() {
        val main = start()
        main.findViewById<View>(R.id.nav_radio).performClick()
        val title = main.findViewById<TextView>(R.id.tv_mp_song_title)
        // The first title comes from the REST answer when the radio panel opens.
        assertTrue(App.settle(main) { title.text.isNotEmpty() })
        val first = title.text.toString()
        assertPanelShows(main, first)

        // A later, different title can only come from a socket push, since the programme moves on.
        assertTrue("the push moves it on", App.settle(main) { title.text.isNotEmpty() && title.text.toString() != first })
        assertPanelShows(main, title.text.toString())
    }

    @Test
    fun notificationWhilePlaying() {
        val main = start()
        main.findViewById<View>(R.id.mediaplayer_play_pause_button).performClick()
        assertTrue(App.settle(main) { main.mediaplayerFragment!!.isPlaying && heard.get() > 0 })
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Pausing and stopping the activity sends the app to the background while the service
        // keeps playing.
        controller!!.pause().stop()
        fun shown() = manager.getNotification(FRMediaplayerService.NOTIFICATION_ID)?.extras
        // The notification's title must match the song the content fragment holds as current.
        assertTrue(App.settle(main) { shown()?.getString(Notification.EXTRA_TITLE) == MediaplayerContentFragment.self!!.nowPlaying.current!!.title })
        // Its text is the performers listed for that title.
        assertEquals(EXPECTED[shown()!!.getString(Notification.EXTRA_TITLE)]!!.first, shown()!!.getString(Notification.EXTRA_TEXT))

        val notification = manager.getNotification(FRMediaplayerService.NOTIFICATION_ID)
        // The notification's tap intent opens ValterixMain.
        notification.contentIntent.send()
        assertEquals(ValterixMain::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        controller!!.start().resume()
        // Resuming the app must remove the notification.
        assertTrue("gone when the app is back", App.settle(main) { manager.getNotification(FRMediaplayerService.NOTIFICATION_ID) == null })
    }

    @Test
    fun playlistFollowsTheProgramme() {
        val main = openPanel()
        val list = openPlaylist(main)
        val first = list.firstVisiblePosition
        // The visible rows must be the matching slice of EXPECTED, so the playlist follows the
        // map's insertion order.
        assertEquals(EXPECTED.keys.toList().subList(first, first + list.childCount), rows(list).map { it.title() })
        for (row in rows(list)) assertEquals(EXPECTED[row.title()]!!.third, row.findViewById<TextView>(R.id.tv_pl_duration).text.toString())

        fun current() = MediaplayerContentFragment.self!!.nowPlaying.current!!.title
        val white = ContextCompat.getColor(main, R.color.colorWhite)
        // A row counts as highlighted when its title is drawn white.
        fun highlighted() = rows(list).filter { it.findViewById<TextView>(R.id.tv_pl_title).currentTextColor == white }.map { it.title() }
        assertTrue(App.settle(main) { highlighted() == listOf(current()) })
        val before = current()
        // Waits for the programme to move on and the single highlight to follow it.
        assertTrue("the highlight follows", App.settle(main) { current() != before && highlighted() == listOf(current()) })
        val top = EXPECTED.keys.first()
        // When the programme wraps to the first title, the list must scroll back to the top and
        // highlight only that row.
        assertTrue("back to the first row when the programme comes round",
            App.settle(main) { current() == top && list.firstVisiblePosition == 0 && highlighted() == listOf(top) })
        // Robolectric hands a broadcast to every matching receiver whatever package it names; a device only to that one.
        assertEquals(setOf(app.packageName), shadowOf(app).broadcastIntents
            .filter { it.action == MediaplayerContentFragment.NOWPLAYING_UPDATE_BROADCAST_FILTER }.map { it.`package` }.toSet())
    }

    @Test
    fun recordingDetailsFromPanelAndPlaylist() {
        val main = openPanel()
        val song = MediaplayerContentFragment.self!!.nowPlaying.current!!
        main.findViewById<View>(R.id.mediaplayer_details_button).performClick()
        // The details button opens the recording now playing.
        assertTrue(App.settle(main) { detailsTitle() == song.title })

        main.onBackPressed()
        App.settle(main)
        val list = openPlaylist(main)
        // Scrolls so that the third row is laid out before it is clicked.
        list.setSelection(2)
        App.settle(main)
        // The child index subtracts the first visible position, since children index only rows on
        // screen.
        list.performItemClick(list.getChildAt(2 - list.firstVisiblePosition), 2, list.getItemIdAtPosition(2))
        assertTrue(App.settle(main) { detailsTitle() == "Elindultam szép hazámból" })

        val v = detailsView()
        assertEquals("Szatmárcseke, Felső-Tisza-vidék", v.findViewById<TextView>(R.id.tv_mp_settlement_region).text.toString())
        assertTrue("album art", App.settle(main) { v.findViewById<ImageView>(R.id.mediaplayerAlbumPicture).drawable != null })
        assertTrue(App.texts(v.findViewById(R.id.generic_details_page_song_lyrics_table_layout))[0].startsWith("Elindultam szép hazámból,\nHíres kis"))
        assertTrue(App.texts(v.findViewById(R.id.generic_details_page_song_table_layout)).containsAll(listOf(
            "Title: Elindultam szép hazámból", "Performer: Molnár Ilona", "Settlement: Szatmárcseke", "Region: Felső-Tisza-vidék", "Time and date: 1980")))
        assertTrue(App.texts(v.findViewById(R.id.generic_details_page_album_details_layout)).containsAll(listOf(
            "Title: Szatmári népzene", "Production number: FA-001")))

        v.findViewById<View>(R.id.btnShareSong).performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text begins with the recordings path and this recording's id, 3.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://music-app.example/mediatar/felvetelek/3/"))

        // Back from the details, the playlist's rows show again with no spinner left over them.
        main.onBackPressed()
        App.settle(main)
        // Back from the details, the playlist still holds all six programme items.
        assertEquals(6, main.findViewById<ListView>(R.id.playlistItemsList).count)
        assertEquals(View.GONE, FRPlaylistFragment.self!!.requireView().findViewById<View>(R.id.loadingPanel).visibility)
    }

    @Test
    fun castButtonShows() {
        val main = openPanel()
        val cast = main.findViewById<MediaRouteButton>(R.id.cast)
        assertTrue(cast.isShown)
        // The route selector must include the cast control category carrying a receiver app id.
        assertTrue(cast.routeSelector.hasControlCategory("com.google.android.gms.cast.CATEGORY_CAST/CAST_RECEIVER_APP_ID"))
    }

    private fun start(): ValterixMain {
        // A launcher intent like a tap on the app icon; setup takes the activity through create,
        // start and resume until it is visible.
        controller = Robolectric.buildActivity(ValterixMain::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val main = controller!!.get()
        App.settle(main)
        return main
    }

    /** The radio panel opened from the nav row, once it shows what plays now. */
    private fun openPanel(): ValterixMain {
        val main = start()
        main.findViewById<View>(R.id.nav_radio).performClick()
        assertTrue(App.settle(main) { MediaplayerContentFragment.self?.nowPlaying?.current != null })
        return main
    }

    private fun openPlaylist(main: ValterixMain): ListView {
        main.findViewById<View>(R.id.mediaplayer_playlist).performClick()
        // Waits for all six items and at least one laid-out row, since rows are read by child
        // index.
        assertTrue(App.settle(main) { main.findViewById<ListView>(R.id.playlistItemsList)?.let { it.count == 6 && it.childCount > 0 } == true })
        return main.findViewById(R.id.playlistItemsList)
    }

    private fun detailsView(): View = FRRecordingDetailsFragment.self!!.requireView()

    private fun detailsTitle() = FRRecordingDetailsFragment.self?.view?.findViewById<TextView>(R.id.tv_mp_song_title)?.text?.toString()

    private fun rows(list: ListView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun View.title() = findViewById<TextView>(R.id.tv_pl_title).text.toString()

    private fun assertPanelShows(main: ValterixMain, title: String) {
        // Takes the performers and the settlement and region from the title's entry; the length is
        // not used here.
        val (performers, place) = EXPECTED[title]!!
        assertEquals(performers, main.findViewById<TextView>(R.id.tv_mp_artist).text.toString())
        assertEquals(place, main.findViewById<TextView>(R.id.tv_mp_settlement_region).text.toString())
        assertTrue("album art", App.settle(main) { main.findViewById<ImageView>(R.id.mediaplayerAlbumPicture).drawable != null })
    }

    /** Whether no sound comes out for a while. */
    private fun silent(main: ValterixMain): Boolean {
        App.settle(main)
        heard.set(0)
        App.settle(main)
        return heard.get() == 0L
    }

    /**
     * Robolectric's MediaSessionManager answers every call with an empty proxy, so a MediaController's
     * transport controls and commands never reach the session. This puts back what the system's media
     * session service does on a device: each session's controller hands play, pause, playFromMediaId,
     * sendCommand... (Bundles parcelled, as across processes) on to that session's callback (onPlay,
     * onPause, onPlayFromMediaId, onCommand...).
     */
    private fun routeMediaSessions() {
        val manager = app.getSystemService(MediaSessionManager::class.java)
        val field = MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        val service = field.get(manager) as ISessionManager
        field.set(manager, wrap(ISessionManager::class.java, service) { m, a ->
            if (m.name != "createSession") return@wrap null
            val session = m.invoke(service, *a) as ISession
            val callback = a[1] as ISessionCallback
            val controller = wrap(ISessionController::class.java, session.controller) { c, ca ->
                val name = if (c.name == "sendCommand") "onCommand" else "on" + c.name.replaceFirstChar { it.uppercase() }
                val on = ISessionCallback::class.java.methods.find { it.name == name && it.parameterCount == ca.size + 2 }
                    ?: return@wrap null
                val args = ca.map { if (it is Bundle) parcelled(it) else it }
                on.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
                Unit
            }
            wrap(ISession::class.java, session) { s, _ -> if (s.name == "getController") controller else null }
        })
    }

    /**
     * Writing the Bundle to a Parcel and reading it back gives the callback its own copy, as
     * across processes. The position is rewound before reading, and the parcel is recycled after.
     */
    private fun parcelled(b: Bundle): Bundle {
        val p = Parcel.obtain()
        p.writeBundle(b)
        p.setDataPosition(0)
        return p.readBundle(javaClass.classLoader)!!.also { p.recycle() }
    }

    /** [inner] with the calls that [own] answers (non-null) taken over. */
    private fun <T> wrap(type: Class<T>, inner: T, own: (Method, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, a ->
            val args = a ?: arrayOf()
            // The proxy answers Object's own methods itself: equals by identity, hashCode by
            // identity hash, and anything else with the type's simple name. All other calls go to
            // own first and fall through to inner when own gives null, so own must return a
            // non-null value such as Unit to take over a call.
            when {
                m.declaringClass == Any::class.java -> when (m.name) {
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> type.simpleName
                }
                else -> own(m, args) ?: m.invoke(inner, *args)
            }
        })

    companion object {
        /** Today's programme in the stand-in's data: title to performers, settlement and region, length. */
        private val EXPECTED = linkedMapOf(
            "Lassú csárdás" to Triple("Balogh Sándor", "Szatmárcseke, Felső-Tisza-vidék", "01:35"),
            "Friss csárdás" to Triple("Balogh Sándor, Rácz Gyula", "Szatmárcseke, Felső-Tisza-vidék", "01:20"),
            "Elindultam szép hazámból" to Triple("Molnár Ilona", "Szatmárcseke, Felső-Tisza-vidék", "02:00"),
            "Moldvai keserves" to Triple("Bálint Rozália", "Klézse, Moldva", "01:50"),
            "Kezes" to Triple("Csángó zenekar", "Klézse, Moldva", "01:10"),
            "Hej, Dunáról fúj a szél" to Triple("Molnár Ilona", "Budapest, Duna mente", "01:40"))
    }
}
