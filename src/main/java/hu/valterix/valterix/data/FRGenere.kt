/*
 * Turns JSON genre objects into FRGenere values. parse follows each nested "parent" object
 * recursively, building a chain that ends at the first object without a parent. getGeneres applies
 * parse to every object element of an array.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

class FRGenere : Serializable {

    var name: String? = null
    var parent: FRGenere? = null

    companion object {

        fun parse(jGenere: JSONObject?): FRGenere? {
            var genere: FRGenere?

            if (jGenere != null) {
                genere = FRGenere()
                genere.name = jGenere.optString("name", "")
                genere.parent = parse(jGenere.optJSONObject("parent"))
            } else {
                genere = null
            }

            return genere
        }

        fun getGeneres(jArray: JSONArray?): Vector<FRGenere?>? {
            // Null or empty input returns null rather than an empty Vector; non-object entries are
            // skipped, so the result may hold fewer items than the array.
            if (jArray != null && jArray.length() > 0) {
                val generes = Vector<FRGenere?>(jArray.length())
                val count = jArray.length()
                for (i in 0..count - 1) {
                    val gJ = jArray.optJSONObject(i)
                    if (gJ != null) {
                        generes.add(parse(gJ))
                    }
                }
                return generes
            }
            return null
        }
    }
}
