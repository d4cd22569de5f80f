/*
 * Holds one numbered section of a gleaned article, filled from JSON by parseJSONGleanerContent.
 */
package hu.valterix.valterix.data

import java.io.Serializable

import org.json.JSONObject

class FRGleanerContent : Serializable {

  var number: Int = 0
  var title: String? = null
  var content: String? = null

  companion object {

      var JI_NUMBER = "number"
      var JI_TITLE = "title"
      var JI_CONTENT = "content"

      fun parseJSONGleanerContent(jContent: JSONObject): FRGleanerContent {
          val content = FRGleanerContent()
          // Missing keys give number -1 and empty strings for title and content, so absent fields
          // do not make the parse fail.
          content.number = jContent.optInt(JI_NUMBER, -1)
          content.title = jContent.optString(JI_TITLE)
          content.content = jContent.optString(JI_CONTENT)
          return content
      }
  }
}
