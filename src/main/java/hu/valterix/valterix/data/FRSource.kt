/*
 * Turns JSON into FRSource values: parse reads one object, and getSources reads an array by
 * calling parse on each object entry.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

/**
 * Where a lyric comes from: a short name and the full source text.
 */
class FRSource : Serializable {
    var name: String? = null
    var source: String? = null

    companion object {
        fun parse(jSource: JSONObject): FRSource {
            val src = FRSource()
            // A missing name or source becomes "".
            src.name = jSource.optString("name", "")
            src.source = jSource.optString("source", "")
            return src
        }

        /**
         * Gives null, not an empty vector, for a null or empty array; non-object entries are
         * skipped, so an array of three with one string gives two sources.
         */
        fun getSources(jArray: JSONArray?): Vector<FRSource>? {
            var sources: Vector<FRSource>? = null
            if (jArray != null && jArray.length() > 0) {
                sources = Vector(jArray.length())
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        sources.add(parse(jObject))
                    }
                }
            }
            return sources
        }
    }
}
