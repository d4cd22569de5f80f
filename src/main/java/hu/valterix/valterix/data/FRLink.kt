package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONObject

/**
 * A named web link. Equality is identity, because links are used as view tags and removed from
 * lists one by one.
 */
class FRLink() : Serializable {
    var name: String? = null
    var url: String? = null

    constructor(name: String, url: String) : this() {
        this.name = name
        this.url = url
    }

    companion object {
        fun parse(jLink: JSONObject): FRLink {
            val link = FRLink()
            // A missing name or url becomes "".
            link.name = jLink.optString("name", "")
            link.url = jLink.optString("url", "")
            return link
        }

        /**
         * Reads the "links" array of the given object. Never null: an absent array gives an empty
         * vector, and non-object entries are skipped.
         */
        fun getLinks(jParent: JSONObject): Vector<FRLink> {
            val links = Vector<FRLink>()
            val jArray = jParent.optJSONArray("links")
            if (jArray != null) {
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        links.add(parse(jObject))
                    }
                }
            }
            return links
        }
    }
}
