/*
 * Holds one answer option of a knowledge test parsed from JSON, together with a TextView reference
 * that parse leaves null.
 */
package hu.valterix.valterix.data

import android.widget.TextView

import java.io.Serializable

import org.json.JSONObject

class FRKnowledgeTestAnswer : Serializable {

    var id: Int = 0
    var answer: String? = null
    var right: Boolean = false
    var order: Int = 0

    var relatedView: TextView? = null

    companion object {

        fun parse(jAnswer: JSONObject): FRKnowledgeTestAnswer {
            val answer = FRKnowledgeTestAnswer()

            // All four keys are required: each get call throws JSONException when its key is
            // missing or holds an incompatible type.
            answer.id = jAnswer.getInt("id")
            answer.answer = jAnswer.getString("answer")
            answer.right = jAnswer.getBoolean("right")
            answer.order = jAnswer.getInt("order")

            return answer
        }
    }
}
