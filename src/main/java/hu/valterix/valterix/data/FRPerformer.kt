/*
 * Models a performer and builds instances from JSON: getPerformers turns an array into a vector by
 * calling parse on each object entry. Because parse requires id and name, a JSONException from any
 * one entry propagates out of getPerformers, and no partial vector is returned.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FRPerformer: Serializable {
    var id: Int = 0
    var name: String? = null
    var informant: Boolean = false
    var band: Boolean = false

    var birthDate: String? = null
    var description: String? = null

    var links: Vector<FRLink>? = null

    companion object {
        /**
         * Returns null for a null or empty array rather than an empty vector. Entries that are not
         * JSON objects are skipped, so the vector can be shorter than the array.
         */
        @Throws(JSONException::class)
        fun getPerformers(jArray: JSONArray?): Vector<FRPerformer>? {
            if (jArray != null) {
                if (jArray.length() > 0) {
                    val ret = Vector<FRPerformer>(jArray.length())
                    for (i in 0..jArray.length() - 1) {
                        val jPerformer = jArray.optJSONObject(i)
                        if (jPerformer != null) {
                            ret.add(parse(jPerformer))
                        }
                    }
                    return ret
                }
            }
            return null
        }

        /**
         * id and name use getInt and getString, which throw when the key is missing; the other
         * fields fall back to false or an empty string. FRLink.getLinks receives the whole
         * performer object, not an array.
         */
        @Throws(JSONException::class)
        fun parse(jPerformer: JSONObject): FRPerformer {
            val ret = FRPerformer()

            ret.id = jPerformer.getInt("id")
            ret.name = jPerformer.getString("name")
            ret.links = FRLink.getLinks(jPerformer)

            ret.informant = jPerformer.optBoolean("informant",false)
            ret.band = jPerformer.optBoolean("band",false)
            ret.description = jPerformer.optString("description")
            ret.birthDate = jPerformer.optString("birth_date")
            return ret
        }
    }
}
