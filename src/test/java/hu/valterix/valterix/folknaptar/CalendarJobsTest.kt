/*
 * Drives the event calendar end to end. Each test starts ValterixMain through App.start, acts on
 * it with clicks, typing and dialog buttons, then checks views, adapter rows and started intents.
 * After each action App.settle lets pending work run, and its condition form waits for results
 * that come later, such as list pages, images and the map. Expected dates are computed from today
 * with the patterns the screens print, because the events served are dated relative to the current
 * day. Tests that create events log in as the organizer account and send a DELETE for them
 * afterwards.
 */
package hu.valterix.valterix.folknaptar

import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.ManifestSearchManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.material.tabs.TabLayout
import hirondelle.date4j.DateTime
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.viewmodel.ValterixViewModel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The event calendar's jobs (list, calendar, map, details, search), driven through ValterixMain against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp", shadows = [ManifestSearchManager::class])
class CalendarJobsTest {
    /**
     * A fresh activity for every test, set before each one.
     */
    private lateinit var main: ValterixMain

    @Before
    fun start() {
        main = App.start()
    }

    @Test
    fun hubShowsListCalendarAndMapTabsAndSwitchesBetweenThem() {
        val tabs = main.findViewById<TabLayout>(R.id.folknaptar_tab_layout)
        val pager = main.findViewById<ViewPager>(R.id.folknaptar_view_pager)
        assertEquals("Folk calendar", main.title)
        assertEquals(listOf("List", "Calendar", "Map"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(shown(R.id.folknaptarItemsList))
        // tab clicks the tab's own view, as a user would, rather than selecting the tab in code.
        tab(1)
        assertEquals(1, pager.currentItem)
        assertTrue(shown(R.id.calendar_fragment_container))
        tab(2)
        assertEquals(2, pager.currentItem)
        assertTrue(shown(R.id.mapFragmentMap))
        // Moving the pager directly must bring the tab selection back to 0 as well.
        pager.currentItem = 0
        App.settle(main)
        assertEquals(0, tabs.selectedTabPosition)
        // Each tab reports its screen to analytics.
        val screens = (main.application as FRAnalyticsApplication).getDefaultTracker()!!.hits.map { it["&cd"] }
        assertTrue(screens.containsAll(listOf("Image~FolknaptarListFragment", "Image~" + FolknaptarCalendarFragment.TAG,
            "Image~" + FolknaptarMapFragment.TAG)))
    }

    @Test
    fun listShowsUpcomingEventsAndTheTypeFilterNarrowsIt() {
        val list = main.findViewById<ListView>(R.id.folknaptarItemsList)
        // A row's texts in order are the date with weekday, time range, title, place and city;
        // this event is tomorrow from 10:00 to 12:00.
        assertTrue(listOf(day(1) + " - " + dayName(1), "10:00 - 12:00 (local time)", "Gyermek táncház",
            "Erdei Ferenc Művelődési Központ", "Kecskemét") in rows(list))
        // Here only the title and a text beginning with the district are needed, not the full row.
        assertTrue(rows(list).any { r -> "Moldvai táncház" in r && r.any { it.startsWith("Budapest II") } })

        val spinner = main.findViewById<Spinner>(R.id.multi_spinner)
        assertEquals("All events", spinner.selectedItem)
        // Ticking one type narrows the list to events of that type, and the spinner shows that
        // type's name.
        chooseTypes(spinner, "Fesztivál")
        assertEquals("Fesztivál", spinner.selectedItem)
        assertTrue(titles(list).containsAll(listOf("Mecseki népzenei fesztivál", "Dudások találkozója")))
        assertTrue(titles(list).none { it in listOf("Gyermek táncház", "Szegedi népzenei koncert", "Kalotaszegi tánctábor") })

        // Unticking every type is no filter at all: the whole list comes back.
        chooseTypes(spinner, "Fesztivál")
        assertEquals("All events", spinner.selectedItem)
        assertTrue(titles(list).containsAll(listOf("Gyermek táncház", "Moldvai táncház", "Kalotaszegi tánctábor")))
    }

    @Test
    fun pullToRefreshReloadsAndScrollingToTheEndLoadsTheNextPage() {
        val list = main.findViewById<ListView>(R.id.folknaptarItemsList)
        val title = "Lapozó próbaest"
        // One row a day over 111 days from today on: more rows than the list's page of 100, the first of them first.
        val token = JSONObject(http("POST", "https://backend.valterix.hu/auth/login", null,
            """{"email":"szervezo@example.com","password":"szervezojelszo"}""")).getString("access_token")
        // Creates one event whose single time detail runs from today 00:00 to day 110 at 20:00,
        // and keeps its id. Starting at midnight today puts its first row at the top.
        val created = JSONObject(http("POST", "https://api.events.example/v2/events", token, JSONObject()
            .put("title", title).put("description", "").put("types", org.json.JSONArray().put(JSONObject().put("id", 5)))
            .put("time_details", org.json.JSONArray().put(JSONObject()
                .put("from", JSONObject().put("date", iso(0)).put("time", "00:00:00"))
                .put("to", JSONObject().put("date", iso(110)).put("time", "20:00:00"))))
            .put("location_details", org.json.JSONArray().put(JSONObject().put("place_name", "Próbaterem")
                .put("country", "Magyarország").put("city", "Vác").put("zip", "2600").put("lat", 47.78).put("lng", 19.13)))
            .toString())).getJSONObject("data").getInt("id")
        try {
            // The list was loaded before the event existed, so the event can appear only after the
            // pull.
            assertTrue(title !in titles(list))
            App.pull(main, main.findViewById(R.id.folknaptar_list_swipe_refresh))
            // The first page holds exactly 100 rows, fewer than the event's 111 days.
            assertTrue(App.settle(main) { list.count == 100 })
            assertEquals(title, titles(list)[0])

            // Scrolls to the last row so the list asks for the next page, and stops once a settle
            // adds no rows.
            var loaded: Int
            do {
                loaded = list.count
                list.setSelection(loaded - 1)
                App.settle(main)
            } while (list.count > loaded)
            // Each of the days 0 to 110 appears exactly once and in order; only the date before "
            // - " is compared.
            assertEquals((0..110).map { day(it) }, rows(list).filter { title in it }.map { it[0].substringBefore(" - ") })
        } finally {
            http("DELETE", "https://api.events-backend.example/v2/events/$created", token, null)
        }
    }

    @Test
    fun calendarTapOnADayListsThatDaysEventsAndTapOnOneOpensIt() {
        tab(1)
        // single fails unless exactly one calendar page is among the hub's child fragments.
        val page = fragments().filterIsInstance<FolknaptarCalendarFragment>().single()
        val caldroid = page.caldroidFragment!!
        // The grid on screen is the fragment at currentItem modulo the fragment count.
        val grid = caldroid.fragments[caldroid.dateViewPager.currentItem % caldroid.fragments.size].gridView
        val target = Calendar.getInstance().apply { add(Calendar.DATE, 2) }
        // Finds the cell for the day after tomorrow. DateTime months run 1 to 12 while
        // Calendar.MONTH starts at 0, hence the +1.
        val pos = (0 until grid.count).first {
            val d = grid.adapter.getItem(it) as DateTime
            d.year == target[Calendar.YEAR] && d.month == target[Calendar.MONTH] + 1 && d.day == target[Calendar.DATE]
        }
        click(grid, pos)
        val list = main.findViewById<ListView>(R.id.folknaptarCalendarEventsListView)
        // The day's event list fills later, so this waits until it has rows.
        assertTrue(App.settle(main) { list.count > 0 })
        assertTrue("Csütörtöki táncház" in titles(list))
        // Every row shows the tapped day, so only that day's events are listed.
        assertTrue(rows(list).all { it[0] == day(2) + " - " + dayName(2) })

        click(list, titles(list).indexOf("Csütörtöki táncház"))
        assertEquals("Csütörtöki táncház", text(R.id.eventDetailsTitle))
    }

    @Test
    fun mapShowsMarkersWhoseInfoWindowsOpenTheEventOrThePlacesList() {
        var map = map()
        val single = markers(map).first { it.title == "Moldvai táncház" }
        assertEquals(47.5137, single.position.latitude, 1e-6)
        // The info window holds the title, then the place, street, and zip with city, joined by
        // newlines.
        val (window, texts) = infoWindow(map, single)
        assertEquals(listOf("Moldvai táncház", "Marczibányi Téri Művelődési Központ\nMarczibányi tér 5/a\n1022 Budapest II"),
            texts.map { it.trim() })
        // Clicking the window of a single-event marker opens that event's details.
        window.performClick()
        App.settle(main)
        assertEquals("Moldvai táncház", text(R.id.eventDetailsTitle))

        main.onBackPressed()
        App.settle(main)
        map = map()
        // Two events at one place share one marker whose title gives their count.
        val group = markers(map).first { it.title == "2 events at this place" }
        val (groupWindow, groupTexts) = infoWindow(map, group)
        assertEquals("Fonó Budai Zeneház", groupTexts[1].substringBefore("\n"))
        groupWindow.performClick()
        App.settle(main)
        val placeList = main.findViewById<ListView>(R.id.folknaptarItemsList)
        // The group's window opens that place's events: the same event on its two dates, day 2
        // then day 9.
        assertEquals(listOf("Csütörtöki táncház", "Csütörtöki táncház"), titles(placeList))
        assertEquals(listOf(day(2), day(9)), (0..1).map { row(placeList, it)[0].substringBefore(" - ") })
    }

    @Test
    fun eventDetailsShowEverythingOpenLinksAndShareTheEventsLink() {
        val list = main.findViewById<ListView>(R.id.folknaptarItemsList)
        click(list, titles(list).indexOf("Csütörtöki táncház"))
        // otherDatesLayout shows once the full details have loaded, so the remaining checks wait
        // for it.
        assertTrue(App.settle(main) { shown(R.id.otherDatesLayout) })
        assertEquals("Csütörtöki táncház", text(R.id.eventDetailsTitle))
        assertEquals("Fonó Budai Zeneház", text(R.id.eventDetailsPlaceName))
        // The regex lets any run of spaces stand before the comma after the district.
        assertTrue(text(R.id.eventDetailsAddress).matches(Regex("1116 Budapest XI *, Sztregova utca 3\\.")))
        assertEquals(longDay(2), text(R.id.eventDetailsDate))
        assertEquals("19:00 - 23:00 (local time)", text(R.id.eventDetailsTime))
        assertEquals("Szatmári és mezőségi táncok, élő zenével.", text(R.id.eventDetailsDescription).trim())
        assertEquals(listOf("Fonó Egyesület", "Kovács Anna", "+36 1 555 0101", "info@fono.example"),
            listOf(R.id.tvEventOrgOrganization, R.id.tvEventOrgContact, R.id.tvEventOrgPhone, R.id.tvEventOrgEmail).map { text(it) })
        // The image arrives after the texts, so this waits until the ImageView has a drawable.
        assertTrue(App.settle(main) { main.findViewById<ImageView>(R.id.eventDetailsImage).drawable != null })
        val otherDates = main.findViewById<ListView>(R.id.otherDatesList)
        // Date rows here show the bare date without weekday, one per date of the event.
        assertEquals(listOf(day(2), day(9)), (0 until otherDates.count).map { row(otherDates, it)[0] })

        val link = main.findViewById<ViewGroup>(R.id.eventLinksLayout).getChildAt(0) as TextView
        assertEquals("Honlap", link.text.toString())
        link.performClick()
        // The link opens as an ACTION_VIEW intent on its URL, read from the application's record
        // of started activities.
        val browse = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://fono.example/", browse.dataString)

        main.findViewById<View>(R.id.btneventsExpShare).performClick()
        // The started intent carries the ACTION_SEND intent under EXTRA_INTENT, as a chooser does.
        // Its text is the event's web link built from id and slug.
        val send = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://music-app.example/folknaptar/esemeny/1/csutortoki-tanchaz", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun searchShowsMatchingEventsAndClosingTheSearchReturns() {
        // App.search runs the query and returns the SearchView used. The ManifestSearchManager
        // shadow in the Config lets that view submit.
        val search = App.search(main, "kalotaszeg")
        val results = results()
        // There is one row per date of the matching event: five of them, the first ten days ahead.
        assertEquals(List(5) { "Kalotaszegi tánctábor" }, titles(results))
        assertEquals(day(10), row(results, 0)[0].substringBefore(" - "))
        assertTrue(search.isShown)

        val close = search.findViewById<View>(R.id.search_close_btn)
        close.performClick() // empties the field
        close.performClick() // closes the search
        App.settle(main)
        // Closing the search removes the results fragment and brings back the tab hub.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag(FolknaptarSearchResultsFragment.TAG))
        assertTrue(search.isIconified)
        assertTrue(shown(R.id.folknaptar_tab_layout))
    }

    @Test
    fun searchThatFindsNothingShowsAnEmptyListAndANewSearchRefillsIt() {
        App.search(main, "xyzzy")
        // The list is taken once; the second search refills this same ListView, so its count is
        // polled.
        val results = results()
        // A query with no match leaves the list empty.
        assertEquals(0, results.count)
        App.search(main, "moldvai")
        assertTrue(App.settle(main) { results.count > 0 })
        assertEquals(listOf("Moldvai táncház"), titles(results))
    }

    @Test
    fun addedEventKeepsItsTextsAsTyped() {
        // logIn leaves the profile screen open, where openAddEvent finds its button.
        logIn()
        openAddEvent()
        // Quotes and accented letters check that the title is stored unchanged.
        val title = "Őszi \"táncház\" Kőszegen"
        type(R.id.et_ae_title, title)
        type(R.id.et_ae_description, "Széki és mezőségi táncok")
        type(R.id.et_ae_loc_name, "Jurisics-vár")
        type(R.id.et_ae_loc_settlement, "Kőszeg")   // the country stays the given "Magyarország"
        pickDay(1)
        val e = saveAndRead()
        assertEquals(title, e.getString("title"))
        assertEquals("Széki és mezőségi táncok", e.getString("description"))
        val place = e.getJSONArray("location_details").getJSONObject(0)
        assertEquals(listOf("Jurisics-vár", "Magyarország", "Kőszeg"), listOf("place_name", "country", "city").map { place.getString(it) })
    }

    @Test
    fun addedEventOnDaysApartSendsEachDayWithItsOwnTimes() {
        logIn()
        openAddEvent()
        type(R.id.et_ae_title, "Három külön nap")
        type(R.id.et_ae_loc_settlement, "Vác")
        val top = main.findViewById<View>(R.id.ae_ov_basic_data)
        // A start time set at the top applies only to days picked after it.
        pickTime(top.findViewById(R.id.start_time_spinner), 14, 30)
        pickDay(1)
        pickDay(3)
        pickTime(top.findViewById(R.id.end_time_spinner), 22, 0)   // only days picked from now on get it
        pickDay(5)
        val rows = main.findViewById<ViewGroup>(R.id.ae_special_details_list_layout)
        fun spinners(i: Int) = listOf(R.id.start_time_spinner, R.id.end_time_spinner).map { rows.getChildAt(i).findViewById<Spinner>(it) }
        // Row 2 is the third day picked, day 5, which got both the start time and the later end
        // time.
        assertEquals(listOf("14:30", "22:00"), spinners(2).map { it.selectedItem.toString() })
        // the middle day gets its own times
        pickTime(spinners(1)[0], 15, 0)
        pickTime(spinners(1)[1], 23, 0)
        val times = saveAndRead().getJSONArray("time_details")
        // Day 1 has a start time only, so its to time is null and prints empty. Day 3 keeps its
        // own times, and day 5 keeps the top times it was picked with.
        assertEquals(listOf("${iso(1)} 14:30:00-", "${iso(3)} 15:00:00-23:00:00", "${iso(5)} 14:30:00-22:00:00"),
            (0 until times.length()).map { times.getJSONObject(it) }.map {
                it.getJSONObject("from").getString("date") + " " + it.getJSONObject("from").getString("time") + "-" +
                    it.getJSONObject("to").let { to -> if (to.isNull("time")) "" else to.getString("time") } })
    }

    @Test
    fun anOwnEventShownAgainAfterACopyOrAnEditShowsItsDatesAndNewTexts() {
        val token = logIn()
        // The nanosecond suffix makes the title unique, so the search finds only this event.
        val title = "Próbabál " + System.nanoTime()
        fun at(days: Int, time: String) = JSONObject().put("date", iso(days)).put("time", time)
        // Two time details: day 20 from 19:00 to 23:00, and day 22 at 19:00 through day 24 at
        // 23:00.
        val id = JSONObject(http("POST", "https://api.events.example/v2/events", token, JSONObject().put("title", title)
            .put("types", JSONArray().put(JSONObject().put("id", 1)))
            .put("time_details", JSONArray().put(JSONObject().put("from", at(20, "19:00:00")).put("to", at(20, "23:00:00")))
                .put(JSONObject().put("from", at(22, "19:00:00")).put("to", at(24, "23:00:00"))))
            .put("location_details", JSONArray().put(JSONObject().put("place_name", "Próbaterem").put("country", "Magyarország").put("city", "Vác")))
            .toString())).getJSONObject("data").getInt("id")
        // logIn left the profile screen, so the calendar is opened through the navigation bar
        // first.
        main.findViewById<View>(R.id.nav_folknaptar).performClick()
        App.settle(main)
        try {
            App.search(main, title)
            click(results(), 0)
            assertTrue(App.settle(main) { shown(R.id.otherDatesLayout) })
            val otherDates = main.findViewById<ListView>(R.id.otherDatesList)
            // The second date row is a range: day(22) without its final dot, then a dash and the
            // end.
            assertTrue(row(otherDates, 1)[0].startsWith(day(22).dropLast(1) + "-"))
            // a copy started and left keeps the shown event's dates
            main.findViewById<View>(R.id.btneventsExpCopyEvent).performClick()
            App.settle(main)
            // Leaving the copy screen asks for confirmation; the latest dialog's positive button
            // returns to the details.
            main.onBackPressed()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            App.settle(main)
            assertTrue(row(main.findViewById(R.id.otherDatesList), 1)[0].startsWith(day(22).dropLast(1) + "-"))
            // an edit that adds the missing description: the event shown after it has the description
            assertEquals(View.GONE, main.findViewById<View>(R.id.eventDetailsDescription).visibility)
            // The event was created without a description, so the description view starts hidden
            // until the edit fills it.
            main.findViewById<View>(R.id.btneventsExpEditEvent).performClick()
            App.settle(main)
            type(R.id.et_ae_description, "Élő zenével.")
            save()
            // The details shown after saving reload, so this waits for the new description.
            assertTrue(App.settle(main) { text(R.id.eventDetailsDescription) == "Élő zenével." })
            assertTrue(shown(R.id.eventDetailsDescription))
            // the screen keeps days, so days 20, 22, 23 and 24 were sent; each is listed once
            assertEquals(listOf(20, 22, 23, 24).map { day(it) }, main.findViewById<ListView>(R.id.otherDatesList).let { l -> (0 until l.count).map { row(l, it)[0] } })
        } finally {
            // Runs even when an assertion fails, so the created event is deleted.
            http("DELETE", "https://api.events.example/v2/events/$id", token, null)
        }
    }

    // ---- driving the screens ----

    private fun fragments() = main.supportFragmentManager.findFragmentByTag(FolknaptarFragment.TAG)!!.childFragmentManager.fragments

    private fun tab(i: Int) {
        // The first child of a TabLayout is the strip holding one view per tab, in tab order.
        val strip = main.findViewById<TabLayout>(R.id.folknaptar_tab_layout).getChildAt(0) as ViewGroup
        strip.getChildAt(i).performClick()
        App.settle(main)
    }

    /**
     * False when the view is absent or it or any ancestor is not visible.
     */
    private fun shown(id: Int): Boolean = main.findViewById<View>(id)?.isShown == true

    private fun text(id: Int): String = main.findViewById<TextView>(id).text.toString()

    private fun click(list: AdapterView<*>, pos: Int) {
        // Scrolling to pos first lays the row out. The child index is then pos minus the first
        // visible position, because a ListView holds views only for visible rows.
        list.setSelection(pos)
        App.settle(main)
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, list.adapter.getItemId(pos))
        App.settle(main)
    }

    /** The texts a row shows, built by the list's own adapter. */
    private fun row(list: ListView, pos: Int): List<String> = App.texts(list.adapter.getView(pos, null, list))

    private fun rows(list: ListView) = (0 until list.count).map { row(list, it) }

    /**
     * Each row is built anew by the adapter, so titles, like rows, covers rows off screen too.
     */
    private fun titles(list: ListView) = (0 until list.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.folknaptarItemTitle).text.toString()
    }

    /** Opens the type filter, ticks (or unticks) the named types and presses OK. */
    private fun chooseTypes(spinner: Spinner, vararg names: String) {
        spinner.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        for (name in names) {
            // first throws if no item has that name.
            val i = (0 until items.count).first { items.adapter.getItem(it).toString() == name }
            // A click toggles the item, so naming an already ticked type unticks it.
            items.performItemClick(items.adapter.getView(i, null, items), i, items.adapter.getItemId(i))
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.settle(main)
    }

    /** The map tab's map, shown. */
    private fun map(): SupportMapFragment {
        tab(2)
        val page = fragments().filterIsInstance<FolknaptarMapFragment>().single()
        return page.childFragmentManager.findFragmentById(R.id.mapFragmentMap) as SupportMapFragment
    }

    private fun markers(map: SupportMapFragment): List<Marker> {
        var m: GoogleMap? = null
        // getMapAsync answers later, so settle waits for the callback to set m.
        map.getMapAsync { m = it }
        App.settle(main) { m != null }
        return m!!.markers
    }

    /** Shows the marker's info window; returns it and its texts. */
    private fun infoWindow(map: SupportMapFragment, marker: Marker): Pair<View, List<String>> {
        marker.showInfoWindow()
        val mapView = map.requireView() as ViewGroup
        // The info window just shown is taken as the map view's last child.
        val window = mapView.getChildAt(mapView.childCount - 1)
        return window to App.texts(window)
    }

    /** The list of the search results screen, once it shows. */
    private fun results(): ListView {
        val fm = main.supportFragmentManager
        // Waits until the results fragment is resumed before taking its list.
        assertTrue(App.settle(main) { fm.findFragmentByTag(FolknaptarSearchResultsFragment.TAG)?.isResumed == true })
        return fm.findFragmentByTag(FolknaptarSearchResultsFragment.TAG)!!.requireView().findViewById(R.id.folknaptarItemsList)
    }

    // ---- adding events, logged in as the second built-in account ----

    /** Logs in through the profile screen; returns the access token. */
    private fun logIn(): String {
        main.findViewById<View>(R.id.nav_profile).performClick()
        App.settle(main)
        type(R.id.editTextLoginEmail, "szervezo@example.com")
        type(R.id.editTextLoginPassword, "szervezojelszo")
        main.findViewById<View>(R.id.btn_login_login).performClick()
        // The user LiveData of the activity-scoped ValterixViewModel gets its access token once
        // the login answer arrives.
        val user = ViewModelProvider(main)[ValterixViewModel::class.java].getUser()
        assertTrue(App.settle(main) { user.value?.accessToken != null })
        return user.value!!.accessToken!!
    }

    private fun openAddEvent() {
        // The add-event button sits on the profile screen, so logIn must come first.
        main.findViewById<View>(R.id.btn_profile_add_event).performClick()
        App.settle(main)
    }

    /**
     * setText fills the field directly, without key events.
     */
    private fun type(id: Int, text: String) = main.findViewById<EditText>(id).setText(text)

    private fun pickTime(spinner: View, hour: Int, minute: Int) {
        // Opens the spinner's TimePickerDialog, which is taken as the latest dialog, then sets the
        // time and confirms it.
        spinner.performClick()
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        d.updateTime(hour, minute)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.settle(main)
    }

    /** Ticks the day [days] from today in the date picker and closes it. */
    private fun pickDay(days: Int) = App.pickDay(main, LocalDate.now().plusDays(days.toLong()))

    /** Saves the shown add or edit screen and waits for its confirmation. */
    private fun save() {
        main.findViewById<View>(R.id.ae_save_btn).performClick()
        // Saving removes the add or edit fragment; the dialog shown after it must contain the
        // event_added text.
        App.settle(main) { main.supportFragmentManager.findFragmentByTag(FolknaptarAddEventFragment.TAG) == null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message itself is the failure text, so any other answer shows in the report.
        assertTrue(message, message.contains(main.getString(R.string.event_added)))
    }

    /** Saves a new event and reads back what the backend stand-in stored, then deletes it there. */
    private fun saveAndRead(): JSONObject {
        // The newest event of user 2, the account logIn uses, found by descending id.
        val newest = "https://api.events.example/v2/events?filter[user_id]=2&sort=-id&limit=1"
        // Needs at least one earlier event of that user; the id before saving lets the check below
        // prove a new event arrived.
        val before = JSONObject(http("GET", newest, null, null)).getJSONArray("data").getJSONObject(0).getInt("id")
        save()
        val e = JSONObject(http("GET", newest, null, null)).getJSONArray("data").getJSONObject(0)
        assertTrue(e.getInt("id") > before)
        // Deleted at once with the logged-in user's token, so saved events do not pile up.
        http("DELETE", "https://api.events.example/v2/events/" + e.getInt("id"),
            ViewModelProvider(main)[ValterixViewModel::class.java].getUser().value!!.accessToken, null)
        return e
    }

    // ---- dates and the backend ----

    private fun cal(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, days) }.time
    /**
     * Month and weekday names follow the default locale, as the screens print them; iso uses
     * Locale.US for the yyyy-MM-dd dates sent to the backend.
     */
    private fun day(days: Int) = SimpleDateFormat("yyyy. MMMM d.", Locale.getDefault()).format(cal(days))
    private fun longDay(days: Int) = SimpleDateFormat("yyyy. MMMM d. EEEE", Locale.getDefault()).format(cal(days))
    private fun dayName(days: Int) = SimpleDateFormat("EEEE", Locale.getDefault()).format(cal(days))
    private fun iso(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal(days))

    private fun http(method: String, url: String, token: String?, body: String?): String {
        val (code, text) = App.backend(method, url, token, body)
        // Any answer outside 200 to 299 fails the calling test.
        assertTrue(code in 200..299)
        return text
    }
}
