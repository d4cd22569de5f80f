/*
 * Builds expression records from JSON as a tree. Each node may carry a parent and a list of
 * children, and both are parsed recursively by the same method. getExpressions applies parse to
 * every object in a top-level array.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONArray
import org.json.JSONObject

class FRExpression : Serializable {
    var name: String? = null
    var url: String? = null
    var parent: FRExpression? = null
    var children: Vector<FRExpression>? = null

    companion object {
        fun parse(jExpression: JSONObject?): FRExpression? {
            var expression: FRExpression? = null
            if (jExpression != null) {
                expression = FRExpression()
                expression.name = jExpression.optString("name", "")
                expression.url = jExpression.optString("url", "")
                expression.parent = parse(jExpression.optJSONObject("parent"))
                val jChildren = jExpression.optJSONArray("children")
                // children stays null, not empty, when the array is absent or has no entries.
                if (jChildren != null && jChildren.length() > 0) {
                    expression.children = Vector(jChildren.length())
                    for (i in 0 until jChildren.length()) {
                        // Unlike the top-level loop, getJSONObject throws JSONException when a
                        // child entry is not an object, so one such child stops the parse of the
                        // whole expression.
                        expression.children!!.add(parse(jChildren.getJSONObject(i))!!)
                    }
                }
            }
            return expression
        }

        fun getExpressions(jArray: JSONArray?): Vector<FRExpression>? {
            var expressions: Vector<FRExpression>? = null
            // Null or empty input gives null, and entries that are not objects are skipped, so the
            // result can be shorter than the array.
            if (jArray != null && jArray.length() > 0) {
                expressions = Vector(jArray.length())
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.optJSONObject(i)
                    if (jObject != null) {
                        val expression = parse(jObject)
                        expressions.add(expression!!)
                    }
                }
            }
            return expressions
        }
    }
}
