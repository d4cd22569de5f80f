package hu.valterix.valterix.data

import java.io.Serializable

import org.json.JSONObject

class FRKnowledgeTestLiterature : Serializable {
    var name: String? = null
    var url: String? = null

    companion object {
        fun parse(jLiterature: JSONObject): FRKnowledgeTestLiterature {
            val literature = FRKnowledgeTestLiterature()
            // A missing name or url becomes "".
            literature.name = jLiterature.optString("name", "")
            literature.url = jLiterature.optString("url", "")
            return literature
        }
    }
}
