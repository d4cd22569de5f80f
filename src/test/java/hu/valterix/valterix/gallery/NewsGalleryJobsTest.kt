/*
 * Drives the app's news and gallery screens end to end under Robolectric. Each test starts the
 * main activity, taps views as a user would, lets queued work run with App.settle, and asserts on
 * rendered texts, started intents and shown dialogs. The private helpers at the bottom turn
 * gestures into view calls, and they build on each other: fillNewGallery calls openAddGallery,
 * which logs in first, and pickPictures answers the permission request before it feeds the
 * picker's result. Started intents are read from the application shadow's queue, so each started()
 * call consumes exactly one of them, in the order the clicks made them.
 */
package hu.valterix.valterix.gallery

import hu.valterix.valterix.ManifestSearchManager
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidGridAdapter
import com.roomorama.caldroid.CalendarHelper
import hirondelle.date4j.DateTime
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.helpers.ui.DatePickerSpinner
import hu.valterix.valterix.helpers.ui.GalleryPhotoItemEditor
import hu.valterix.valterix.helpers.ui.OpenableView
import hu.valterix.valterix.main.ValterixMain
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The news and gallery jobs, driven from the started app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ManifestSearchManager::class])
class NewsGalleryJobsTest {

    @Test
    fun newsListRefreshAndPaging() {
        val main = App.start()
        val list = open(main, R.id.nav_news, R.id.newsItemsList)
        // The first page of news holds ten items, and no paging has happened yet.
        assertEquals(10, list.count)
        // The first row's second text is yesterday's date in the list's "yyyy. MMMM d." pattern.
        // It is built at noon UTC so that a time-zone offset of up to twelve hours still gives the
        // same calendar day.
        val yesterday = Date.from(LocalDate.now().minusDays(1).atTime(12, 0).toInstant(ZoneOffset.UTC))
        assertEquals(listOf("Folkhíradó", SimpleDateFormat("yyyy. MMMM d.").format(yesterday), "Interjú",
            "A táncház ötven éve", "Beszélgetés egy alapítóval", "Hogyan indult a táncházmozgalom?"), App.texts(list.getChildAt(0)))

        // Selecting the tenth row (index 9) brings the list's end into view, which loads the next
        // page. Settle polls until the count reaches 12, so that page adds two items.
        scrollTo(main, list, 9)
        assertTrue(App.settle(main) { list.count == 12 })
        // The last visible child is the last row of the second page.
        scrollTo(main, list, 11)
        assertEquals("Elkészült az archívum honlapja", text(list.getChildAt(list.childCount - 1), R.id.news_item_title))

        // The refresh gesture is sent from the top of the list.
        scrollTo(main, list, 0)
        val swipe = list.parent as SwipeRefreshLayout
        // The news list's parent is the SwipeRefreshLayout. Refreshing reloads only the first
        // page, so the count falls back from 12 to 10, and the wait also requires the spinner to
        // stop.
        App.pull(main, swipe)
        assertTrue(App.settle(main) { list.count == 10 && !swipe.isRefreshing })
    }

    @Test
    fun newsSearch() {
        val main = App.start()
        val list = open(main, R.id.nav_news, R.id.newsItemsList)
        // The query narrows the list to one matching article.
        App.search(main, "furulya")
        assertEquals(1, list.count)
        assertEquals("A furulya útja", text(list.getChildAt(0), R.id.news_item_title))
        // Closing the search brings back the unfiltered first page of ten.
        closeSearch(main)
        assertEquals(10, list.count)
    }

    @Test
    fun readArticle() {
        val main = App.start()
        val list = open(main, R.id.nav_news, R.id.newsItemsList)
        // Clicking the first row with position 0 and id 0 opens that article.
        list.performItemClick(list.getChildAt(0), 0, 0)
        App.settle(main)
        val web = main.findViewById<WebView>(R.id.news_display_text_wv)
        // The article body reaches the WebView through loadDataWithBaseURL. Only the end of that
        // HTML is compared, so any markup the app puts before the body does not matter.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.endsWith("<p>Az első táncházak a hetvenes években indultak.</p>"))
        val article = web.parent as View
        assertTrue(App.texts(article).containsAll(listOf("Interjú", "A táncház ötven éve", "Beszélgetés egy alapítóval", "Folkhíradó", "A teljes interjú")))

        // Each link click starts an activity, and started() pops the next intent. The source name
        // and the source logo both open the source's home page.
        article.findViewById<View>(R.id.tv_news_display_source_name).performClick()
        assertEquals("https://news.example/", started().dataString)
        article.findViewById<View>(R.id.iv_news_display_source_logo).performClick()
        assertEquals("https://news.example/", started().dataString)
        // clickText finds the TextView by its exact text, so the link label must match the
        // rendered string.
        clickText(article, "A teljes interjú")
        assertEquals("https://news.example/interju", started().dataString)
        // Share wraps a send intent inside another intent, as Intent.createChooser does. shared()
        // unwraps it to read the shared text.
        article.findViewById<View>(R.id.btnShareNewsItem).performClick()
        assertEquals("https://music-app.example/tallozo/cikk/1/a-tanchaz-otven-eve", shared())
    }

    @Test
    fun galleryListYearFilterAndPaging() {
        val main = App.start()
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        // Five a page (limit=5): five rows are within the list's margin of five, so the next page follows at once.
        val all = list.count
        // More than five rows means the first page already pulled in the next one, as the comment
        // above says.
        assertTrue(all > 5)
        // Scrolling to the last loaded row brings the oldest gallery into view.
        scrollTo(main, list, list.count - 1)
        assertEquals("Nyári tábor", text(list.getChildAt(list.childCount - 1), R.id.gallery_item_title))

        main.findViewById<View>(R.id.multi_spinner).performClick()
        // The year spinner shows its choices in an AlertDialog list. The position of "2018" is
        // looked up by the adapter's item, so the order of years does not matter.
        val years = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        val at = (0 until years.count).first { years.adapter.getItem(it) == "2018" }
        years.performItemClick(null, at, 0)
        // The wait requires both the adapter count and the number of child views to be 1, so the
        // rows on screen have been rebuilt too.
        assertTrue(App.settle(main) { list.count == 1 && list.childCount == 1 })
        val row = list.getChildAt(0)
        assertEquals(listOf("Nyári tábor", "Photos by: Kiss Anna", "Debrecen", "2018. július"), App.texts(row).take(4))
        // The thumbnail loads after the row is shown, so its drawable is polled for instead of
        // checked once.
        assertTrue(App.settle(main) { row.findViewById<ImageView>(R.id.gallery_item_image_view).drawable != null })

        main.findViewById<View>(R.id.multi_spinner).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.settle(main)
        val titles = (0 until list.count).map { (list.adapter.getItem(it) as FRGallery).title }
        // Comparing distinct titles with the first count shows that clearing the filter did not
        // append a page twice. The title list is the failure message.
        assertEquals(titles.toString(), all, titles.distinct().size)
        assertEquals(all, list.count)
    }

    @Test
    fun gallerySearch() {
        val main = App.start()
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        val all = list.count
        App.search(main, "busó")
        assertEquals(1, list.count)
        assertEquals("Farsangi mulatság", text(list.getChildAt(0), R.id.gallery_item_title))
        closeSearch(main)
        assertEquals(all, list.count)
    }

    @Test
    fun openAlbumAndPhotoViewer() {
        val main = App.start()
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        // tapRow finds the row by title through the adapter, so the gallery can be on any loaded
        // page.
        tapRow(main, list, "Nyári tábor")
        val album = main.findViewById<View>(R.id.gallery_album_list_recycler_view).parent as View
        // The album page shows the license's full text from resources, the compiler's name and the
        // compiler's e-mail beside the list's fields.
        assertTrue(App.texts(album).containsAll(listOf("Nyári tábor", "2018. július", "Debrecen", "Photos by: Kiss Anna",
            "A tábor honlapja", "Képek a nyári táborból.", main.getString(R.string.CC_BY_full), "Teszt Elek", "teszt.elek@example.com")))
        clickText(album, "A tábor honlapja")
        assertEquals("https://tabor.example/", started().dataString)
        album.findViewById<View>(R.id.btnShareGallery).performClick()
        assertEquals("https://music-app.example/galeria/album/1/nyari-tabor", shared())

        // This album has two photos, and both are bound as children of the grid.
        val grid = album.findViewById<RecyclerView>(R.id.gallery_album_list_recycler_view)
        assertEquals(2, grid.childCount)
        grid.getChildAt(0).performClick()
        // Robolectric only records started activities, so the viewer activity is built from the
        // recorded intent. It shows the photo in a dialog, which is read through the latest
        // dialog's decor view.
        Robolectric.buildActivity(PictureGalleryActivity::class.java, started()).setup()
        val viewer = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("Tánctanítás", "Reggeli tánctanítás."), App.texts(viewer))
        // A right-to-left drag moves the pager to the second photo.
        swipe(App.first(viewer, ViewPager::class.java)!!)
        App.settle(main)
        assertEquals(listOf("Esti táncház", "Táncház a főtéren."), App.texts(viewer))
    }

    @Test
    fun addGallery() {
        val main = App.start()
        val form = openAddGallery(main)
        val save = form.findViewById<View>(R.id.ag_save_btn)
        // Saving checks the fields in order: the title first, then the date, then at least one
        // picture. Each warning is read and dismissed before the next field is filled.
        save.performClick()
        assertWarning(R.string.galleryTitleMustBeSet)
        type(form, R.id.et_ag_title, "Tavaszi tabor")
        save.performClick()
        assertWarning(R.string.dateMustBeSet)
        type(form, R.id.et_ag_text_date, "2011. majus")
        save.performClick()
        assertWarning(R.string.addAtLeastOnePicture)

        type(form, R.id.et_ag_location, "Szeged")
        type(form, R.id.et_ag_description, "Kepek a tavaszi taborbol.")
        // The photographers sit in a folded section, which must be opened before its fields can be
        // found.
        openSection(main, form, R.id.ag_ov_supplementary_data)
        type(form, R.id.et_ag_compiled_by, "Teszt Elek")
        for (name in listOf("Kiss Anna", "Toth Mark")) {
            type(form, R.id.et_ag_photographerName, name)
            form.findViewById<View>(R.id.ag_btn_add_photographer).performClick()
        }
        // Each added photographer becomes a row with the name and a "−" remove button.
        assertEquals(listOf("Kiss Anna", "−", "Toth Mark", "−"), App.texts(form.findViewById(R.id.ag_photographers_layout)))
        openSection(main, form, R.id.ag_ov_links)
        type(form, R.id.et_ae_linkName, "Tabor honlapja")
        type(form, R.id.et_ae_linkUrl, "tabor.example")
        form.findViewById<View>(R.id.ae_btn_add_link).performClick()
        openSection(main, form, R.id.ag_ov_usage_conditions)
        form.findViewById<Spinner>(R.id.ag_usage_conditions_spinner).setSelection(3) // CC0
        openSection(main, form, R.id.ag_ov_pictures)
        // Three pictures are picked, and each gets its own editor in the photos layout.
        val photos = pickPictures(main, form, 3)
        for (i in 0..2) {
            val editor = photos.getChildAt(i)
            type(editor, R.id.et_ag_picture_title, "Kep ${i + 1}")
            type(editor, R.id.et_ag_picture_description, "Leiras ${i + 1}")
        }
        // Moving the first editor down swaps it with the second, giving Kep 2, Kep 1, Kep 3.
        // Deleting the third then leaves Kep 2 and Kep 1, and the rows are renumbered 1 and 2.
        photos.getChildAt(0).findViewById<View>(R.id.ag_iv_btn_down).performClick()
        App.settle(main)
        photos.getChildAt(2).findViewById<View>(R.id.ag_iv_delete_pic).performClick()
        App.settle(main)
        assertEquals(listOf("1", "Delete", "Kep 2", "Leiras 2", "2", "Delete", "Kep 1", "Leiras 1"), App.texts(photos))
        save.performClick()
        App.settle(main)
        // The success dialog's message confirms the save.
        assertEquals(main.getString(R.string.galery_added), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        // The new gallery lists first, and its two photographers are joined with a comma.
        assertEquals(listOf("Tavaszi tabor", "Photos by: Kiss Anna, Toth Mark", "Szeged", "2011. majus"), App.texts(list.getChildAt(0)).take(4))
        tapRow(main, list, "Tavaszi tabor")
        val album = main.findViewById<View>(R.id.gallery_album_list_recycler_view).parent as View
        assertTrue(App.texts(album).toString(), App.texts(album).containsAll(listOf("Tavaszi tabor", "2011. majus", "Szeged",
            "Photos by: Kiss Anna, Toth Mark", "Tabor honlapja", "Kepek a tavaszi taborbol.", main.getString(R.string.CC0_full))))
        val grid = album.findViewById<RecyclerView>(R.id.gallery_album_list_recycler_view)
        // Two photos were saved, in the order they were rearranged into, so the viewer opens on
        // Kep 2.
        assertEquals(2, grid.childCount)
        grid.getChildAt(0).performClick()
        Robolectric.buildActivity(PictureGalleryActivity::class.java, started()).setup()
        assertEquals(listOf("Kep 2", "Leiras 2"), App.texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun editAndDeleteGallery() {
        val main = App.start()
        // fillNewGallery opens the form and fills in a title, a date and one picture.
        var form = fillNewGallery(main, "Oszi bal", "2012. oktober", 1)
        form.findViewById<View>(R.id.ag_save_btn).performClick()
        App.settle(main)

        var list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        assertEquals("Oszi bal", text(list.getChildAt(0), R.id.gallery_item_title))
        // The edit button on the user's own row reopens the same form fragment with the saved
        // values.
        list.getChildAt(0).findViewById<View>(R.id.btn_galleryEditGallery).performClick()
        App.settle(main)
        form = main.supportFragmentManager.findFragmentByTag(GalleryAddGalleryFragment.TAG)!!.requireView()
        assertEquals("Oszi bal", form.findViewById<EditText>(R.id.et_ag_title).text.toString())
        // The saved picture comes back as a single editor.
        assertEquals(1, form.findViewById<LinearLayout>(R.id.ag_photos_layout).childCount)
        type(form, R.id.et_ag_title, "Oszi szureti bal")
        form.findViewById<View>(R.id.ag_save_btn).performClick()
        App.settle(main)

        list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        val all = list.count
        assertEquals("Oszi szureti bal", text(list.getChildAt(0), R.id.gallery_item_title))
        list.getChildAt(0).findViewById<View>(R.id.btn_galleryDeleteGallery).performClick()
        // Deletion asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list holds the same ListView, so its count is polled until it shrinks by one.
        assertTrue(App.settle(main) { list.count == all - 1 })
        assertEquals(main.getString(R.string.galleryDeleted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The titles are checked through the adapter, so rows that are not on screen are covered
        // as well.
        assertTrue((0 until list.count).none { (list.adapter.getItem(it) as FRGallery).title == "Oszi szureti bal" })
    }

    @Test
    fun articleAndAlbumStayWhenTheScreenIsRebuilt() {
        // The activity is built through a controller rather than App.start, so the test can call
        // recreate() on it later.
        val start = Robolectric.buildActivity(ValterixMain::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        App.settle(start.get())
        val news = open(start.get(), R.id.nav_news, R.id.newsItemsList)
        news.performItemClick(news.getChildAt(0), 0, 0)
        App.settle(start.get())
        // recreate() destroys and rebuilds the activity, so the open article must come back in the
        // new instance.
        start.recreate()
        App.settle(start.get())
        // Views are looked up in start.get(), since the old activity's views are gone after
        // recreation.
        val article = start.get().findViewById<View>(R.id.news_display_text_wv).parent as View
        assertTrue(App.texts(article).containsAll(listOf("Interjú", "A táncház ötven éve", "Folkhíradó")))

        val main = start.get()
        tapRow(main, open(main, R.id.nav_gallery, R.id.galleryItemsList), "Nyári tábor")
        // The open album must survive a rebuild too, with its header and both photos.
        start.recreate()
        App.settle(start.get())
        val grid = start.get().findViewById<RecyclerView>(R.id.gallery_album_list_recycler_view)
        assertTrue(App.texts(grid.parent as View).containsAll(listOf("Nyári tábor", "2018. július", "Debrecen")))
        assertEquals(2, grid.childCount)
    }

    @Test
    fun photoViewerAfterPauseAndRotation() {
        val main = App.start()
        tapRow(main, open(main, R.id.nav_gallery, R.id.galleryItemsList), "Nyári tábor")
        main.findViewById<RecyclerView>(R.id.gallery_album_list_recycler_view).getChildAt(0).performClick()
        // The controller is kept so the viewer can be paused, resumed and recreated.
        val viewer = Robolectric.buildActivity(PictureGalleryActivity::class.java, started()).setup()
        swipe(App.first(ShadowDialog.getLatestDialog().window!!.decorView, ViewPager::class.java)!!)
        App.settle(main)
        // Only dialogs still showing are kept. Exactly one entry means the viewer neither closed
        // its dialog nor stacked a second one.
        fun shown() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { App.texts(it.window!!.decorView) }
        // a dialog of another app on top, then back
        viewer.pause()
        App.settle(main)
        viewer.resume()
        App.settle(main)
        assertFalse(viewer.get().isFinishing)
        assertEquals(listOf(listOf("Esti táncház", "Táncház a főtéren.")), shown())
        // Even after a rebuild, the viewer must stay on the second photo that the swipe moved it
        // to.
        viewer.recreate()
        App.settle(main)
        assertEquals(listOf(listOf("Esti táncház", "Táncház a főtéren.")), shown())
    }

    @Test
    fun galleryYearChoiceShownAndCleared() {
        val main = App.start()
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        val spinner = main.findViewById<Spinner>(R.id.multi_spinner)
        // Each call taps the spinner again and returns the freshly opened dialog.
        fun years(): androidx.appcompat.app.AlertDialog {
            spinner.performClick()
            return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        }
        val at = years().listView.let { v -> (0 until v.count).first { v.adapter.getItem(it) == "2018" } }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, at, 0)
        assertTrue(App.settle(main) { list.count == 1 })
        // Reopening the dialog shows the chosen year checked.
        assertEquals(at, years().listView.checkedItemPosition)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(App.settle(main) { list.count > 1 })
        assertEquals(main.getString(R.string.all_years), spinner.selectedItem)
        assertEquals(-1, years().listView.checkedItemPosition)
    }

    @Test
    fun galleryRowsForAGuest() {
        val main = App.start()
        // a gallery whose photo has no address
        val token = JSONObject(App.backend("POST", "https://backend.valterix.hu/auth/login", null,
            """{"email":"teszt.elek@example.com","password":"tesztjelszo"}""").second).getString("access_token")
        // Creates an album whose only photo has an empty photo object, so that photo has no
        // address.
        val (code, body) = App.backend("POST", "https://backend.example/albums", token,
            """{"title":"Üres album","text_taken_at":"2007. január","photos":[{"title":"Kép","photo":{}}]}""")
        // The response body serves as the failure message. Any code below 300 counts as success.
        assertTrue(body, code < 300)
        val id = JSONObject(body).getJSONObject("data").getInt("id")
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        assertEquals("Üres album", text(list.getChildAt(0), R.id.gallery_item_title))
        // The app itself is not logged in, so the edit and delete buttons on the row are hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.ll_galleryUserButtons).visibility)

        // row by row down to the end, where the rows show their thumbnails, and back: the top row is made from one of them
        fun images() = (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.gallery_item_image_view) }
        var i = 0
        // Selecting each position in turn makes every row be bound once.
        while (i < list.count) scrollTo(main, list, i++)
        assertTrue(App.settle(main) { images().all { it.drawable != null } })
        scrollTo(main, list, 0)
        assertEquals("Üres album", text(list.getChildAt(0), R.id.gallery_item_title))
        // The top row is bound again from a recycled view that held a thumbnail, and it must not
        // keep that image.
        assertNull(images()[0].drawable)
        // Deletes the album created above.
        App.backend("DELETE", "https://backend.example/albums/$id", token)
    }

    @Test
    fun myGalleries() {
        val main = App.start()
        login(main)
        // The fragment is built with true and put in place of the current screen. The assertion
        // then expects only galleries whose user is 1, at least two of them.
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, GalleryListFragment(true), GalleryListFragment.TAG).commit()
        App.settle(main)
        val list = main.findViewById<ListView>(R.id.galleryItemsList)
        val owners = (0 until list.count).map { (list.adapter.getItem(it) as FRGallery).user }
        assertTrue(owners.toString(), owners.size >= 2 && owners.all { it == 1 })
    }

    @Test
    fun addGalleryWithAccentsAndAnUnreadablePicture() {
        val main = App.start()
        // One of the two pictures can't be read, so only one editor appears.
        val form = fillNewGallery(main, "Őszi bál", "2013. október", 2, unreadable = 1)
        // Saving waits until the loading panel is hidden.
        assertTrue(App.settle(main) { form.findViewById<View>(R.id.loadingPanel).visibility == View.GONE })
        form.findViewById<View>(R.id.ag_save_btn).performClick()
        App.settle(main)
        val list = open(main, R.id.nav_gallery, R.id.galleryItemsList)
        assertEquals("Őszi bál", text(list.getChildAt(0), R.id.gallery_item_title))
        list.getChildAt(0).findViewById<View>(R.id.btn_galleryDeleteGallery).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.settle(main)
    }

    /** Helper views of the gallery and event forms, made in code as a screen would. */
    @Test
    fun helperViewsMadeInCode() {
        val main = App.start()
        val editor = GalleryPhotoItemEditor(main)
        editor.findViewById<EditText>(R.id.et_ag_picture_title).setText("Kép")
        editor.findViewById<EditText>(R.id.et_ag_picture_description).setText("Leírás")
        // getFRPhoto reads the title and description back from the editor's two fields.
        assertEquals(listOf("Kép", "Leírás"), editor.getFRPhoto().let { listOf(it.title, it.description) })

        // Both constructors must open without any layout attributes.
        OpenableView(main).open()
        OpenableView(main, null, 0).open()

        // a date given to the picker, then tapped in it: the cell no longer looks selected
        val day = LocalDate.now().plusDays(1)
        // The calendar works with date4j DateTime, so tomorrow is converted to a Date for the
        // picker.
        val date = CalendarHelper.convertDateTimeToDate(DateTime.forDateOnly(day.year, day.monthValue, day.dayOfMonth))
        DatePickerSpinner(main).apply { setDates(setOf(date)) }.performClick()
        App.settle(main)
        val cal = main.supportFragmentManager.findFragmentByTag("TAG") as CaldroidFragment
        // Caldroid cycles its month pages through four fragments, so the pager's current item mod
        // 4 picks the grid on screen.
        val grid = cal.fragments[cal.dateViewPager.currentItem % 4].gridView
        // The tapped cell's index is the date's position in the grid adapter's list of days.
        val i = (grid.adapter as CaldroidGridAdapter).datetimeList.indexOf(CalendarHelper.convertDateToDateTime(date))
        grid.performItemClick(grid.adapter.getView(i, null, grid), i, i.toLong())
        val highlight = main.getColor(R.color.colorPrimary)
        // The cell's background is looked up for the same day. A missing drawable or a non-color
        // drawable also passes, since the safe cast gives null.
        assertTrue((cal.backgroundForDateTimeMap[CalendarHelper.convertDateToDateTime(date)] as? ColorDrawable)?.color != highlight)
    }

    // ---- driving the app ----

    /** Taps a section button and waits for its list to load. */
    private fun open(main: ValterixMain, nav: Int, listId: Int): ListView {
        // Waits until the list has at least one row. The result of the wait is not checked, so a
        // list that is still empty is returned as it is.
        main.findViewById<View>(nav).performClick()
        App.settle(main) { (main.findViewById<ListView>(listId)?.count ?: 0) > 0 }
        return main.findViewById(listId)
    }

    private fun scrollTo(main: ValterixMain, list: ListView, position: Int) {
        // setSelection moves the list so the row is at the top, and settle lets it be laid out and
        // bound.
        list.setSelection(position)
        App.settle(main)
    }

    private fun tapRow(main: ValterixMain, list: ListView, title: String) {
        // first() throws if no loaded gallery has this title.
        val at = (0 until list.count).first { (list.adapter.getItem(it) as FRGallery).title == title }
        scrollTo(main, list, at)
        // Child views cover only the visible window, so the child index is the adapter position
        // minus the first visible position.
        list.performItemClick(list.getChildAt(at - list.firstVisiblePosition), at, 0)
        App.settle(main)
    }

    /** A finger drags the pager from right to left. */
    private fun swipe(v: View) {
        // Every event shares the down time, as one continuous gesture must.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, v.height / 2f, 0))
        val w = v.width.toFloat()
        // The finger goes down five pixels from the right edge, moves through 90%, 50% and 10% of
        // the width at mid-height, and lifts at 10%.
        send(MotionEvent.ACTION_DOWN, w - 5)
        for (f in listOf(0.9f, 0.5f, 0.1f)) send(MotionEvent.ACTION_MOVE, w * f)
        send(MotionEvent.ACTION_UP, w * 0.1f)
    }

    /** The first tap on the close button clears the text, the second closes the search. */
    private fun closeSearch(main: ValterixMain) {
        val close = main.findViewById<View>(R.id.search_close_btn)
        close.performClick()
        close.performClick()
        App.settle(main)
    }

    private fun login(main: ValterixMain) {
        // Opens the profile screen and logs in with the test account.
        main.findViewById<View>(R.id.nav_profile).performClick()
        App.settle(main)
        main.findViewById<EditText>(R.id.editTextLoginEmail).setText("teszt.elek@example.com")
        main.findViewById<EditText>(R.id.editTextLoginPassword).setText("tesztjelszo")
        main.findViewById<View>(R.id.btn_login_login).performClick()
        // Login has finished once the add-gallery button is shown.
        assertTrue(App.settle(main) { main.findViewById<View>(R.id.btn_profile_add_gallery)?.isShown == true })
    }

    private fun openAddGallery(main: ValterixMain): View {
        login(main)
        main.findViewById<View>(R.id.btn_profile_add_gallery).performClick()
        App.settle(main)
        // The form is found by its fragment tag. The double bang fails the test if that fragment
        // is missing.
        return main.supportFragmentManager.findFragmentByTag(GalleryAddGalleryFragment.TAG)!!.requireView()
    }

    /** Opens the add-gallery form and gives it a [title], a [date] and [n] picked pictures; returns the form. */
    private fun fillNewGallery(main: ValterixMain, title: String, date: String, n: Int, unreadable: Int = 0): View {
        val form = openAddGallery(main)
        type(form, R.id.et_ag_title, title)
        type(form, R.id.et_ag_text_date, date)
        openSection(main, form, R.id.ag_ov_pictures)
        pickPictures(main, form, n, unreadable)
        return form
    }

    /** Opens a folded section of the form by its arrow. */
    private fun openSection(main: ValterixMain, form: View, id: Int) {
        // Each folded section has its own header button, so the search is scoped to the section's
        // view.
        form.findViewById<View>(id).findViewById<View>(R.id.ov_header_button).performClick()
        App.settle(main)
    }

    /**
     * The user taps "upload pictures", allows reading the storage when asked, and picks [n] images in
     * the system picker; each is uploaded and gets its editor, but the last [unreadable] can't be read.
     */
    private fun pickPictures(main: ValterixMain, form: View, n: Int, unreadable: Int = 0): LinearLayout {
        form.findViewById<View>(R.id.ag_upload_pictures_btn).performClick()
        // Tapping upload asks only for the storage read permission. The test grants it and passes
        // the result to the activity itself, since Robolectric shows no permission dialog.
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(*ask.requestedPermissions)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The picker intent recorded after the grant is the one whose result is delivered below.
        val pick = shadowOf(main).nextStartedActivityForResult
        val uris = (1..n).map { Uri.parse("content://media/external/images/media/$it") }
        // Each uri reads the PNG bytes. The last [unreadable] uris are then registered again with
        // a stream whose read throws, which replaces their content.
        uris.forEach { shadowOf(main.contentResolver).registerInputStream(it, ByteArrayInputStream(PNG)) }
        uris.takeLast(unreadable).forEach { shadowOf(main.contentResolver).registerInputStream(it, object : InputStream() {
            override fun read(): Int = throw IOException("the file is gone")
        }) }
        // The first uri starts the ClipData and the rest are added to it, as a multi-select picker
        // returns them.
        val clip = ClipData.newRawUri("", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        // RESULT_OK with the clip is delivered for the picker's request.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val photos = form.findViewById<LinearLayout>(R.id.ag_photos_layout)
        // One editor appears for each readable picture.
        assertTrue(App.settle(main) { photos.childCount == n - unreadable })
        return photos
    }

    private fun type(v: View, id: Int, s: String) = v.findViewById<EditText>(id).setText(s)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun clickText(v: View, s: String) {
        // Walks the view tree depth-first, with each parent before its children.
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // first() throws if no TextView has exactly this text.
        all(v).first { it is TextView && it.text.toString() == s }.performClick()
    }

    private fun assertWarning(message: Int) {
        // The message is compared with the resource string, and the dialog is dismissed before the
        // next tap.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).message)
        dialog.dismiss()
    }

    /**
     * nextStartedActivity removes the intent from the queue, and null fails the test at once.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { assertNotNull(it) }

    private fun shared(): String? = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    companion object {
        /** A 1x1 PNG, the picked image's content. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
    }
}
