/*
 * Turns county objects from a JSON response into Serializable FRCounty values: parse copies one
 * object's name into a new instance, and getCounties runs parse over every object entry of an
 * array and collects the results in a Vector.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

class FRCounty : Serializable {
    var name: String? = null

    companion object {
        fun parse(jCounty: JSONObject): FRCounty {
            val county = FRCounty()
            // A missing name becomes "".
            county.name = jCounty.optString("name", "")
            return county
        }

        /**
         * Returns null for a null or empty array, and non-object entries are skipped.
         */
        fun getCounties(jArray: JSONArray?): Vector<FRCounty>? {
            var counties: Vector<FRCounty>? = null
            if (jArray != null && jArray.length() > 0) {
                // The capacity is the array's length, so skipped non-object entries leave the
                // vector shorter. For example, [{"name":"A"}, 5] gives one county.
                counties = Vector(jArray.length())
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        counties.add(parse(jObject))
                    }
                }
            }
            return counties
        }
    }
}
