/*
 * Robolectric tests drive ValterixMain through its profile screens: registering, logging in and
 * out, asking for a new password, and adding, editing, copying, deleting and listing the user's
 * own events. Each test first stores a started activity in main, then works only through small
 * helpers that type into fields, click views and call App.settle, so pending work finishes before
 * anything is asserted. Results are read from the fragment in main_fragment_container, the latest
 * dialog's message, the latest toast and the user held by ValterixViewModel. Data that the UI need
 * not create is posted straight to the server through api and createEvent, which also check the
 * server's state after UI actions.
 */
package hu.valterix.valterix.profile

import hu.valterix.valterix.ManifestSearchManager
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.folknaptar.FolknaptarAddEventFragment
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsFragment
import hu.valterix.valterix.folknaptar.FolknaptarViewEvent
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.viewmodel.ValterixViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Account and own-event jobs, driven through ValterixMain against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ManifestSearchManager::class])
class AccountJobsTest {
    /**
     * Every helper reads this, so each test must assign it before its first helper call;
     * reassigning it after a restart points all helpers at the new activity.
     */
    private lateinit var main: ValterixMain

    /**
     * Only what the registration and login forms take as input, not the user record the server
     * returns.
     */
    private class Account(val name: String, val email: String, val password: String)

    /**
     * Fails the test when App.settle returns false for the given condition; the default condition
     * is always true.
     */
    private fun settle(done: () -> Boolean = { true }) = assertTrue(App.settle(main, done))
    /**
     * Runs the tasks queued on Robolectric's main looper, without the wait condition settle takes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * T is inferred at the call site, so asking for the wrong view type fails there with a
     * ClassCastException.
     */
    private fun <T : View> v(id: Int): T = main.findViewById(id)
    /**
     * Settles after the click, so the next step sees what the click caused.
     */
    private fun click(id: Int) { v<View>(id).performClick(); settle() }
    private fun type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * Throws if no fragment is in the container, which fails the test at that point.
     */
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
    private fun screenTexts() = App.texts(screen().requireView())
    /**
     * The view model is scoped to the current activity, so after a restart this reads the new
     * activity's copy; null means no one is logged in.
     */
    private fun user(): ValterixUser? = ViewModelProvider(main)[ValterixViewModel::class.java].getUser().value
    /**
     * 0 means no user yet, which lets settle conditions wait for the login to complete.
     */
    private fun userId() = user()?.userId ?: 0
    /**
     * Robolectric's latest shown dialog; if an action shows none, this still returns the previous
     * one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Reads the platform message view of the dialog, as used by AlertDialog.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    private fun str(id: Int) = main.getString(id)
    /**
     * The same list id serves the own-events screen and the search results, so list() works on
     * both.
     */
    private fun list(): ListView = v(R.id.folknaptarItemsList)
    /** The texts shown in each row of the list. */
    private fun rows(l: ListView = list()) = (0 until l.adapter.count).map { App.texts(l.adapter.getView(it, null, l)) }
    /**
     * Builds the row's view through the adapter and clicks it at its position, then waits until
     * the event details screen is shown. If no row matches, indexOfFirst gives -1 and getView
     * fails.
     */
    private fun openRow(l: ListView, title: String) {
        val i = rows(l).indexOfFirst { title in it }
        l.performItemClick(l.adapter.getView(i, null, l), i, i.toLong())
        settle { screen() is FolknaptarViewEvent }
    }

    // ---- account ----

    private fun fresh() = Account("Test User", "u" + System.nanoTime() + "@example.com", "secret123")

    /**
     * Opens the registration form only when it is not already shown, so repeated calls after a
     * failed check refill the same form; again defaults to the password so both fields match.
     */
    private fun register(a: Account, again: String = a.password, terms: Boolean = true) {
        if (screen() !is ProfileRegisterFragment) { click(R.id.nav_profile); click(R.id.btn_login_register) }
        type(R.id.editTextName, a.name)
        type(R.id.editTextEmail, a.email)
        type(R.id.editTextPassword, a.password)
        type(R.id.editTextPasswordAgain, again)
        // Clicks only when the state differs, so the switch ends at terms whatever it showed
        // before.
        v<SwitchCompat>(R.id.sw_accept_terms_cons).let { if (it.isChecked != terms) it.performClick() }
        click(R.id.btn_register_register)
    }

    /**
     * Login fields live on ProfileMainFragment, where a successful registration already lands, so
     * navigation happens only from other screens.
     */
    private fun logIn(a: Account, password: String = a.password) {
        if (screen() !is ProfileMainFragment) click(R.id.nav_profile)
        type(R.id.editTextLoginEmail, a.email)
        type(R.id.editTextLoginPassword, password)
        click(R.id.btn_login_login)
    }

    /** A fresh account, registered and logged in through the profile screens. */
    private fun loggedIn(): Account {
        val a = fresh()
        register(a)
        logIn(a)
        // Waits for both the user id and the profile screen, since the login result arrives after
        // the click.
        settle { userId() != 0 && screen() is ProfileMainFragment }
        return a
    }

    @Test
    fun register() {
        // A successful registration toasts, returns to the profile screen and shows its login
        // part.
        main = App.start()
        register(fresh())
        assertEquals(str(R.string.successfulRegistration), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is ProfileMainFragment)
        assertEquals(View.VISIBLE, v<View>(R.id.ll_profile_login).visibility)
    }

    @Test
    fun registrationChecksStopABadFormAndServerErrorsShow() {
        main = App.start()
        val a = fresh()
        // the first failing check is shown, and nothing is sent (the server would answer in other words)
        register(Account("", a.email, a.password))
        assertEquals(str(R.string.nameMustNotBeEmpty), message())
        // Each call refills every field, fixing the previous failure and breaking only the next
        // check; the checks run in the order name, email, password length, match, terms.
        register(Account(a.name, "not-an-address", a.password))
        assertEquals(str(R.string.wrongEmailFormat), message())
        // "seven77" has 7 characters and fails the length check, while "eight888" with 8 passes it
        // and reaches the match check.
        register(Account(a.name, a.email, "seven77"))
        assertEquals(str(R.string.passwordTooShort), message())
        register(Account(a.name, a.email, "eight888"), again = "eight889")
        assertEquals(str(R.string.passwordsDoNotMatch), message())
        register(a, terms = false)
        assertEquals(str(R.string.termsAndConsMustBeAccepted), message())
        assertTrue(screen() is ProfileRegisterFragment)
        // the server's field errors
        register(Account(a.name, "teszt.elek@example.com", a.password))
        assertTrue(message(), message().contains("email: The email has already been taken."))
        assertTrue(screen() is ProfileRegisterFragment)
    }

    @Test
    fun logInAndTheUserComesBackOnTheNextStart() {
        main = App.start()
        val a = fresh()
        register(a)
        // The server rejects the wrong password; its field error appears in a dialog and no user
        // is set.
        logIn(a, "wrong-password")
        assertTrue(message(), message().contains("email: These credentials do not match our records."))
        assertNull(user())
        logIn(a)
        settle { userId() != 0 }
        assertEquals(View.GONE, v<View>(R.id.ll_profile_login).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.ll_profile_logged_in).visibility)
        assertEquals(a.name, user()!!.name)   // from users/current
        assertEquals(a.email, user()!!.email)

        // A new activity has a new view model, so the user can only come back from what the app
        // stored before.
        main = App.start()
        click(R.id.nav_profile)
        // The name is set once the stored session has been used to fetch the user.
        settle { user()?.name != null }
        assertEquals(View.VISIBLE, v<View>(R.id.ll_profile_logged_in).visibility)
        assertEquals(a.email, user()!!.email)
        assertEquals(a.name, user()!!.name)
    }

    @Test
    fun anAccentedNameIsStoredAsTypedAndThePasswordIsNotKept() {
        main = App.start()
        // Accented letters check that the name survives the round trip to the server unchanged.
        val a = Account("Kovács Éva", "u" + System.nanoTime() + "@example.com", "secret123")
        register(a)
        logIn(a)
        settle { userId() != 0 }
        assertEquals(a.name, user()!!.name)   // as the server stored it
        // All values in the default shared preferences; the test fails if any equals the password,
        // listing the keys.
        val kept = PreferenceManager.getDefaultSharedPreferences(main).all
        assertTrue(kept.keys.toString(), a.password !in kept.values)
    }

    @Test
    fun forgottenPassword() {
        main = App.start()
        val a = fresh()
        register(a)
        click(R.id.btn_login_forgot_password)
        // An unknown address makes the server fail; the app shows serverError and stays on the
        // form.
        type(R.id.forgotPwEditTextEmail, "nobody" + System.nanoTime() + "@example.com")
        click(R.id.btn_forgot_password_get_new_password)
        assertEquals(str(R.string.serverError), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is ProfileForgotPasswordFragment)
        // A registered address succeeds, shows the server's text and returns to the profile
        // screen.
        type(R.id.forgotPwEditTextEmail, a.email)
        click(R.id.btn_forgot_password_get_new_password)
        assertEquals("Email sent successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is ProfileMainFragment)
    }

    @Test
    fun logOut() {
        main = App.start()
        loggedIn()
        val token = user()!!.accessToken!!
        click(R.id.btn_profile_logout)
        assertNull(user())
        assertNull(ValterixUser.loadFromSharedPreferences())
        assertEquals(View.VISIBLE, v<View>(R.id.ll_profile_login).visibility)
        assertEquals(401, api("GET", "/users/current", token).first)
    }

    // ---- own events ----

    /** Answers the picker: a content Uri whose stream is a 1600x1200 PNG. */
    private fun pickImage() {
        // Takes the next activity started for a result, which must be the chooser the app opened
        // for picking a picture.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // A blank 1600x1200 RGB picture, 4:3, so cropping has something to cut.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/42")
        // The shadow ContentResolver now returns these PNG bytes whenever the app opens this Uri.
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // Delivers RESULT_OK with the Uri as the answer to the chooser request, matched by its
        // intent.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /**
     * The spinner opens a TimePickerDialog; updateTime sets the value and the positive button
     * applies it.
     */
    private fun pickTime(spinner: Int, hour: Int, minute: Int) {
        click(spinner)
        val d = dialog() as TimePickerDialog
        d.updateTime(hour, minute)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Selects the list item whose toString equals name and confirms; first throws if no item
     * matches. Used both on the add-event form and as the own-events type filter.
     */
    private fun pickType(name: String) {
        click(R.id.multi_spinner)
        val d = dialog() as androidx.appcompat.app.AlertDialog
        val i = (0 until d.listView.count).first { d.listView.adapter.getItem(it).toString() == name }
        d.listView.performItemClick(null, i, i.toLong())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Clicks the header button inside the section ov; the tests do this before typing into that
     * section's fields.
     */
    private fun openSectionOf(ov: Int) {
        v<View>(ov).findViewById<View>(R.id.ov_header_button).performClick()
        settle()
    }

    /** Picks a picture for the event, lets the app read it, and crops it. */
    private fun addImage() {
        click(R.id.ae_btn_add_image)
        pickImage()
        // the app asks to read the storage first
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Grants the permission in the shadow application, then hands the grant to the activity
        // directly, since Robolectric shows no system prompt.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        assertEquals(View.VISIBLE, v<View>(R.id.cropView).visibility)
        // While cropping, the crop view shows and the event's save button is hidden; saving the
        // crop brings them back.
        assertEquals(View.GONE, v<View>(R.id.ae_save_btn).visibility)
        click(R.id.ae_btn_save_image)
    }

    /**
     * Clicks without the click helper, so settle waits for the form to be left instead of just for
     * idle.
     */
    private fun save() {
        v<View>(R.id.ae_save_btn).performClick()
        settle { screen() !is FolknaptarAddEventFragment }
        assertTrue(message(), message().contains(str(R.string.event_added)))
    }

    @Test
    fun addEvent() {
        main = App.start()
        loggedIn()
        click(R.id.btn_profile_add_event)
        assertEquals(str(R.string.addEvent), main.title.toString())
        type(R.id.et_ae_title, "Harvest dance house")
        pickType("Koncert")
        // Tomorrow, so the event date lies in the future.
        val day = LocalDate.now().plusDays(1)
        App.pickDay(main, day)
        pickTime(R.id.start_time_spinner, 19, 30)
        pickTime(R.id.end_time_spinner, 23, 0)
        type(R.id.et_ae_loc_name, "Village Hall")
        type(R.id.et_ae_loc_settlement, "Szeged")
        type(R.id.et_ae_loc_street_addr, "Main street 1")
        type(R.id.et_ae_loc_zip, "6720")
        openSectionOf(R.id.ae_ov_organizer)
        type(R.id.et_ae_org_name, "Folk Club")
        type(R.id.et_ae_org_contact, "Anna Kovacs")
        type(R.id.et_ae_org_email, "club@example.com")
        type(R.id.et_ae_org_phone, "+36 1 234 5678")
        openSectionOf(R.id.ae_ov_links)
        type(R.id.et_ae_linkName, "Tickets")
        // Typed without a scheme; only the link name is checked later.
        type(R.id.et_ae_linkUrl, "tickets.example.com/harvest")
        click(R.id.ae_btn_add_link)
        openSectionOf(R.id.ae_ov_image)
        addImage()
        assertEquals(View.VISIBLE, v<View>(R.id.imageView).visibility)
        save()
        assertTrue(screen() is ProfileMainFragment)

        click(R.id.btn_profile_my_events)
        openRow(list(), "Harvest dance house")
        val texts = screenTexts().joinToString("\n")
        // Each value typed on the form must appear somewhere in the details screen's joined texts,
        // the times as "19:30 - 23:00".
        for (t in listOf("Harvest dance house", "Village Hall", "Szeged", "Main street 1", "6720", "19:30 - 23:00",
                "Folk Club", "Anna Kovacs", "club@example.com", "+36 1 234 5678", "Tickets"))
            assertTrue("$t in\n$texts", texts.contains(t))
        // The details screen shows the day as year, month name, day and weekday in the default
        // locale; java.sql.Date.valueOf turns the LocalDate into a Date for SimpleDateFormat.
        val date = SimpleDateFormat("yyyy. MMMM d. EEEE", Locale.getDefault()).format(java.sql.Date.valueOf(day))
        assertTrue("$date in\n$texts", texts.contains(date))
        assertEquals(View.VISIBLE, v<View>(R.id.eventDetailsImage).visibility)
        // the picture was cropped to 16:9, 800x450, and uploaded
        val image = ImageIO.read(URL(ValterixMain.selectedEvent!!.image_url))
        // Reads the uploaded picture back from image_url; 800x450 keeps 16:9, since 800 / 16 = 50
        // and 50 * 9 = 450.
        assertEquals(800 to 450, image.width to image.height)
    }

    @Test
    fun anImageUploadTheServerRefusesIsReported() {
        main = App.start()
        loggedIn()
        click(R.id.btn_profile_add_event)
        type(R.id.et_ae_title, "Winter dance house")
        type(R.id.et_ae_loc_settlement, "Szeged")
        App.pickDay(main, LocalDate.now().plusDays(3))
        openSectionOf(R.id.ae_ov_image)
        addImage()
        // Ending the session on the server makes the upload on the next save fail.
        api("DELETE", "/auth/logout", user()!!.accessToken!!)   // the session has ended on the server
        v<View>(R.id.ae_save_btn).performClick()
        // Waits for the platform AlertDialog, in which the upload error is shown.
        settle { dialog() is android.app.AlertDialog }
        assertEquals(str(R.string.unableToUploadFile), message())
        assertTrue(screen() is FolknaptarAddEventFragment)
    }

    @Test
    fun addEventChecksStopAnIncompleteFormAndBackAsks() {
        main = App.start()
        loggedIn()
        click(R.id.btn_profile_add_event)
        // On an empty form, the title check fails first.
        v<View>(R.id.ae_save_btn).performClick()
        assertEquals(str(R.string.eventTitleMustBeSet), message())
        type(R.id.et_ae_title, "Unfinished")
        // Emptied so the country check is reached.
        type(R.id.et_ae_loc_country, "")
        v<View>(R.id.ae_save_btn).performClick()
        assertEquals(str(R.string.eventCountryMustBeSet), message())
        type(R.id.et_ae_loc_country, "Hungary")
        v<View>(R.id.ae_save_btn).performClick()
        assertEquals(str(R.string.eventCityMustBeSet), message())
        type(R.id.et_ae_loc_settlement, "Pecs")
        v<View>(R.id.ae_save_btn).performClick()
        settle()
        // The date check comes last, after title, country and city pass.
        assertEquals(str(R.string.dateMustBeSet), message())   // and nothing was sent

        // Back asks for confirmation; the negative button keeps the form, the positive one returns
        // to the profile screen.
        main.onBackPressed()
        assertEquals(str(R.string.sureToExit), message())
        (dialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(screen() is FolknaptarAddEventFragment)
        main.onBackPressed()
        (dialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(screen() is ProfileMainFragment)
    }

    @Test
    fun editCopyAndDeleteAnOwnEvent() {
        main = App.start()
        loggedIn()
        // Created through the API so the test starts with an event the user owns.
        createEvent(user()!!.accessToken!!, "Spring concert", 2, LocalDate.now().plusDays(10))
        click(R.id.btn_profile_my_events)
        openRow(list(), "Spring concert")
        // The edit, copy and delete buttons show because the event belongs to the logged-in user.
        assertEquals(View.VISIBLE, v<View>(R.id.ll_eventExpUserButtons).visibility)

        click(R.id.btneventsExpEditEvent)
        assertEquals(str(R.string.editEvent), main.title.toString())
        assertEquals("Spring concert", v<EditText>(R.id.et_ae_title).text.toString())
        // The form is filled from the event made by createEvent, whose place is "Cultural centre".
        assertEquals("Cultural centre", v<EditText>(R.id.et_ae_loc_name).text.toString())
        type(R.id.et_ae_title, "Spring concert in the park")
        type(R.id.et_ae_loc_name, "City park")
        save()
        assertTrue(screen() is FolknaptarViewEvent)
        var texts = screenTexts()
        // The 19:00 to 22:00 span from createEvent is shown with a "(local time)" suffix.
        assertTrue(texts.toString(), "Spring concert in the park" in texts && "City park" in texts && "19:00 - 22:00 (local time)" in texts)

        // Copying opens the add form filled with the edited event; saving creates a second event
        // with the same title.
        click(R.id.btneventsExpCopyEvent)
        assertEquals(str(R.string.addEvent), main.title.toString())
        assertEquals("Spring concert in the park", v<EditText>(R.id.et_ae_title).text.toString())
        save()
        // Back returns to the own-events list, which now has both events.
        main.onBackPressed()
        settle()
        assertEquals(2, rows().count { "Spring concert in the park" in it })
        openRow(list(), "Spring concert in the park")
        texts = screenTexts()
        assertTrue(texts.toString(), "City park" in texts && "19:00 - 22:00 (local time)" in texts)

        // Kept before deleting, so the server can be asked about it afterwards.
        val deleted = ValterixMain.selectedEvent!!.id
        click(R.id.btneventsExpDeleteEvent)
        assertEquals(str(R.string.eventDeleted), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is ProfileMyEventsFragment)
        assertEquals(1, rows().count { "Spring concert in the park" in it })
        // The deleted event is gone on the server, which now answers 404.
        assertEquals(404, api("GET", "/v2/events/$deleted", "").first)
    }

    @Test
    fun myEvents() {
        main = App.start()
        loggedIn()
        val token = user()!!.accessToken!!
        val day = LocalDate.now().plusDays(20)
        createEvent(token, "Harvest táncház", 1, day)
        // 101 events in all: one with its own type and 100 rehearsals sharing another type.
        for (i in 1..100) createEvent(token, "Rehearsal $i", 2, day)
        click(R.id.btn_profile_my_events)
        // The first page holds exactly 100 events, so the 101st needs another load.
        assertEquals(100, list().adapter.count)                   // one page
        // Selecting the last row loads the next page; settle waits until the 101st row appears.
        list().setSelection(99)                                      // scrolling to the end loads the next one
        settle { list().adapter.count == 101 }
        // No row repeats, so the second page did not bring back events from the first.
        assertEquals(101, rows().distinct().size)
        (screen() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        // Refreshing starts over from the first page, so the count falls back to 100.
        assertEquals(100, list().adapter.count)

        pickType("Táncház")
        // Filtering by type leaves only the one event with a different type.
        assertEquals(1, list().adapter.count)
        assertTrue("Harvest táncház" in rows()[0])
        openRow(list(), "Harvest táncház")
        assertTrue(screenTexts().contains("Harvest táncház"))
        main.onBackPressed()
        settle()

        // search within my events: the seeded events of other users match too, but stay out
        App.search(main, "tanchaz")
        // The unaccented query still finds the accented title, and only the user's own event is
        // listed.
        settle { screen() is FolknaptarSearchResultsFragment }
        assertEquals(1, list().adapter.count)
        assertTrue("Harvest táncház" in rows()[0])
    }

    @Test
    fun myEventsAfterTheSystemEndedTheAppInTheBackground() {
        // Built with a launcher intent and kept as a controller, so the test can drive its
        // lifecycle by hand.
        val start = Robolectric.buildActivity(ValterixMain::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        main = start.get()
        settle()
        loggedIn()
        click(R.id.btn_profile_my_events)
        val state = Bundle()
        // Pausing, saving state, stopping and destroying the activity is how the system ends it in
        // the background.
        start.pause().saveInstanceState(state).stop().destroy()
        // the system starts it again with the saved screens
        main = Robolectric.buildActivity(ValterixMain::class.java, main.intent).setup(state).get()
        settle()
        assertEquals(str(R.string.unexpectederror_logout_and_login), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is ProfileMainFragment)
    }

    // ---- the backend, for setting up data ----

    private fun api(method: String, path: String, token: String, body: JSONObject? = null) =
        App.backend(method, "https://api.events.example$path", token, body?.toString())

    /**
     * Posts one event with a single type, one 19:00 to 22:00 span on day at +01:00, and one place,
     * and returns the id from data.id.
     */
    private fun createEvent(token: String, title: String, type: Int, day: LocalDate): Int {
        fun at(time: String) = JSONObject().put("date", day.toString()).put("time", time).put("tz", "+01:00")
        val e = JSONObject().put("title", title).put("types", JSONArray().put(JSONObject().put("id", type)))
            .put("time_details", JSONArray().put(JSONObject().put("from", at("19:00:00")).put("to", at("22:00:00")).put("related_location_detail", 0)))
            .put("location_details", JSONArray().put(JSONObject().put("place_name", "Cultural centre").put("country", "Hungary").put("city", "Pecs")))
        val (code, text) = api("POST", "/v2/events", token, e)
        // The server's answer text becomes the failure message when the status is not 200.
        assertEquals(text, 200, code)
        return JSONObject(text).getJSONObject("data").getInt("id")
    }
}
