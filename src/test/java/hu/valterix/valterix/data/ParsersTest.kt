/*
 * Feeds JSON shaped like the backend's answers straight into the app's parsers for events, time
 * details, lyrics, quiz questions and quiz media, and into two helpers. Each test then checks the
 * model fields field by field. Absent or empty arrays are checked for whether they give null or an
 * empty list. FolknaptarEvent.globalEventTypes is static, so it is cleared before the event test
 * and after every test. Event dates lie far in the past or far ahead, so which one counts as the
 * next date does not depend on today.
 */
package hu.valterix.valterix.data

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.Iso8601
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own parsers fed with JSON shaped as the backend serves it. */
@RunWith(RobolectricTestRunner::class)
class ParsersTest {

    /**
     * Renders a parsed Calendar as wall-clock minutes in the default time zone. Locale.ROOT keeps
     * the digits independent of the default locale, and a null Calendar fails through !!.
     */
    private fun fmt(c: Calendar?) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(c!!.time)

    /** The app keeps the event types it has met in a static list, which outlives this test. */
    @After
    fun forgetEventTypes() = FolknaptarEvent.globalEventTypes.clear()

    /**
     * Covers both layouts the event parser accepts: a single from/to pair with one address, and a
     * time_details list whose entries point into location_details.
     */
    @Test
    fun parsesEventsInBothDateForms() {
        // Cleared here too, so types left by an earlier test cannot shift the order checked at the
        // end.
        FolknaptarEvent.globalEventTypes.clear()

        // from/to + address form
        val a = FolknaptarEvent()
        // First layout: the to date is null, lat comes as a string and lng as a number.
        a.parseJsonEvent(JSONObject("""{"id":7,"user_id":3,"status":"waitlist",
            "types":[{"id":1,"name":"Táncház","type":"Táncház"},{"id":2,"name":"Koncert","type":"Koncert"}],
            "title":"Bál","slug":"bal","description":"Jó <b>zene</b>","org_email":"a@b.example","org_phone":null,
            "org_name":"Egylet","org_contact":"Kis Pál",
            "from":{"date":"2099-05-01","time":"19:30:00","tz":"+02:00"},"to":{"date":null,"time":"23:00:00","tz":"+02:00"},
            "address":{"country":"Magyarország","city":"Budapest","zip":"1011","place_name":"Ház","address":"Fő utca 1.","lat":"47.5","lng":19.04},
            "media":{"images":[{"url":"https://img.example/1.png"}],"links":[{"name":"Honlap","url":"https://org.example"}]}}"""))
        assertEquals(7, a.id)
        assertEquals(3, a.user)
        assertEquals("waitlist", a.status)
        assertEquals(listOf(1, 2), a.eventTypes)
        assertEquals("Bál", a.title)
        assertEquals("bal", a.title_slug)
        // Markup is stripped from the description, so "Jó <b>zene</b>" reads as "Jó zene".
        assertEquals("Jó zene", a.description)
        // image_url comes from the first element of media.images.
        assertEquals("https://img.example/1.png", a.image_url)
        assertEquals("Honlap", a.links!![0].name)
        assertEquals("https://org.example", a.links!![0].url)
        assertEquals(1, a.links!!.size)
        // This layout leaves detailsDownloaded false; the time_details layout below sets it to
        // true.
        assertFalse(a.detailsDownloaded)
        val d = a.nextDate!!
        assertEquals("2099-05-01 19:30", fmt(d.startDate))
        // The null to date takes the start's day, so the end is 23:00 on the same day while
        // hasEndDate stays false.
        assertEquals("2099-05-01 23:00", fmt(d.endDate))
        assertTrue(d.hasStartTime && d.hasEndTime && !d.hasEndDate)
        assertEquals("Budapest", a.location!!.city)
        assertEquals("1011", a.location!!.zip)
        assertEquals("Ház", a.location!!.place_name)
        // The string "47.5" and the number 19.04 both become doubles, compared within 1e-9.
        assertEquals(47.5, a.location!!.latitude, 1e-9)
        assertEquals(19.04, a.location!!.longitude, 1e-9)

        // time_details + location_details form: the first date still to come is the next date
        val b = FolknaptarEvent()
        // Second layout: there is no user_id and images is empty. One past date has no times, and
        // one future date points at location index 1.
        b.parseJsonEvent(JSONObject("""{"id":8,"types":[{"id":2,"name":"Koncert"},{"id":3,"name":"Tábor"}],
            "title":"Tábor","slug":"tabor","description":"","org_email":"","org_phone":"","org_name":"","org_contact":"",
            "time_details":[
              {"from":{"date":"2000-01-01","time":null,"tz":null},"to":{"date":null,"time":null,"tz":null},"alt_title":"Régi"},
              {"from":{"date":"2099-06-02","time":"10:00:00","tz":"+02:00"},"to":{"date":"2099-06-04","time":"18:00:00","tz":"+02:00"},
               "related_location_detail":1,"note":"Hozz cipőt"}],
            "location_details":[
              {"id":5,"country":"Magyarország","city":"Szeged","zip":"6720","place_name":"Tér","address":"","lat":46.25,"lng":20.15},
              {"id":6,"country":"Románia","city":"Kolozsvár","zip":"","place_name":"Vár","address":"","lat":"46.77","lng":"23.59"}],
            "media":{"images":[]}}"""))
        // A missing user_id reads as -1.
        assertEquals(-1, b.user)
        assertTrue(b.detailsDownloaded)
        assertNull(b.image_url)
        // Absent links give an empty list rather than null, unlike the image URL.
        assertTrue(b.links!!.isEmpty())
        // otherDates holds every time detail in input order, the past one included.
        assertEquals(2, b.otherDates.size)
        val past = b.otherDates[0]
        // A date with a null time is placed at 12:00 and flagged as having no start time.
        assertEquals("2000-01-01 12:00", fmt(past.startDate))
        assertFalse(past.hasStartTime)
        assertEquals("Régi", past.alt_title)
        // Without related_location_detail, the first entry of location_details is used.
        assertEquals("Szeged", past.locationDetail!!.city)
        val next = b.nextDate!!
        assertEquals("2099-06-02 10:00", fmt(next.startDate))
        assertEquals("2099-06-04 18:00", fmt(next.endDate))
        assertTrue(next.hasStartTime && next.hasEndDate && next.hasEndTime)
        assertEquals("Hozz cipőt", next.note)
        // related_location_detail 1 selects by position, giving the second entry with id 6, not an
        // entry with id 1.
        assertEquals("Kolozsvár", next.locationDetail!!.city)
        // The event's own location follows the location of its next date.
        assertEquals("Kolozsvár", b.location!!.city)
        assertEquals(46.77, b.location!!.latitude, 1e-9)

        // types are kept once each, equal by id
        assertEquals(listOf(1, 2, 3), FolknaptarEvent.globalEventTypes.map { it.id })
        assertEquals(listOf("Táncház", "Koncert", "Tábor"), FolknaptarEvent.globalEventTypes.map { it.name })
        // A type with id 2 but another name still equals the stored one, so equality does not
        // depend on the name.
        assertEquals(FREventType.parse(JSONObject("""{"id":2,"name":"más"}""")), FolknaptarEvent.globalEventTypes[1])
    }

    @Test
    fun timeDetailsGiveTheClockHoursAndSpansAcrossMonthsAndYears() {
        // Splits "yyyy-MM-dd HH:mm:ss": the first 10 characters give the date and the rest after
        // the space give the time, both at +01:00.
        fun detail(from: String, to: String) = FRTimeDetail().apply {
            setDateTime(JSONObject("""{"date":"${from.take(10)}","time":"${from.drop(11)}","tz":"+01:00"}"""),
                JSONObject("""{"date":"${to.take(10)}","time":"${to.drop(11)}","tz":"+01:00"}"""))
        }
        val afternoon = detail("2099-05-03 14:30:00", "2099-05-05 22:15:00")
        assertEquals(Pair(14, 30), afternoon.getStartTimeHourMin())
        assertEquals(Pair(22, 15), afternoon.getEndTimeHourMin())
        // Within one month the month is named once, as in "2099. May 3-5.".
        assertEquals("2099. May 3-5.", afternoon.fullToFromDate)
        // Across months both month names appear with the year once; across years (next line) each
        // end carries its own year.
        assertEquals("2099. January 30-February 2.", detail("2099-01-30 10:00:00", "2099-02-02 10:00:00").fullToFromDate)
        assertEquals("2099. December 30-2100. January 2.", detail("2099-12-30 10:00:00", "2100-01-02 10:00:00").fullToFromDate)
    }

    @Test
    fun eventsThatAreEqualHashAlike() {
        // One event gets this instance and the other a clone, so only equal start dates are
        // compared, not the same object.
        val start = Calendar.getInstance().apply { set(2099, Calendar.MAY, 1, 19, 30, 0) }
        val a = FolknaptarEvent().apply { id = 5; nextDate!!.startDate = start }
        val b = FolknaptarEvent().apply { id = 5; nextDate!!.startDate = start.clone() as Calendar
            // b differs from a in status and org_name yet equals it, so these fields take no part
            // in equality.
            status = FolknaptarEvent.STATUS_WAITLIST; org_name = "Egylet" }
        assertEquals(a, b)
        // Equal events collapse in a HashSet, which needs equal hash codes as well.
        assertEquals(1, hashSetOf(a, b).size)
    }

    @Test
    fun parsesLyricsWithCountiesAndSources() {
        val l = FRLyric.parseJsonLyric(JSONObject("""{"id":11,"title":"Kis kece lányom","slug":"kis-kece",
            "lyric":"  Kis kece lányom, fehérbe vagyon.\n","cadency":"8,8","archive_num":"AP 1",
            "settlements":[{"id":4,"name":"Bánffyhunyad","county":{"name":"Kolozs"},"region":{"name":"Kalotaszeg"}}],
            "counties":[{"name":"Kolozs"},{"name":"Hargita"}],
            "generes":[{"name":"Népdal"}],
            "regions":[{"name":"Kalotaszeg","parent":{"name":"Erdély"}}],
            "collectors":[{"id":2,"name":"Gyűjtő Géza","links":[{"name":"Wiki","url":"https://wiki.example/g"}]}],
            "performers":[{"id":1,"name":"Kis Anna"},{"id":3,"name":"Nagy Éva"}],
            "recordings":[{"id":9,"title":"Felvétel","album":{"id":1,"title":"Album","thumbnail":{"nextgen":"https://img.example/a.png"}}}],
            "sources":[{"name":"MNT","source":"Magyar Népzene Tára I."},{"name":"Saját","source":"Saját gyűjtés, 1970"}]}"""))
        assertEquals(11, l.id)
        // The lyric text loses its leading spaces and trailing newline.
        assertEquals("Kis kece lányom, fehérbe vagyon.", l.lyric)
        assertEquals("8,8", l.cadency)
        assertEquals(listOf("Kolozs", "Hargita"), l.counties!!.map { it.name })
        assertEquals("Kolozs", l.settlements!![0].county!!.name)
        assertEquals("Kalotaszeg", l.settlements!![0].region!!.name)
        assertEquals("Népdal", l.generes!![0]!!.name)
        assertEquals("Erdély", l.regions!![0]!!.parent!!.name)
        assertEquals("https://wiki.example/g", l.collectors!![0].links!![0].url)
        assertEquals("Kis Anna, Nagy Éva", l.getPerformersString())
        // The thumbnail is the nextgen URL of the first recording's album.
        assertEquals("https://img.example/a.png", l.getThumbnail())
        assertEquals(listOf("MNT", "Saját"), l.sources!!.map { it.name })
        assertEquals("MNT, Saját", l.getSourceShortString())
        // The short string joins the sources' names and the long one their source texts, both with
        // ", ".
        assertEquals("Magyar Népzene Tára I., Saját gyűjtés, 1970", l.getSourceLongString())

        // empty arrays read as absent; without sources the album title stands for the source
        val bare = FRLyric.parseJsonLyric(JSONObject("""{"title":"Más","counties":[],"sources":[],
            "recordings":[{"title":"F","album":{"title":"Album"}}]}"""))
        assertEquals(-1, bare.id)
        // Empty counties and sources arrays are stored as null, not as empty lists.
        assertNull(bare.counties)
        assertNull(bare.sources)
        // With no sources, the short source string falls back to the first recording's album
        // title.
        assertEquals("Album", bare.getSourceShortString())
    }

    @Test
    fun parsesQuizQuestionsWithLiteratureAndThemes() {
        // A question carrying every optional part: themes, literature, links and one file media
        // item.
        val q = FRKnowledgeTestQuestion.parse(JSONObject("""{"id":21,"question":"Hol táncolják a legényest?",
            "answers":[{"id":1,"answer":"Kalotaszegen","right":true,"order":1},{"id":2,"answer":"Somogyban","right":false,"order":2}],
            "themes":[{"name":"Tánc"},{"name":"Tájegységek"}],
            "level1":true,"level2":false,"level3":false,"status":"active",
            "literature":{"name":"Néptánc kislexikon","url":"https://lit.example/lexikon"},
            "links":[{"name":"Videó","url":"https://video.example/1"}],
            "media":[{"urlMedia":false,"file":{"id":4,"mime_type":"image/png","url":"https://img.example/q.png","nextgen":"https://img.example/q.webp"}}]}"""))
        assertEquals(21, q.id)
        assertEquals("Hol táncolják a legényest?", q.question)
        assertEquals(2, q.answeres.size)
        assertTrue(q.answeres[0].right)
        assertEquals("Somogyban", q.answeres[1].answer)
        assertEquals(listOf("Tánc", "Tájegységek"), q.themes!!.map { it.name })
        assertTrue(q.level1 && !q.level2 && !q.level3)
        assertEquals("active", q.status)
        assertEquals("Néptánc kislexikon", q.literature!!.name)
        // the literature comes first among the links
        assertEquals(listOf("Néptánc kislexikon", "Videó"), q.links.map { it.name })
        // links holds the literature first and then the question's own links, so it has one entry
        // more than the links array.
        assertEquals(listOf("https://lit.example/lexikon", "https://video.example/1"), q.links.map { it.url })
        // urlMedia false gives isMedia false; nextgen is read from the nested file object.
        assertFalse(q.media!![0].isMedia)
        assertEquals("https://img.example/q.webp", q.media!![0].nextgen)

        val plain = FRKnowledgeTestQuestion.parse(JSONObject("""{"id":22,"question":"?","answers":[],
            "level1":false,"level2":true,"level3":false,"status":"active"}"""))
        assertNull(plain.themes)
        assertNull(plain.literature)
        // links is an empty list even with neither literature nor links, while themes, literature
        // and media stay null.
        assertTrue(plain.links.isEmpty())
        assertNull(plain.media)
    }

    @Test
    fun knowledgeTestMediaKeepsItsOriginal() {
        // mimeType and original are read from the nested file object.
        val m = FRKnowledgeTestMedia.parse(JSONObject("""{"urlMedia":false,"file":{"id":5,"mime_type":"image/png",
            "original":"https://img.example/q-orig.png","url":"https://img.example/q.png"}}"""))
        assertEquals("image/png", m.mimeType)
        assertEquals("https://img.example/q-orig.png", m.original)
    }

    @Test
    fun missingEndDateTakesTheStart() {
        val from = JSONObject("""{"date":"2099-05-01","time":"19:30:00","tz":"+02:00"}""")
        // With a null to object, the result carries the from date. This is the same rule that gave
        // the first parsed event its end day.
        assertEquals("2099-05-01", Iso8601.copyStartDatetoToDateIfNeeded(from, null)!!.getString("date"))
    }

    @Test
    fun unknownMediaDocumentHasNoPath() {
        // Registers a provider for the media documents authority that answers the documents
        // provider interface, so the framework treats the URI below as a document URI.
        val app = RuntimeEnvironment.getApplication()
        val provider = ProviderInfo().apply { authority = "com.android.providers.media.documents"; packageName = "com.android.providers.media"; name = "MediaDocumentsProvider" }
        shadowOf(app.packageManager).addOrUpdateProvider(provider)
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(provider.packageName, provider.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // The document id decodes to "document:12", and for its type part getPath gives null
        // rather than a file path.
        assertNull(FRUtils.getPath(app, Uri.parse("content://com.android.providers.media.documents/document/document%3A12")))
    }
}
