/*
 * Builds a Serializable knowledge test theme from one JSON object: each parse call creates a new
 * instance and copies only its name.
 */
package hu.valterix.valterix.data

import java.io.Serializable

import org.json.JSONObject

class FRKnowledgeTestTheme : Serializable {
    var name: String? = null

    companion object {
        fun parse(jTheme: JSONObject): FRKnowledgeTestTheme {
            val theme = FRKnowledgeTestTheme()
            // A missing name becomes "".
            theme.name = jTheme.optString("name", "")
            return theme
        }
    }
}
