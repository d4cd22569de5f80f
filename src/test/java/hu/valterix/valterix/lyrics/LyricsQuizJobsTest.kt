/*
 * Robolectric tests that start the app, click its navigation rows and buttons, and check what the
 * lyrics, lyric details, quiz, about and settings screens show against the records in
 * stubs/backend/data.json. Each test gets a fresh activity in main from the @Before method. Every
 * check goes through find, which looks in the fragment in the main container before the activity.
 * A click that loads data is followed by App.settle, often with a condition, before anything is
 * read. Expected values come from the JSON rather than being written out, so editing data.json
 * moves the expectations with it.
 */
package hu.valterix.valterix.lyrics

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLyric
import hu.valterix.valterix.aboutpage.AboutPage
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.main.ValterixPreferencesFragment
import hu.valterix.valterix.mediaplayer.FRRecordingDetailsFragment
import hu.valterix.valterix.tudasproba.TudasprobaMainFragment
import hu.valterix.valterix.tudasproba.TudasprobaQuestionAnswerFragment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Lyrics, lyric details, the quiz, about and settings, driven from the started app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LyricsQuizJobsTest {
    /**
     * The path is relative to the test's working directory, and the file is read once for each
     * test instance.
     */
    private val data = JSONObject(File("stubs/backend/data.json").readText())
    /**
     * JSONArray is not iterable, so each array is turned into a list of its objects by index for
     * filter, single and map below.
     */
    private val lyrics = data.getJSONArray("lyrics").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val questions = data.getJSONArray("questions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Reassigned after recreate, because the old activity instance is destroyed and every lookup
     * must go to the new one.
     */
    private lateinit var main: ValterixMain

    @Before
    fun start() {
        // Runs before each test, so no test sees another's screen or back stack.
        main = App.start()
    }

    /**
     * Looks in the shown fragment's view first, so ids repeated between the activity and a
     * fragment resolve to the fragment. It falls back to the activity when no fragment or view
     * exists or the id is not in it. A wrong T shows up as a ClassCastException at the call site.
     */
    private fun <T : View> find(id: Int): T = shown()?.view?.findViewById(id) ?: main.findViewById(id)
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
    /**
     * These ids name a compound button layout, and its label lives in the child with id
     * button_text_view.
     */
    private fun button(id: Int): TextView = find<View>(id).findViewById(R.id.button_text_view)
    private fun str(id: Int) = main.getString(id)
    /**
     * The click is settled at once, so a test can read the new screen on the next line.
     */
    private fun nav(id: Int) = find<View>(id).performClick().also { App.settle(main) }
    /**
     * Takes the next intent Robolectric recorded as started, so each call uses up one; with none
     * recorded it gives null.
     */
    private fun launched(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    /**
     * Works only for views whose background is a plain ColorDrawable, as the quiz buttons' are
     * here; other backgrounds throw.
     */
    private fun bg(v: View) = (v.background as ColorDrawable).color

    private fun search(text: String) {
        find<EditText>(R.id.lyrics_search_et).setText(text)
        find<View>(R.id.lyrics_search_btn).performClick()
        // Settle's boolean is asserted, so a search that never shows results fails here rather
        // than in a later lookup.
        assertTrue(App.settle(main) { shown() is LyricsSearchResultsListFragment })
    }

    @Test
    fun lyricsShowsCountSearchesRefusesEmptyAndPicksRandom() {
        nav(R.id.nav_lyrics)
        assertEquals(str(R.string.lyrics), main.title)
        assertTrue(find<View>(R.id.lyrics_num_of_lyrics_layout).isShown)
        // The count on screen must equal the number of lyrics in the data file.
        assertEquals(lyrics.size.toString(), find<TextView>(R.id.lyrics_num_of_lyrics_tv).text.toString())

        // With the box still empty, the search is refused with a toast and neither a download nor
        // the wait circle starts.
        find<View>(R.id.lyrics_search_btn).performClick()
        assertEquals(str(R.string.enter_text), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isDownloading())
        assertFalse(find<View>(R.id.lyrics_wait_circle_layout).isShown)

        search("kis")
        // The expected hits are worked out from the data: a lower-cased substring match on title
        // and text joined together.
        val matches = lyrics.filter { (it.getString("title") + it.getString("lyric")).lowercase().contains("kis") }
        // Guards the data, so the set comparison below tests a real list of several rows.
        assertTrue(matches.size > 1)
        assertEquals("${matches.size} ${str(R.string.results_for)} kis", find<TextView>(R.id.lyrics_resuts_for_text).text.toString())
        val list = find<ListView>(R.id.lyricsList)
        // Compared as sets, so the order of rows in the list does not matter.
        assertEquals(matches.map { it.getString("title") }.toSet(), (0 until list.count).map { (list.getItemAtPosition(it) as FRLyric).title }.toSet())
        // Checks that the first row's title is drawn, not just held by the adapter.
        assertTrue(App.texts(list).contains((list.getItemAtPosition(0) as FRLyric).title))

        // Back leads to the lyrics main screen, where the random button lives.
        main.onBackPressed()
        App.settle(main)
        find<View>(R.id.lyrics_random_btn).performClick()
        assertTrue(App.settle(main) { shown() is LyricsDetailsFragment })
        val title = find<TextView>(R.id.lyrics_details_title).text.toString()
        // single fails if the shown title is missing from the data or appears twice in it.
        val lyric = lyrics.single { it.getString("title") == title }
        assertEquals(lyric.getString("lyric"), find<TextView>(R.id.lyrics_details_page_lyrics_text_view).text.toString())
    }

    @Test
    fun lyricDetailsUnderlineTheTermShowDataShareAndOpenTheRecording() {
        nav(R.id.nav_lyrics)
        search("kis")
        // The spaces around the term pick a lyric with it as a whole word, and the lyric must have
        // a recording for the image click below.
        val lyric = lyrics.first { it.getJSONArray("recordings").length() > 0 && it.getString("lyric").contains(" kis ") }
        val list = find<ListView>(R.id.lyricsList)
        // The row is found by title, since the list order need not follow the data order.
        val pos = (0 until list.count).single { (list.getItemAtPosition(it) as FRLyric).title == lyric.getString("title") }
        // Uses the child at pos, which stands for the row only while the first row is the first
        // visible one.
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos))
        assertTrue(App.settle(main) { shown() is LyricsDetailsFragment })

        assertEquals(lyric.getString("title"), find<TextView>(R.id.lyrics_details_title).text.toString())
        val text = find<TextView>(R.id.lyrics_details_page_lyrics_text_view).text as Spanned
        // Only one line of the text is checked here, and the failure message prints the whole
        // displayed text.
        assertTrue(text.toString(), text.toString().contains(lyric.getString("lyric").lines()[1]))
        // Exactly one underline must exist, and it must cover just the search term.
        assertEquals(listOf("kis"), text.getSpans(0, text.length, UnderlineSpan::class.java).map {
            text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        val table = App.texts(find<LinearLayout>(R.id.lyrics_details_page_data_layout))
        val performer = lyric.getJSONArray("performers").getJSONObject(0).getString("name")
        val region = lyric.getJSONArray("regions").getJSONObject(0)
        // Each row reads label, colon, value; the region is shown with its parent region's name in
        // brackets.
        assertTrue(table.toString(), table.containsAll(listOf(
            "${str(R.string.performer)}: $performer",
            "${str(R.string.region)}: ${region.getString("name")} (${region.getJSONObject("parent").getString("name")})",
            "${str(R.string.syllable)}: ${lyric.getString("syllable")}")))

        find<View>(R.id.btnShareLyric).performClick()
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        val shared = launched().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text must begin with the site's lyrics path followed by the lyric's id.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://music-app.example/mediatar/dalszovegek/${lyric.getInt("id")}/"))

        // The recording is the first id in the lyric's recordings, and its album is found through
        // album_id.
        val recording = data.getJSONArray("recordings").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getInt("id") == lyric.getJSONArray("recordings").getInt(0) }
        val album = data.getJSONArray("media_albums").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getInt("id") == recording.getInt("album_id") }
        find<ImageView>(R.id.lyrics_details_image).performClick()
        // Waits both for the details fragment and for its loading panel to leave, since the title
        // is filled in only after loading.
        assertTrue(App.settle(main) { shown() is FRRecordingDetailsFragment && find<View>(R.id.loadingPanel).visibility != View.VISIBLE })
        assertEquals(recording.getString("title"), find<TextView>(R.id.tv_mp_song_title).text.toString())
        assertTrue(App.texts(shown()!!.requireView()).any { it.contains(album.getString("title")) })
    }

    @Test
    fun lyricDetailsUnderlineAnAccentedTermAndListTheGenreOnlyAsGenre() {
        nav(R.id.nav_lyrics)
        search("szép")
        // The same checks with an accented search term, to see that the underline keeps the
        // accented form.
        val lyric = lyrics.first { it.getString("lyric").contains("szép") }
        val list = find<ListView>(R.id.lyricsList)
        val pos = (0 until list.count).single { (list.getItemAtPosition(it) as FRLyric).title == lyric.getString("title") }
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos))
        assertTrue(App.settle(main) { shown() is LyricsDetailsFragment })

        val text = find<TextView>(R.id.lyrics_details_page_lyrics_text_view).text as Spanned
        assertEquals(listOf("szép"), text.getSpans(0, text.length, UnderlineSpan::class.java).map {
            text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // Unlike the test above, the whole text must equal the lyric, so underlining leaves the
        // characters untouched.
        assertEquals(lyric.getString("lyric"), text.toString())
        val table = App.texts(find<LinearLayout>(R.id.lyrics_details_page_data_layout))
        val genre = lyric.getJSONArray("generes").getJSONObject(0).getString("name")
        val settlement = lyric.getJSONArray("settlements").getJSONObject(0).getString("name")
        // Any row ending with the genre's name must be the one genre row, so the genre is listed
        // under no other label.
        assertEquals(listOf("${str(R.string.genere)}: $genre"), table.filter { it.endsWith(": $genre") })
        assertEquals(listOf("${str(R.string.settlement)}: $settlement"), table.filter { it.startsWith(str(R.string.settlement)) })
    }

    @Test
    fun lyricsResultsGiveWayToTheSearchWhenTheScreenIsRecreated() {
        nav(R.id.nav_lyrics)
        search("kis")
        // A rotation: the activity and its fragments are built anew from the saved state
        main.recreate()
        App.settle(main)
        // recreate makes a new instance, so the test takes it from the static field the activity
        // keeps.
        main = ValterixMain.valterixMain!!
        // The results screen is not restored; the search screen takes its place.
        assertTrue(App.settle(main) { shown() is LyricsMainFragment })
        // A new search still works after recreation.
        search("kis")
        assertTrue(find<ListView>(R.id.lyricsList).count > 1)
    }

    @Test
    fun quizSetupNeedsALevelKeepsTheChoicesAndStarts() {
        nav(R.id.nav_quiz)
        assertEquals(str(R.string.tudasproba), main.title)
        // Start with no level chosen leaves the setup screen up.
        button(R.id.tudasproba_start_btn).performClick()
        App.settle(main)
        assertTrue(shown() is TudasprobaMainFragment)

        button(R.id.tudasproba_intermediate_btn).performClick()
        // Choosing a level shows it with the chosen background colour.
        assertEquals(main.getColor(R.color.tudasprobaButtonBgChosen), bg(button(R.id.tudasproba_intermediate_btn)))
        val media = find<SwitchCompat>(R.id.tudasproba_media_off_switch)
        // The media switch starts checked, and one click turns media questions off, as the label
        // then says.
        assertTrue(media.isChecked)
        media.performClick()
        assertEquals(str(R.string.media_questions_off), find<TextView>(R.id.tudasproba_media_off_text).text.toString())

        // Leaving for the about page and coming back must keep the level and the media choice.
        nav(R.id.nav_about)
        nav(R.id.nav_quiz)
        assertEquals(main.getColor(R.color.tudasprobaButtonBgChosen), bg(button(R.id.tudasproba_intermediate_btn)))
        assertEquals(main.getColor(R.color.tudasprobaButtonBgNotChosen), bg(button(R.id.tudasproba_beginner_btn)))
        assertFalse(find<SwitchCompat>(R.id.tudasproba_media_off_switch).isChecked)

        button(R.id.tudasproba_start_btn).performClick()
        // Waits until the question screen has loaded its first question.
        assertTrue(App.settle(main) { shown() is TudasprobaQuestionAnswerFragment && find<View>(R.id.tudasproba_main_view).isShown })
        val q = questions.single { it.getString("question") == find<TextView>(R.id.tudasproba_question).text.toString() }
        // The level is checked in the array's JSON text, so any level containing the digit 2
        // passes.
        assertTrue(q.toString(), q.getJSONArray("levels").toString().contains("2"))
        // With media off, no audio question may be asked; a question with other media is still
        // allowed.
        assertFalse(q.toString(), q.optJSONArray("media")?.getJSONObject(0)?.getBoolean("urlMedia") == true)
    }

    @Test
    fun quizAsksQuestionsOfTheLevelShowsMediaScoresAndLinks() {
        nav(R.id.nav_quiz)
        button(R.id.tudasproba_advanced_btn).performClick()
        button(R.id.tudasproba_start_btn).performClick()
        val seen = mutableSetOf<String>()
        var asked = 0
        // Asks until five kinds of question are seen, giving up after 30 questions.
        while (seen.size < 5 && asked < 30) {
            // The go button reads see_answer while a question waits for an answer.
            assertTrue(App.settle(main) { find<View>(R.id.tudasproba_main_view).isShown && button(R.id.tudasproba_go_btn).text.toString() == str(R.string.see_answer) })
            val q = questions.single { it.getString("question") == find<TextView>(R.id.tudasproba_question).text.toString() }
            assertTrue(q.toString(), q.getJSONArray("levels").toString().contains("3"))
            val answers = q.getJSONArray("answers").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
            // Each answer is a pair of text and a correctness flag, and the correct texts are
            // kept.
            val right = answers.filter { it.getBoolean(1) }.map { it.getString(0) }
            // One correct answer asks to choose one; two or more ask to choose all correct ones.
            assertEquals(str(if (right.size == 1) R.string.choose_one_correct else R.string.choose_all_correct),
                find<TextView>(R.id.tudasproba_select_all_or_one).text.toString())
            if (right.size > 1) seen += "multiple"
            val media = q.optJSONArray("media")?.getJSONObject(0)
            // An audio question is one whose first media item has urlMedia set; any other media
            // counts as an image.
            if (media?.getBoolean("urlMedia") == true) {
                seen += "audio"
                assertTrue(find<View>(R.id.tudasproba_media_layout).isShown)
                find<View>(R.id.tudasproba_media_play_pause_button).performClick()
                // Shown only while ExoPlayer plays the stand-in's 3 s WAV (Robolectric's audio sink takes it at once,
                // so the once-a-second progress never gets past 0)
                assertTrue(App.settle(main) { find<TextView>(R.id.tudasproba_media_time).text.endsWith("/00:03") })
            } else if (media != null) {
                seen += "image"
                assertTrue(App.settle(main) { find<ImageView>(R.id.tudasproba_image).drawable != null })
                assertTrue(find<View>(R.id.tudasproba_image_layout).isShown)
            }
            val buttons = find<ViewGroup>(R.id.tudasproba_answers_layout).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.button_text_view) } }
            // The buttons must show the answers in the order the data gives them.
            assertEquals(answers.map { it.getString(0) }, buttons.map { it.text.toString() })
            // The deliberate wrong answer is given only once four kinds are seen, and only on a
            // question with no links or literature. Adding wrong then brings the set to five and
            // ends the loop.
            val last = seen.size >= 4 && q.has("links").not() && q.has("literature").not()
            // The != flips the choice: usually only the correct buttons are clicked, and when last
            // is set only the wrong ones. With answers A, B, C and only A correct, a normal
            // question clicks A and the last one clicks B and C.
            buttons.filter { (it.text.toString() in right) != last }.forEach { it.performClick() }
            asked++
            button(R.id.tudasproba_go_btn).performClick()

            // The verdict follows from last alone, since every other question is answered
            // correctly.
            assertEquals(str(if (last) R.string.incorrect_answer else R.string.correct_answer), find<TextView>(R.id.tudasproba_right_or_wrong_text).text.toString())
            // After answering, the correct answers turn green whether or not they were chosen.
            buttons.filter { it.text.toString() in right }.forEach { assertEquals(main.getColor(R.color.correctGreenButton), bg(it)) }
            // Only the final question can be wrong, so for it the count is one less than asked.
            val correct = if (last) asked - 1 else asked
            assertEquals(main.getString(R.string.correct_num_outof_num, correct, asked), find<TextView>(R.id.tudasproba_stats_outof).text.toString())
            // The percentage is rounded from the counts. With 6 asked and 5 correct, 83.33 rounds
            // to 83%.
            assertEquals("${Math.round(correct * 100.0 / asked)}%", find<TextView>(R.id.tudasproba_stats_percentage).text.toString())
            // Literature is preferred over the first link, and the more-info block shows exactly
            // when either exists.
            val link = q.optJSONObject("literature") ?: q.optJSONArray("links")?.getJSONObject(0)
            assertEquals(link != null, find<View>(R.id.tudasproba_more_info_layout).isShown)
            if (link != null) {
                seen += "link"
                // The first row of the links holds its label as its first child.
                val linkView = find<ViewGroup>(R.id.tudasproba_more_info_links).getChildAt(0).let { (it as ViewGroup).getChildAt(0) as TextView }
                assertEquals(link.getString("name"), linkView.text.toString())
                linkView.performClick()
                // Clicking the label opens the link's URL as the intent's data.
                assertEquals(link.getString("url"), launched().dataString)
            }
            if (last) seen += "wrong"
            // The go button now moves on to the next question.
            button(R.id.tudasproba_go_btn).performClick()
        }
        // All five kinds must have turned up within the 30 questions.
        assertEquals(setOf("multiple", "audio", "image", "link", "wrong"), seen)
    }

    @Test
    fun aboutOpensLinksShowsVersionAndResponseTimes() {
        nav(R.id.nav_about)
        assertTrue(shown() is AboutPage)
        assertEquals(str(R.string.about), main.title)
        find<View>(R.id.aboutPageCopyrightText).performClick()
        assertEquals(str(R.string.valterix_hu_webpage), launched().dataString)
        // The mail link starts a SENDTO intent whose data is the mailto address from the string
        // resources.
        find<View>(R.id.aboutPageMailTo).performClick()
        launched().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:" + str(R.string.infoemail), it.dataString)
        }
        val version = find<TextView>(R.id.tv_about_page_app_version)
        // The version label is compared to a fixed string.
        assertEquals("v. 2.0.69", version.text.toString())
        // A long click on the version opens a dialog with the server response times.
        version.performLongClick()
        val dialog = App.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals("Server response times", dialog[0])
        // The body must show response code 200 and whole-millisecond download and process times.
        assertTrue(dialog.toString(), Regex("ResponseCode: 200\nDownload time: \\d+ms\nProcess time: \\d+ms").matches(dialog[1]))
    }

    @Test
    fun settingsShowTheQuizChoicesAndStoreThem() {
        nav(R.id.nav_settings)
        assertTrue(shown() is ValterixPreferencesFragment)
        assertEquals(str(R.string.nav_settings), main.title)
        val screen = App.texts(shown()!!.requireView())
        // The settings screen shows exactly these four labels, in this order.
        assertEquals(listOf(R.string.beginner, R.string.intermediate, R.string.advanced, R.string.media_questions).map { str(it) }, screen)
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // The first row is the beginner choice, and clicking it stores true under KEY_BEGINNER,
        // which defaults to false.
        val row = (shown() as ValterixPreferencesFragment).listView.getChildAt(0)
        row.performClick()
        assertTrue(prefs.getBoolean("KEY_BEGINNER", false))
        nav(R.id.nav_quiz)
        // The quiz setup reads the stored choice and shows beginner as chosen.
        assertEquals(main.getColor(R.color.tudasprobaButtonBgChosen), bg(button(R.id.tudasproba_beginner_btn)))
        assertNotNull(shown() as? TudasprobaMainFragment)
    }
}
