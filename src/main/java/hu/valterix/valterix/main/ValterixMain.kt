/*
 * Hosts the app's screens in main_fragment_container and switches sections on button clicks, with
 * each section clearing the back stack. All server traffic passes through here: StartDownload
 * queues a request, startNextDownload hands one request at a time to HTTPSHandlerFragment, and
 * dataReceivedFromServer sends each answer, by request type, to the screen that asked before it
 * starts the next request. Most screens are reached through their static self; the lyrics and quiz
 * screens are found by tag. Pages of the event list are appended to shared adapters, and onScroll
 * asks for the next page by resending the first request with a new URL. The static valterixMain
 * and selectedEvent let other classes reach the live activity and the event to show.
 */
package hu.valterix.valterix.main

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import hu.valterix.valterix.R
import hu.valterix.valterix.aboutpage.AboutPage
import hu.valterix.valterix.data.FRRecording
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.folknaptar.FolknaptarAddEventFragment
import hu.valterix.valterix.folknaptar.FolknaptarCalendarFragment
import hu.valterix.valterix.folknaptar.FolknaptarFragment
import hu.valterix.valterix.folknaptar.FolknaptarListFragment
import hu.valterix.valterix.folknaptar.FolknaptarListItemsArrayAdapter
import hu.valterix.valterix.folknaptar.FolknaptarMapFragment
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsFragment
import hu.valterix.valterix.folknaptar.FolknaptarViewEvent
import hu.valterix.valterix.gallery.GalleryAddGalleryFragment
import hu.valterix.valterix.gallery.GalleryListFragment
import hu.valterix.valterix.gallery.GalleryListItemsArrayAdapter
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.IOnBackPressed
import hu.valterix.valterix.lyrics.LyricsMainFragment
import hu.valterix.valterix.mediaplayer.FRPlaylistFragment
import hu.valterix.valterix.mediaplayer.FRRecordingDetailsFragment
import hu.valterix.valterix.mediaplayer.MediaplayerContentFragment
import hu.valterix.valterix.mediaplayer.MediaplayerFragment
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSHandlerFragment
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSRequestData.RequestType
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.network.HTTPSServerCommunicationCallback
import hu.valterix.valterix.network.NetworkInfo as ValterixNetworkInfo
import hu.valterix.valterix.news.NewsListFragment
import hu.valterix.valterix.news.NewsListItemsArrayAdapter
import hu.valterix.valterix.profile.ProfileForgotPasswordFragment
import hu.valterix.valterix.profile.ProfileMainFragment
import hu.valterix.valterix.profile.ProfileMyEventsFragment
import hu.valterix.valterix.profile.ProfileRegisterFragment
import hu.valterix.valterix.tudasproba.TudasprobaMainFragment
import hu.valterix.valterix.tudasproba.TudasprobaQuestionAnswerFragment
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.util.LinkedList

import org.json.JSONException
import org.json.JSONObject

/**
 * The launcher activity. It holds the screens in main_fragment_container, the radio panel and a row
 * of section buttons, and it sends every server request of the app, one at a time.
 */
class ValterixMain : AppCompatActivity(), HTTPSServerCommunicationCallback, ValterixNetworkInfo,
    AbsListView.OnScrollListener, FolknaptarFragment.OnFragmentInteractionListener,
    FolknaptarCalendarFragment.OnFragmentInteractionListener, FolknaptarMapFragment.OnFragmentInteractionListener {

    /**
     * These adapters are shared with the Folknaptar screens and are filled by request type. Only
     * allEventsAdapter is created here; calendar and my-events answers are ignored while their
     * adapter is still null.
     */
    var allEventsAdapter: FolknaptarListItemsArrayAdapter? = null
    var calendarEventsAdapter: FolknaptarListItemsArrayAdapter? = null
    /**
     * This stays null until the first search answer arrives. showEventSearchResults uses that null
     * to choose between opening the results screen and refilling it.
     */
    var searchEventsAdapter: FolknaptarListItemsArrayAdapter? = null
    var myEventsAdapter: FolknaptarListItemsArrayAdapter? = null

    /**
     * Times in milliseconds for the request in flight: handed over, transfer ended (reset to 0 at
     * each start), and answer handled.
     */
    var downloadStart: Long = 0
    var downloadFinish: Long = 0
    var downloadProcessingFinish: Long = 0
    /**
     * The HTTP status of the last answer received; a null answer leaves it unchanged.
     */
    var downloadResponseCode = 0

    /**
     * HTTPSHandlerFragment cancels the request in flight when it gets a new one, so requests wait
     * here until the previous answer has been handled.
     */
    private val downloadQueue = LinkedList<HTTPSRequestData>()
    /**
     * This is true from the moment a request is handed over until an answer arrives with the queue
     * empty. StartDownload and onScroll read it so that they do not start a second request.
     */
    private var downloading = false

    /**
     * The fragment is looked up on every access, so the result is null whenever no fragment with
     * that id is in the manager.
     */
    val mediaplayerFragment: MediaplayerFragment?
        get() = supportFragmentManager.findFragmentById(R.id.mediaplayer_fragment) as MediaplayerFragment?

    override val activeNetworkInfo: android.net.NetworkInfo?
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set first: the fragments created from here on reach the activity through it.
        valterixMain = this
        super.onCreate(savedInstanceState)
        // The adapter is created before setContentView, so it exists before any fragment of the
        // layout is created. A recreated activity gets a new, empty adapter.
        allEventsAdapter = FolknaptarListItemsArrayAdapter(this, ArrayList())
        setContentView(R.layout.valterix_main)

        // The stored session is loaded once, then every change of the user is stored again.
        val viewModel = ViewModelProvider(this).get(ValterixViewModel::class.java)
        // This runs only on a fresh start. After recreation the ViewModel still holds the user and
        // the fragment manager restores the shown screen, so running it again would reset both.
        if (savedInstanceState == null) {
            viewModel.setUser(ValterixUser.loadFromSharedPreferences())
            showSection(FolknaptarFragment(), FolknaptarFragment.TAG)
        }
        // Setting the user to null removes the stored session, which is how a logout is persisted.
        viewModel.getUser().observe(this) { user ->
            if (user != null) user.saveToSharedPreferences() else ValterixUser.removeFromSharedPreferences()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static field is cleared only while it still points to this instance, so an instance
        // that set it later keeps its reference.
        if (valterixMain == this) valterixMain = null
    }

    /**
     * The section buttons of the main layout (android:onClick). Radio opens or closes the player
     * panel; every other button closes it and shows its screen.
     */
    fun onNavClick(v: View) {
        // Example: radio with the panel closed calls showOpen(true), and radio again calls
        // showOpen(false). News calls showOpen(false) and then replaces the screen.
        val player = mediaplayerFragment!!
        player.showOpen(v.id == R.id.nav_radio && !player.isOpen)
        // Radio has no branch, so the screen under the panel stays as it was.
        when (v.id) {
            R.id.nav_folknaptar -> showSection(FolknaptarFragment(), FolknaptarFragment.TAG)
            R.id.nav_news -> showSection(NewsListFragment(), NewsListFragment.TAG)
            R.id.nav_gallery -> showSection(GalleryListFragment(), GalleryListFragment.TAG)
            R.id.nav_profile -> showSection(ProfileMainFragment(), ProfileMainFragment.TAG)
            R.id.nav_lyrics -> showSection(LyricsMainFragment(), LYRICS_TAG)
            R.id.nav_quiz -> showSection(TudasprobaMainFragment(), TudasprobaMainFragment.TAG)
            R.id.nav_about -> showSection(AboutPage(), AboutPage.TAG)
            // Of all the sections, only settings sets the title here.
            R.id.nav_settings -> {
                showSection(ValterixPreferencesFragment(), ValterixPreferencesFragment.TAG)
                setTitleText(R.string.nav_settings)
            }
        }
    }

    /**
     * A section starts a new history: the screens opened inside the previous one are dropped.
     */
    private fun showSection(fragment: Fragment, tag: String) {
        // A null name with INCLUSIVE pops every entry, for example an opened event and its search
        // results, before the new section replaces the container.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // commit is carried out later on the main thread, so findFragmentById does not yet return
        // the new fragment right after this call.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment, tag).commit()
    }

    fun setTitleText(titleRes: Int) {
        setTitle(titleRes)
    }

    fun openInBrowser(url: String?) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun onFolknaptarListItemClick(event: FolknaptarEvent?) {
        // The event goes through the static selectedEvent rather than fragment arguments. The back
        // stack entry lets back return to the list.
        selectedEvent = event
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, FolknaptarViewEvent(), FolknaptarViewEvent.TAG)
            .addToBackStack("view_event")
            .commit()
    }

    override fun onFragmentInteraction(uri: Uri?) {}

    /**
     * The open player panel goes back first, then a screen that asks to handle back itself.
     */
    override fun onBackPressed() {
        val player = mediaplayerFragment
        val current = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        if (player != null && player.isOpen) {
            // A screen opened in the panel's own child back stack is popped first; the panel
            // closes only when that stack is empty.
            if (player.childFragmentManager.backStackEntryCount > 0)
                player.childFragmentManager.popBackStack()
            else
                player.showOpen(false)
        } else if (!(current is IOnBackPressed && current.onBackPressed())) {
            // A screen that does not implement IOnBackPressed, or returns false, gets the default
            // back, which pops the back stack or finishes the activity.
            super.onBackPressed()
        }
    }

    /**
     * The add event and add gallery screens ask through the activity; the answer goes back to the
     * screen shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the fragment in the container at answer time is forwarded the result, so a screen
        // replaced in the meantime gets nothing.
        if (requestCode == Constants.REQUEST_PERMISSION) {
            supportFragmentManager.findFragmentById(R.id.main_fragment_container)
                ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Requests run in call order. A request starts at once only when nothing is in flight;
     * otherwise dataReceivedFromServer starts it after the current answer.
     */
    fun StartDownload(requestData: HTTPSRequestData) {
        downloadQueue.add(requestData)
        if (!downloading) startNextDownload()
    }

    /**
     * Downloads the first page of the event list into allEventsAdapter.
     */
    fun StartDownload(url: String) {
        // The list and its next-page request are cleared first. Scrolling during the download then
        // finds no page to load, and the answer starts a fresh list.
        allEventsAdapter!!.clear()
        allEventsAdapter!!.scrollToLoadMoreData = null
        FolknaptarListFragment.self?.startWaitingCircle()
        val requestData = HTTPSRequestData()
        requestData.requestType = RequestType.RT_ALL_EVENTS_DOWNLOAD
        requestData.url = url
        requestData.method = HTTPMethod.GET
        StartDownload(requestData)
    }

    private fun startNextDownload() {
        // poll returns null on an empty queue, which ends the chain and sets downloading to false.
        val next = downloadQueue.poll()
        downloading = next != null
        if (next != null) {
            // The timing fields are reset for each request, so they describe the one now in
            // flight.
            downloadStart = System.currentTimeMillis()
            downloadFinish = 0
            HTTPSHandlerFragment.getInstance(supportFragmentManager)?.startDownload(next)
        }
    }

    fun isDownloading(): Boolean {
        return downloading
    }

    override fun onProgressUpdateFromServer(progressCode: Int, percentComplete: Int) {}

    override fun serverCommunicationFinished() {
        // This only records the time; the answer itself arrives through dataReceivedFromServer.
        downloadFinish = System.currentTimeMillis()
    }

    /**
     * null means there is no network: the waiting requests are dropped.
     */
    override fun dataReceivedFromServer(responseData: HTTPSResponseData?) {
        if (responseData == null) {
            // Clearing the queue together with downloading lets the next StartDownload start at
            // once.
            downloadQueue.clear()
            downloading = false
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show()
            return
        }
        downloadResponseCode = responseData.responseCode
        // A JSONException from a malformed body is only logged, so the chain still moves on to the
        // next queued request below.
        try {
            handleResponse(responseData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        downloadProcessingFinish = System.currentTimeMillis()
        // This call comes after handling, so a follow-up request queued by a handler is placed
        // behind the requests already waiting.
        startNextDownload()
    }

    private fun handleResponse(r: HTTPSResponseData) {
        // Any 2xx status counts as success, for example 201; 304 and 404 do not.
        val ok = r.responseCode in 200..299
        val type = r.requestData.requestType
        // These have their own error handling; any other failed request is only reported.
        if (!ok && type !in OWN_ERROR_HANDLING) {
            Toast.makeText(this, R.string.serverError, Toast.LENGTH_LONG).show()
            return
        }
        // The screens are looked up by tag for each answer. When a screen is gone, the ?. calls
        // silently drop its answer.
        val lyrics = supportFragmentManager.findFragmentByTag(LYRICS_TAG) as LyricsMainFragment?
        val quiz = supportFragmentManager.findFragmentByTag(TudasprobaQuestionAnswerFragment.TAG) as TudasprobaQuestionAnswerFragment?
        when (type) {
            RequestType.RT_DOWNLOAD_NUM_OF_LYRICS, RequestType.RT_SEARCH_LYRICS, RequestType.RT_DOWNLOAD_RANDOM_LYRICS ->
                if (ok) lyrics?.gotLyrics(r) else lyrics?.lyricsSearchError(r)
            RequestType.RT_DOWNLOAD_QUESTION ->
                if (ok) quiz?.gotQuestion(r) else quiz?.tudasprobaGetQuestionError(r)
            RequestType.RT_LOGIN ->
                if (ok) ProfileMainFragment.self?.successfulLogin(r) else ProfileMainFragment.self?.loginFailed(r)
            // These request types are not in OWN_ERROR_HANDLING, so only their 2xx answers get
            // this far and a single callback is enough.
            RequestType.RT_GET_CURRENT_USER -> ProfileMainFragment.self?.successfulUserQuery(r)
            RequestType.RT_REGISTER_USER ->
                if (ok) ProfileRegisterFragment.self?.successfulRegistration() else ProfileRegisterFragment.self?.registrationFailed(r)
            RequestType.RT_PASSWORD_RESET -> ProfileForgotPasswordFragment.self?.successfulEmailSending()
            // RT_ADD_EVENT is in OWN_ERROR_HANDLING, so eventAdded also receives failures and
            // tells them apart by ok.
            RequestType.RT_ADD_EVENT -> FolknaptarAddEventFragment.self?.eventAdded(ok, r.responseMessage)
            RequestType.RT_GET_EVENT_TYPES -> FolknaptarListFragment.self?.handleEventTypesDownloaded(r)
            RequestType.RT_GET_EVENT_TYPES_ADD_EVENT -> FolknaptarAddEventFragment.self?.handleEventTypesDownloaded(r)
            RequestType.RT_GET_EVENT_TYPES_MY_EVENTS -> ProfileMyEventsFragment.getSelf()?.handleEventTypesDownloaded(r)
            RequestType.RT_EVENT_DETAILS_DOWNLOAD -> FolknaptarViewEvent.self?.handleDetailedEvent(r)
            RequestType.RT_DELETE_EVENT -> FolknaptarViewEvent.self?.eventDeleted()
            // Both types append to allEventsAdapter. StartDownload(url) clears it first for a new
            // list, while a next page keeps what is already there.
            RequestType.RT_ALL_EVENTS_DOWNLOAD, RequestType.RT_LIMITED_EVENTS_DOWNLOAD -> {
                FolknaptarListFragment.self?.stopWaitingCircle()
                fillEventsAdapter(allEventsAdapter!!, r)
            }
            // Calendar and my-events answers are dropped while their adapter is null.
            RequestType.RT_CALENDAR_EVENTS_DOWNLOAD -> calendarEventsAdapter?.let { fillEventsAdapter(it, r) }
            RequestType.RT_MY_EVENTS_DOWNLOAD -> myEventsAdapter?.let { fillEventsAdapter(it, r) }
            RequestType.RT_SEARCH_EVENTS -> showEventSearchResults(r)
            RequestType.RT_NEWS_DOWNLOAD, RequestType.RT_SEARCH_NEWS -> NewsListFragment.self?.gotNews(r)
            RequestType.RT_GALLERY_DOWNLOAD, RequestType.RT_SEARCH_GALLERIES -> GalleryListFragment.self?.gotGalleries(r)
            RequestType.RT_DELETE_GALLERY -> GalleryListFragment.self?.galleryDeleted()
            RequestType.RT_ADD_GALLERY -> GalleryAddGalleryFragment.self?.galleryAdded()
            // JSONObject throws JSONException on a body that is not a JSON object, and
            // dataReceivedFromServer catches and logs it.
            RequestType.RT_RADIO_NOWPLAYING -> MediaplayerContentFragment.self?.parseNowPlayingMessage(JSONObject(r.responseBody))
            RequestType.RT_GET_RADIO_PLAYLIST ->
                if (ok) FRPlaylistFragment.self?.parsePlaylistMessage(JSONObject(r.responseBody)) else FRPlaylistFragment.self?.serverError()
            RequestType.RT_GET_RADIO_PLAYLIST2 ->
                if (ok) FRPlaylistFragment.self?.parsePlaylistMessage2(JSONObject(r.responseBody)) else FRPlaylistFragment.self?.serverError()
            RequestType.RT_GET_RECORDING_DETAILS -> FRRecordingDetailsFragment.self?.handleRecordingDetails(r)
            // These answers need no handling; null covers a request with no type set.
            RequestType.RT_LOGOUT, RequestType.RT_RENEW_TOKEN, null -> {}
        }
    }

    /**
     * Appends the events of one page ({"data":[...], "next_page_url":...}) and keeps the request
     * for the next page.
     */
    private fun fillEventsAdapter(adapter: FolknaptarListItemsArrayAdapter, responseData: HTTPSResponseData) {
        // getJSONArray throws when "data" is missing, which leaves the events added so far and the
        // old next-page request in place.
        val root = JSONObject(responseData.responseBody)
        val data = root.getJSONArray("data")
        for (i in 0 until data.length()) {
            val event = FolknaptarEvent()
            event.parseJsonEvent(data.getJSONObject(i))
            // Each parsed event is also cached for the map, so events from every list go there,
            // including search results and my events.
            FolknaptarMapFragment.addEventToCoordinateBasedEventCache(event)
            adapter.add(event)
        }
        // optString returns "" when the key is absent, and FRUtils.checkString decides whether the
        // value is used.
        val nextPageUrl = root.optString("next_page_url")
        if (FRUtils.checkString(nextPageUrl)) {
            // The whole request is kept so that onScroll can resend it with only the URL changed.
            // Example: page 1 of RT_CALENDAR_EVENTS_DOWNLOAD keeps its type, so page 2 fills
            // calendarEventsAdapter again.
            adapter.scrollToLoadMoreData = ScrollToLoadMoreData()
            adapter.scrollToLoadMoreData!!.nextPageUrl = nextPageUrl
            adapter.scrollToLoadMoreData!!.originalRequest = responseData.requestData
        } else {
            // With null here, onScroll finds nothing more to load for this adapter.
            adapter.scrollToLoadMoreData = null
        }
    }

    /**
     * The first search opens FolknaptarSearchResultsFragment over the calendar screen, whose search
     * field stays for closing it; while it is open, a new search refills its list.
     */
    private fun showEventSearchResults(responseData: HTTPSResponseData) {
        val adapter = searchEventsAdapter
        if (adapter != null) {
            // The list is cleared so that each new search replaces the earlier results; its later
            // pages still append.
            adapter.clear()
            fillEventsAdapter(adapter, responseData)
            FolknaptarSearchResultsFragment.self?.refresh()
        } else {
            // The adapter is filled before the fragment is added, so the results screen finds its
            // list ready.
            searchEventsAdapter = FolknaptarListItemsArrayAdapter(this, ArrayList())
            fillEventsAdapter(searchEventsAdapter!!, responseData)
            supportFragmentManager.beginTransaction()
                .add(R.id.main_fragment_container, FolknaptarSearchResultsFragment(), FolknaptarSearchResultsFragment.TAG)
                .addToBackStack("search_events")
                .commit()
        }
    }

    /**
     * The event, news and gallery lists load their next page when the end of the list comes near.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // This fires when the visible rows end within five rows of the last row. Example: rows 20
        // to 29 of 33 give 20 + 10 = 30 > 28. The isDownloading check keeps repeated scroll events
        // from queueing the same page.
        if (firstVisibleItem + visibleItemCount > totalItemCount - 5 && !isDownloading()) {
            val data = when (val adapter = view.adapter) {
                is FolknaptarListItemsArrayAdapter -> adapter.scrollToLoadMoreData
                is NewsListItemsArrayAdapter -> adapter.scrollToLoadMoreData
                is GalleryListItemsArrayAdapter -> adapter.scrollToLoadMoreData
                else -> null
            }
            // Adapters of other lists, or adapters with no next page, give null and nothing is
            // loaded.
            if (data != null) {
                // Only the URL changes, so the next page is handled like the first one.
                val request = data.originalRequest!!
                // The stored request object itself is changed, so from now on originalRequest also
                // holds the page URL.
                request.url = data.nextPageUrl
                // Nothing is in flight, so the request starts at once, and its answer takes the
                // same request-type branch as the first page.
                StartDownload(request)
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    companion object {
        /**
         * The lyrics screen is added under this tag, and handleResponse finds it again by the same
         * tag.
         */
        const val LYRICS_TAG = "LyricsMainFragment"

        /**
         * Failed answers of these request types still reach their screen's error handler instead
         * of the generic server error toast.
         */
        private val OWN_ERROR_HANDLING = setOf(
            RequestType.RT_DOWNLOAD_NUM_OF_LYRICS, RequestType.RT_SEARCH_LYRICS, RequestType.RT_DOWNLOAD_RANDOM_LYRICS,
            RequestType.RT_DOWNLOAD_QUESTION, RequestType.RT_LOGIN, RequestType.RT_REGISTER_USER, RequestType.RT_ADD_EVENT,
            RequestType.RT_GET_RADIO_PLAYLIST, RequestType.RT_GET_RADIO_PLAYLIST2
        )

        /**
         * This static handle reaches the live activity; it is set in onCreate and cleared in
         * onDestroy.
         */
        @JvmField
        var valterixMain: ValterixMain? = null

        fun getValterixMain(): ValterixMain? {
            return valterixMain
        }

        /**
         * A Constants.FragmentFlag value that starts as FRAGMENT_NONE and is only stored and
         * returned here.
         */
        @JvmField
        var activeFragment: Int = Constants.FragmentFlag.FRAGMENT_NONE

        fun getActiveFragment(): Int {
            return activeFragment
        }

        fun setActiveFragment(i: Int) {
            activeFragment = i
        }

        /**
         * The event to show is set in onFolknaptarListItemClick before FolknaptarViewEvent is
         * created. selectedSong is static in the same way, but nothing in this class sets it.
         */
        var selectedEvent: FolknaptarEvent? = null
        var selectedSong: FRRecording? = null
    }
}
