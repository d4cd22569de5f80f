/*
 * Holds one album's metadata parsed from a JSON object. It can pick a thumbnail with a fallback,
 * fill a layout with label and value rows, and build a share path. Fields stay at null or 0 until
 * parseJsonAlbum or a caller sets them.
 */
package hu.valterix.valterix.data

import android.widget.LinearLayout

import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

import java.io.Serializable

import org.json.JSONObject

class FRAlbum : Serializable {
    var id: Int = 0
    var title: String? = null
    var slug: String? = null
    var description: String? = null
    var publication_year: String? = null
    var recording_place: String? = null
    var thumbnail: String? = null
    var production_number: String? = null

    companion object {
            private const val JI_ID = "id"
        private const val JI_TITLE = "title"
        private const val JI_SLUG = "slug"
        var JI_PRODUCTION_NUM = "production_number"
        var JI_DESCRIPTION = "description"
        var JI_PUBLICATION_YEAR = "publication_year"
        var JI_RECORDING_PLACE = "recording_place"
        var JI_THUMBNAIL = "thumbnail"
        var JI_URL = "url"

        fun parseJsonAlbum(jAlbum: JSONObject): FRAlbum {
            val album = FRAlbum()
            // A missing id becomes -1. optString gives an empty string for missing text keys.
            album.id = jAlbum.optInt(JI_ID, -1)
            album.title = jAlbum.optString(JI_TITLE)
            album.slug = jAlbum.optString(JI_SLUG)
            album.production_number = jAlbum.optString(JI_PRODUCTION_NUM)
            album.description = jAlbum.optString(JI_DESCRIPTION)
            album.publication_year = jAlbum.optString(JI_PUBLICATION_YEAR)
            album.recording_place = jAlbum.optString(JI_RECORDING_PLACE)
            val jThumbnail = jAlbum.optJSONObject(JI_THUMBNAIL)
            if (jThumbnail != null) {
                // thumbnail stays null when the thumbnail object is absent, so getThumbnail
                // returns the caller's default.
                album.thumbnail = jThumbnail.optString("nextgen")
            }
            return album
        }
    }

    /**
     * Returns the stored thumbnail when FRUtils.checkString accepts it, and otherwise the given
     * default.
     */
    fun getThumbnail(defaultThumbnail: String?): String? {
        return if (FRUtils.checkString(thumbnail)) {
            thumbnail
        } else {
            defaultThumbnail
        }
    }

    fun displayDeatilsInTableLayout(context: ValterixMain?, tl: LinearLayout) {
        // The layout is cleared first, so repeated calls do not stack rows. Each field then goes
        // through addTableRowIfValid with its label resource, in this fixed order.
        tl.removeAllViews()
        FRUtils.addTableRowIfValid(tl, context, R.string.title, title)
        FRUtils.addTableRowIfValid(tl, context, R.string.production_number, production_number)
        FRUtils.addTableRowIfValid(tl, context, R.string.place, recording_place)
        FRUtils.addTableRowIfValid(tl, context, R.string.timeAndDate, publication_year)
        FRUtils.addTableRowIfValid(tl, context, R.string.description, description)
    }

    fun getShareLinkPart(): String {
        // Example: id 12 and slug "abc" give "/mediatar/albumok/12/abc".
        return "/mediatar/albumok/$id/$slug"
    }
}
