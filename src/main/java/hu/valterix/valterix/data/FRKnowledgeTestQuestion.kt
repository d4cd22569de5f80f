/*
 * Builds a Serializable knowledge-test question from its JSON form, handing each nested object to
 * the parse method of the matching type. Optional arrays such as themes and media stay null when
 * absent. links is always present and receives the literature entry first, then the listed links.
 * A missing required key aborts the whole parse with JSONException.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONException
import org.json.JSONObject

class FRKnowledgeTestQuestion : Serializable {

    var id: Int = 0
    /**
     * Assigned by parse; reading it before any assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var answeres: Array<FRKnowledgeTestAnswer>
    var themes: Vector<FRKnowledgeTestTheme>? = null
    var level1: Boolean = false
    var level2: Boolean = false
    var level3: Boolean = false
    var literature: FRKnowledgeTestLiterature? = null
    var links: Vector<FRLink> = Vector()
    var question: String? = null
    var status: String? = null
    var media: Vector<FRKnowledgeTestMedia>? = null

    companion object {

        @Throws(JSONException::class)
        fun parse(jQ: JSONObject): FRKnowledgeTestQuestion {

            val q = FRKnowledgeTestQuestion()

            q.id = jQ.getInt("id")

            val jAnswers = jQ.getJSONArray("answers")
            // Answers keep their JSON order, and an empty array yields an empty Array rather than
            // an error.
            q.answeres = Array(jAnswers.length()) { i -> FRKnowledgeTestAnswer.parse(jAnswers.getJSONObject(i)) }

            val jThemes = jQ.optJSONArray("themes")
            if (jThemes != null) {
                q.themes = Vector()

                for (i in 0 until jThemes.length()) {
                    q.themes!!.add(FRKnowledgeTestTheme.parse(jThemes.getJSONObject(i)))
                }
            }

            q.level1 = jQ.getBoolean("level1")
            q.level2 = jQ.getBoolean("level2")
            q.level3 = jQ.getBoolean("level3")

            q.question = jQ.getString("question")

            // Literature is optional; when present it is stored and also turned into a link, so
            // links[0] mirrors it and the links from "links" follow after it.
            val jLiterature = jQ.optJSONObject("literature")
            if (jLiterature != null) {

                q.literature = FRKnowledgeTestLiterature.parse(jLiterature)

                // the literature entry is also listed as the first link
                val link = FRLink()

                link.url = q.literature!!.url
                link.name = q.literature!!.name

                q.links.add(link)
            }

            val jLinks = jQ.optJSONArray("links")
            if (jLinks != null) {
                for (i in 0 until jLinks.length()) {
                    q.links.add(FRLink.parse(jLinks.getJSONObject(i)))
                }
            }

            q.status = jQ.getString("status")

            val jMedia = jQ.optJSONArray("media")

            if (jMedia != null) {
                q.media = Vector()

                for (i in 0 until jMedia.length()) {
                    q.media!!.add(FRKnowledgeTestMedia.parse(jMedia.getJSONObject(i)))
                }
            }

            return q
        }
    }

}
