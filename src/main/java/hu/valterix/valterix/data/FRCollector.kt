/*
 * Parses collector JSON objects, either one at a time or from an array. Each collector carries an
 * id, a name and the links read through FRLink.getLinks.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

class FRCollector : Serializable {
    var id = 0
    var name: String? = null
    var links: Vector<FRLink>? = null

    companion object {
        fun parse(jCollector: JSONObject): FRCollector {
            val collector = FRCollector()
            // getInt and getString throw JSONException when id or name is missing, and parse
            // passes that on to its caller.
            collector.id = jCollector.getInt("id")
            collector.name = jCollector.getString("name")
            collector.links = FRLink.getLinks(jCollector)
            return collector
        }

        fun getCollectors(jArray: JSONArray?): Vector<FRCollector>? {
            var collectors: Vector<FRCollector>? = null
            // A null or empty array returns null rather than an empty vector. Entries that are not
            // objects are skipped, so the result can be shorter than the array.
            if (jArray != null && jArray.length() > 0) {
                collectors = Vector(jArray.length())
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        collectors.add(parse(jObject))
                    }
                }
            }
            return collectors
        }
    }
}
