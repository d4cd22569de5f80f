/*
 * Holds one media attachment of a knowledge-test question; parse fills it from a JSON object that
 * keeps the file details in a nested "file" object.
 */
package hu.valterix.valterix.data

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class FRKnowledgeTestMedia : Serializable {

    var id: Int = 0
    var mimeType: String? = null
    var original: String? = null
    var html: String? = null
    var nextgen: String? = null
    var url: String? = null
    var isMedia: Boolean = false

    companion object {

        @Throws(JSONException::class)
        fun parse(jMedia: JSONObject): FRKnowledgeTestMedia {

            val media = FRKnowledgeTestMedia()

            // The keys urlMedia, file, id and mime_type are required, and a missing one throws
            // JSONException; the other file fields fall back to an empty string through optString.
            media.isMedia = jMedia.getBoolean("urlMedia")

            val jFile = jMedia.getJSONObject("file")
            media.id = jFile.getInt("id")

            media.mimeType = jFile.getString("mime_type")
            media.original = jFile.optString("original")
            media.html = jFile.optString("html")
            media.url = jFile.optString("url")
            media.nextgen = jFile.optString("nextgen")

            return media
        }
    }
}
