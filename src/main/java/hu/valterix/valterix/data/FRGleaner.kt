/*
 * Represents one gleaned article built from JSON by parseJSONGleaner. The parse reads the nested
 * source block, the scalar fields, a date-only publish value, the numbered content sections and
 * the links. The stored Date is turned back into text only when getPublished is called.
 * shareLinkPart and htmlSourceName derive share and display values from the stored fields.
 */
package hu.valterix.valterix.data

import android.text.Html
import android.text.Spanned

import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.Iso8601

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Vector

import org.json.JSONObject

class FRGleaner : Serializable {

    var id: Int = 0
    var title: String? = null
    var uptitle: String? = null
    var subtitle: String? = null
    var description: String? = null
    var sourceName: String? = null
    var sourceUrl: String? = null
    var sourceThumbnail: FRPhoto? = null
    var contents = ArrayList<FRGleanerContent>()
    var links: Vector<FRLink>? = null
    var slug: String? = null
    private var published: Date? = null

    val htmlSourceName: Spanned
        get() = Html.fromHtml("<u>$sourceName</u>")

    /**
     * Formats with the default locale and time zone, so month names follow the device language;
     * returns an empty string when no date was parsed.
     */
    fun getPublished(): String {
        if (published != null) {
            val df = SimpleDateFormat("yyyy. MMMM d.")
            return df.format(published!!)
        }
        return ""
    }

    fun setPublished(published: Date?) {
        this.published = published
    }

    val shareLinkPart: String
        get() {
            // With id 7 and slug "news" this gives "/tallozo/cikk/7/news"; an id missing from the
            // JSON appears here as -1.
            var link = "/" + "tallozo" + "/" + "cikk" + "/" + id
            link += "/" + slug
            return link
        }

    companion object {

        private val JI_ID = "id"
        private val JI_SLUG = "slug"
        private val JI_TITLE = "title"
        var JI_UPTITLE = "uptitle"
        var JI_SUBTITLE = "subtitle"
        var JI_PUBLISHED = "published_at"
        var JI_DESCRIPTION = "description"
        var JI_CONTENT = "content"
        var JI_SOURCE = "source"
        var JI_NAME = "name"
        var JI_THUMBNAIL = "thumbnail"
        var JI_URL = "url"

        fun parseJSONGleaner(jGleaner: JSONObject): FRGleaner {
            val gleaner = FRGleaner()

            val jSource = jGleaner.optJSONObject(JI_SOURCE)
            if (jSource != null) {
                gleaner.sourceName = jSource.optString(JI_NAME)
                // The URL is read from a key named "source" inside the source object, the same key
                // that holds that object in the outer JSON.
                gleaner.sourceUrl = jSource.optString(JI_SOURCE)
                val jThumbnail = jSource.optJSONObject(JI_THUMBNAIL)
                if (jThumbnail != null) {
                    // Only the url of this FRPhoto is set; its other fields keep their defaults.
                    val thumbnailFR = FRPhoto()
                    thumbnailFR.url = jThumbnail.optString(JI_URL)
                    gleaner.sourceThumbnail = thumbnailFR
                }
            }
            gleaner.id = jGleaner.optInt(JI_ID, -1)
            gleaner.title = jGleaner.optString(JI_TITLE)
            gleaner.slug = jGleaner.optString(JI_SLUG)
            gleaner.uptitle = jGleaner.optString(JI_UPTITLE)
            gleaner.subtitle = jGleaner.optString(JI_SUBTITLE)
            gleaner.description = jGleaner.optString(JI_DESCRIPTION)
            val pubString = jGleaner.optString(JI_PUBLISHED)
            if (FRUtils.checkString(pubString)) {
                // date-only value, read as noon UTC
                val c = Iso8601.toCalendar("${pubString}T12:00:00Z")
                // Noon keeps the calendar day unchanged after conversion to any zone within twelve
                // hours of UTC; the !! throws NullPointerException if Iso8601.toCalendar returns
                // null.
                gleaner.setPublished(c!!.time)
            }
            val arrCont = jGleaner.optJSONArray(JI_CONTENT)
            if (arrCont != null) {
                // Sections are appended in array order; a missing or empty array leaves contents
                // empty.
                for (index in 0..arrCont.length() - 1) {
                    val jContent = arrCont.optJSONObject(index)
                    gleaner.contents.add(FRGleanerContent.parseJSONGleanerContent(jContent))
                }
            }
            gleaner.links = FRLink.getLinks(jGleaner)
            return gleaner
        }
    }
}
