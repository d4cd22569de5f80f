/*
 * Builds ethnicity records from JSON. Each record may point to a parent, which is parsed
 * recursively, giving a chain that ends at the first object without a "parent" object.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

class FREthnicity : Serializable {
    var name: String? = null
    var url: String? = null
    var parent: FREthnicity? = null

    companion object {
        fun parse(jEthnicity: JSONObject?): FREthnicity? {
            var ethnicity: FREthnicity? = null
            if (jEthnicity != null) {
                ethnicity = FREthnicity()
                ethnicity.name = jEthnicity.optString("name", "")
                ethnicity.url = jEthnicity.optString("url", "")
                // optJSONObject returns null when the parent is missing or is not an object, and
                // parse(null) returns null, which ends the recursion.
                ethnicity.parent = parse(jEthnicity.optJSONObject("parent"))
            }
            return ethnicity
        }

        fun getEthnicities(jArray: JSONArray?): Vector<FREthnicity>? {
            var ethnicities: Vector<FREthnicity>? = null
            // A null or empty array gives null, and entries that are not objects are skipped. The
            // !! holds because parse returns non-null for any non-null input.
            if (jArray != null && jArray.length() > 0) {
                ethnicities = Vector(jArray.length())
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        val ethnicity = parse(jObject)
                        ethnicities.add(ethnicity!!)
                    }
                }
            }
            return ethnicities
        }
    }
}
