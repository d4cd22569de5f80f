/*
 * Plays a remote audio stream through ExoPlayer behind a media session and keeps a foreground
 * notification showing what is currently playing. Controllers reach the session callback, where
 * onPlayFromMediaId stores the stream URI and onPlay builds a player from it. Player state changes
 * flow back into the session through onPlayerStateChanged. A socket.io connection delivers
 * now-playing messages. These are parsed into FRRecording objects that update the UI fragment and
 * the notification, whose artwork Glide loads later. The shared fields player, nowPlaying,
 * notificationBuilder and isForeground tie these paths together, and notification updates only
 * happen after COMMAND_START_FOREGROUND has set isForeground.
 */
package hu.valterix.valterix.mediaplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.main.ValterixMain

import java.net.URISyntaxException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts at once as the browser service, the audio focus listener and the listener of every player
 * it creates, so all these callbacks read and write the same fields.
 */
class FRMediaplayerService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener, Player.Listener {

    companion object {
        /**
         * Custom command names handled in the session callback's onCommand; a controller must send
         * the start command before any now-playing notification is shown.
         */
        const val COMMAND_START_FOREGROUND = "COMMAND_START_FOREGROUND"
        const val COMMAND_STOP_FOREGROUND = "COMMAND_STOP_FOREGROUND"
        /**
         * Bundle key under which COMMAND_START_FOREGROUND carries a serialized FRRecording.
         */
        const val NOW_PLAYING = "NOW_PLAYING"
        const val NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel"
        /**
         * Used by startForeground and every later notify, so each update replaces the one ongoing
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1910
        private const val TAG = "FRMediaplayerService"
    }

    /**
     * Null whenever no stream is loaded; initMediaPlayer creates it and resetMediaPlayer releases
     * it and sets it back to null.
     */
    private var player: ExoPlayer? = null
    private var mMediaSessionCompat: MediaSessionCompat? = null
    /**
     * Stream URI that initMediaPlayer dereferences with !!, so onPlayFromMediaId must have set it
     * before the first onPlay.
     */
    var mDataSource: String? = null
    private var mainHandler: Handler? = null
    /**
     * Buffering watchdog created in onCreate; while pending it will tear the player down and
     * report paused.
     */
    private var stopPlaybackRunnable: Runnable? = null

    /**
     * Records whether startForeground is in effect; notification refreshes from the socket and
     * from Glide are skipped while it is false.
     */
    private var isForeground = false

    private var nowPlaying: FRRecording? = null
    /**
     * Kept between updates so the content intent and small icon set at creation carry over to each
     * rebuilt notification.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Mirrors the player into the session. Example: buffering with playWhenReady true reports
     * BUFFERING and arms the 20000 ms watchdog. If READY follows within 20 s, the watchdog is
     * cancelled and PLAYING is reported; otherwise the player is reset and PAUSED is shown. IDLE
     * and ENDED while playWhenReady is true match no branch and leave the session state unchanged.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playWhenReady) {
            when (playbackState) {
                Player.STATE_READY -> {
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    stopPlaybackRunnable?.let {
                        mainHandler?.removeCallbacks(it)
                    }
                }

                Player.STATE_BUFFERING -> {
                    setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING)
                    stopPlaybackRunnable?.let {
                        // Each BUFFERING report posts another copy; removeCallbacks on READY or
                        // pause clears every pending copy at once.
                        mainHandler?.postDelayed(it, 20000)
                    }
                }
            }
        } else {
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
            stopPlaybackRunnable?.let {
                mainHandler?.removeCallbacks(it)
            }
        }
    }

    /**
     * Receives the AUDIO_BECOMING_NOISY broadcast.
     */
    private val mNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Disconnecting headphones - stop playback
            if (player != null && player?.isPlaying == true) {
                resetMediaPlayer()
            }
        }
    }

    /**
     * Publishes the given playback state to the media session together with the
     * transport actions available in that state.
     */
    private fun setMediaPlaybackState(state: Int) {
        val playbackstateBuilder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            // While playing only pause is offered; every other state offers play, so controllers
            // show the opposite button.
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE)
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
        }
        // Position is reported as unknown with speed 0, so controllers show no progress.
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
        // Requires initMediaSession to have run, which onCreate does before anything can call
        // this.
        mMediaSessionCompat!!.setPlaybackState(playbackstateBuilder.build())
    }

    /**
     * Requests audio focus for music playback and tells whether it was granted.
     */
    private fun successfullyRetrievedAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result =
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // Because this service is the listener, later focus changes arrive at onAudioFocusChange.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private val mMediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            // Without focus the request is ignored and the session stays inactive.
            if (!successfullyRetrievedAudioFocus()) {
                return
            }
            // Only when the player is neither playing nor loading is a new player built; a play
            // request during playback or buffering just activates the session.
            val playValue: Int = when {
                player?.isPlaying == true -> PlaybackStateCompat.STATE_PLAYING
                player?.isLoading == true -> PlaybackStateCompat.STATE_BUFFERING
                else -> PlaybackStateCompat.STATE_PAUSED
            }
            mMediaSessionCompat!!.setActive(true)
            if (playValue == PlaybackStateCompat.STATE_PAUSED) {
                initMediaPlayer()
                player!!.playWhenReady = true
                // Reported right away; onPlayerStateChanged replaces it once the player reports
                // READY or BUFFERING.
                setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING)
            }
        }

        override fun onPause() {
            super.onPause()
            // Pause releases the player entirely, so the next onPlay rebuilds it and reconnects to
            // the stream from scratch.
            resetMediaPlayer()
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)
            // Only records the URI; playback starts on a later onPlay.
            mDataSource = mediaId
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
            if (COMMAND_START_FOREGROUND == command) {
                if (extras != null) {
                    try {
                        // If the key is missing, getSerializable returns null and nowPlaying is
                        // cleared, so the notification falls back to the default texts.
                        nowPlaying = extras.getSerializable(NOW_PLAYING) as FRRecording?
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                startInForeground()
                isForeground = true
            } else if (COMMAND_STOP_FOREGROUND == command) {
                if (isForeground) {
                    stopForeground(true)
                    isForeground = false
                }
                // After leaving the foreground, the current player state is republished so
                // controllers stay in sync.
                val playValue: Int = when {
                    player?.isPlaying == true -> PlaybackStateCompat.STATE_PLAYING
                    player?.isLoading == true -> PlaybackStateCompat.STATE_BUFFERING
                    else -> PlaybackStateCompat.STATE_PAUSED
                }
                setMediaPlaybackState(playValue)
            }
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
        }
    }

    /**
     * Focus loss mutes the player rather than pausing it, and ducking lowers volume to 0.3.
     * Regaining focus restores full volume when the player is active, or rebuilds and starts it
     * when it exists but is idle. With no player, every case does nothing.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> if (player != null) {
                if (player?.isPlaying == true || player?.playWhenReady == true) {
                    player!!.volume = 1.0f
                } else {
                    initMediaPlayer()
                    player!!.playWhenReady = true
                }
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (player != null) {
                if (player?.isPlaying == true || player?.playWhenReady == true) {
                    player!!.volume = 0.0f
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (player != null) {
                player!!.volume = 0.3f
            }
        }
    }

    /**
     * The handler and watchdog are created before the session so that player callbacks never find
     * them null.
     */
    override fun onCreate() {
        super.onCreate()
        mainHandler = Handler(Looper.getMainLooper())
        stopPlaybackRunnable =
            Runnable {
                resetMediaPlayer()
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
            }
        initMediaSession()
        initNoisyReceiver()
        initNowPlayingSocket()
    }

    private var mSocket: Socket? = null

    // Connects to the now-playing socket and subscribes to the radio channel.
    private fun initNowPlayingSocket() {
        try {
            mSocket = IO.socket("https://socket.station.example")
            val socket = mSocket ?: return
            // The subscribe message is sent each time the connect event fires, not only once.
            socket.on(Socket.EVENT_CONNECT) {
                try {
                    val data = JSONObject()
                    data.put("channel", "radio")
                    val auth = JSONObject()
                    auth.put("", "")
                    data.put("auth", auth)
                    socket.emit("subscribe", data)
                    Log.e("status:", "connected- sent")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.on("now-playing", onNewMessage)
            socket.connect()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the payload as the second event argument, takes its "data" object, and hands it on.
     * Nullable so teardown can drop the reference.
     */
    private var onNewMessage: Emitter.Listener? = Emitter.Listener { args ->
        try {
            val data = (args[1] as JSONObject).getJSONObject("data")
            parseNowPlayingMessage(data)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Expects an object whose "data" array holds recordings. Every entry with now_playing true is
     * applied in turn, so when several are flagged, the last one wins. Entries without the flag
     * count as false.
     */
    fun parseNowPlayingMessage(outerData: JSONObject) {
        try {
            val jsonData: JSONArray = outerData.getJSONArray("data")
            for (i in 0 until jsonData.length()) {
                val recording = jsonData.getJSONObject(i)
                if (recording != null && recording.optBoolean("now_playing", false)) {
                    val frRecording = FRRecording.parse(recording)
                    updateNowPlayingInfo(frRecording)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Runs on the socket's thread. It stores the song for later startInForeground calls, then
     * pushes it to the UI and, when in the foreground, to the notification.
     */
    private fun updateNowPlayingInfo(song: FRRecording) {
        nowPlaying = song
        if(ValterixMain.valterixMain != null && MediaplayerContentFragment.self != null){
            // Fragment updates must happen on the UI thread, and only while both the activity and
            // the fragment exist; either may be gone by the time this runs.
            ValterixMain.valterixMain?.runOnUiThread {
                MediaplayerContentFragment.self?.updateNowPlayingInfo(song)
            }
        }
        if(isForeground){

            notificationBuilder = updateNotification(notificationBuilder,song.title, song.performersString)

            val noti: Notification = notificationBuilder!!.build()
            // Assigning replaces any flags the builder set with FLAG_ONGOING_EVENT alone.
            noti.flags = Notification.FLAG_ONGOING_EVENT

            val mNotificationManager = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getSystemService(NotificationManager::class.java) else getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager?.notify(NOTIFICATION_ID, noti)

            // The text is posted first; the artwork arrives asynchronously and reposts the same
            // notification with a large icon.
            updateNowPlayingImage(song)
        }
    }

    private fun updateNowPlayingImage(song: FRRecording?) {
        // Without an album there is no artwork, and the notification keeps whatever large icon it
        // already had.
        if(song == null || song.album == null){
            return
        }
        // getThumbnail receives a fallback URL.
        Glide.with(this)
            .asBitmap()
            .load(song.album!!.getThumbnail("https://www.station.example/img/logo_opt.png"))
            .fitCenter()
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Re-checked because the load finishes later and the service may have left the
                    // foreground meanwhile.
                    if(isForeground){
                        val mNotificationManager = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getSystemService(NotificationManager::class.java) else getSystemService(
                            Context.NOTIFICATION_SERVICE) as NotificationManager
                        if(mNotificationManager!=null) {
                            notificationBuilder = updateNotification(notificationBuilder, song.title, song.performersString)
                            notificationBuilder!!.setLargeIcon(resource)

                            val noti: Notification = notificationBuilder!!.build()
                            noti.flags = Notification.FLAG_ONGOING_EVENT

                            mNotificationManager?.notify(NOTIFICATION_ID, noti)
                        }
                    }
                }
                // Nothing is kept from the bitmap beyond the built notification, so there is
                // nothing to clear.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }


    /**
     * Creates a new player for the current data source and starts preparing the stream.
     */
    private fun initMediaPlayer() {
        // Each call releases the previous player and builds a new ExoPlayer, with this service as
        // its listener.
        resetMediaPlayer()
        // Setting playWhenReady before prepare means playback starts on its own once enough data
        // is buffered.
        player = ExoPlayer.Builder(this).build()

        if(player != null) {
            player!!.playWhenReady = true
        }

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()

        val mediaItem = MediaItem.fromUri(mDataSource!!)
        // Create a media source using the media item.
        val mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(httpDataSourceFactory)
                .createMediaSource(mediaItem)

        // Routes state changes to onPlayerStateChanged, which drives the session state and the
        // watchdog.
        player?.addListener(this)

        player?.setMediaSource(mediaSource)

        player?.prepare()

    }

    /**
     * Idempotent: with no player it does nothing. Stop is called only while playing, but release
     * always follows, and nulling the field makes later null checks see no player.
     */
    private fun resetMediaPlayer() {
        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
            }
            player!!.release()
            player = null
        }
    }

    private fun initMediaSession() {
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mMediaSessionCompat = MediaSessionCompat(applicationContext, "Tag", mediaButtonReceiver, null)
        mMediaSessionCompat!!.setCallback(mMediaSessionCallback)
        mMediaSessionCompat!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
        // Media button broadcasts go to MediaButtonReceiver, which forwards them to this service,
        // where onStartCommand hands them to the session.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE)
        mMediaSessionCompat!!.setMediaButtonReceiver(pendingIntent)
        // Browser clients connect through this token, so it must be set during onCreate.
        sessionToken = mMediaSessionCompat!!.getSessionToken()
    }

    private fun initNoisyReceiver() {
        //Handles headphones coming unplugged.
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(mNoisyReceiver, filter)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Dispatches media-button key events from the intent to the session callback.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent)
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; re-creating an existing channel is harmless, so
        // calling this on every foreground start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Each socket step has its own try block so that a failure in one does not skip the rest of
     * the teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        resetMediaPlayer()
        stopPlaybackRunnable?.let { mainHandler?.removeCallbacks(it) }
        try {
            if (mSocket != null) {
                mSocket!!.off("now-playing", onNewMessage)
            }
        } catch (e: Exception) {
        }
        try {
            if (mSocket != null) {
                mSocket!!.close()
            }
        } catch (e: Exception) {
        }
        try {
            if (mSocket != null) {
                mSocket!!.disconnect()
            }
        } catch (e: Exception) {
        }
        mSocket = null
        onNewMessage = null
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(this)

        try {
            unregisterReceiver(mNoisyReceiver)
        } catch (ex: Exception) {
        }
        try {
            mMediaSessionCompat!!.release()
        } catch (ex: Exception) {
        }
        if (isForeground) {
            stopForeground(true)
            isForeground = false
        }
        stopSelf()
    }

    /**
     * Only this app's own package gets a root; any other caller receives null and cannot browse.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return if (TextUtils.equals(clientPackageName, packageName)) {
            BrowserRoot(getString(R.string.app_name), null)
        } else null
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Nothing is browsable, so every parent reports no children.
        result.sendResult(null)
    }

    fun startInForeground() {
        createNotificationChannel()

        // Without a known recording, the app name and a tap hint from resources are shown instead.
        val nowPlayingTitle = if(nowPlaying != null) nowPlaying!!.title else applicationContext.getString(R.string.valterix)
        val nowPlayingDesc = if(nowPlaying != null) nowPlaying!!.performersString else applicationContext.getString(R.string.tap_to_open_app)
        // Passing null starts a fresh builder, discarding the one kept from an earlier foreground
        // period.
        notificationBuilder = updateNotification(null, nowPlayingTitle, nowPlayingDesc)

        // Must use the same ID as the later notify calls so that updates replace this
        // notification.
        startForeground(NOTIFICATION_ID, notificationBuilder!!.build())

        if(nowPlaying != null) {
            updateNowPlayingImage(nowPlaying!!)
        }
    }

    /**
     * Swiping the app from recents tears everything down directly. If onDestroy then runs, its
     * null checks and try blocks absorb the repeated steps.
     */
    override fun onTaskRemoved(rootIntent: Intent) {


        Log.e("ClearFromRecentService", "END")

        resetMediaPlayer()

        if (mSocket != null) {
            mSocket!!.off("now-playing", onNewMessage)
            mSocket!!.close()
            mSocket!!.disconnect()
            mSocket = null
        }
        onNewMessage = null
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(this)

        try {
            unregisterReceiver(mNoisyReceiver)
        } catch (e1: IllegalStateException){

        }
        mMediaSessionCompat!!.release()

        NotificationManagerCompat.from(this).cancel(1)

        stopForeground(true)
        isForeground = false

        stopSelf()
    }

    /**
     * With a null builder, it creates one on the channel with the launch intent and icon;
     * otherwise it mutates the given builder. Either way it returns the builder with the new title
     * and text.
     */
    private fun updateNotification(builder: NotificationCompat.Builder?, title: String?, text: String?): NotificationCompat.Builder {
        var b = builder
        if(b == null) {
            b = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(buildPendingIntentForNotification())
                .setSmallIcon(R.mipmap.valterix_emblema_white)
        }
        b!!
            .setContentTitle(title)
            .setContentText(text)

        return b
    }

    private fun buildPendingIntentForNotification(): PendingIntent {
        val startAppIntent = Intent(this, ValterixMain::class.java)
        startAppIntent.action = Intent.ACTION_MAIN
        startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // FLAG_UPDATE_CURRENT with request code 0 makes every call reuse and refresh the same
        // pending intent instead of creating new ones.
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

        return PendingIntent.getActivity(applicationContext, 0, startAppIntent, flag)
    }
}
