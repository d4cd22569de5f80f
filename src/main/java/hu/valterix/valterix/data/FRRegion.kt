/*
 * Parses a region and its chain of parent regions from nested JSON objects, and builds a list of
 * regions from a JSON array.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FRRegion : Serializable {
  var name: String? = null
  var url: String? = null
  var parent: FRRegion? = null

  companion object {

    /**
     * Null input gives null; otherwise name and url default to "". The method recurses into
     * "parent" until a level has no such object, which ends the chain with a null parent.
     */
    fun parse(jRegion: JSONObject?): FRRegion? {
      var region: FRRegion? = null
      if (jRegion != null) {
        region = FRRegion()
        region.name = jRegion.optString("name", "")
        region.url = jRegion.optString("url", "")

        region.parent = FRRegion.parse(jRegion.optJSONObject("parent"))
      }
      return region
    }

    @Throws(JSONException::class)
    fun getRegions(jArray: JSONArray?): Vector<FRRegion?>? {
      var tmpRegions: Vector<FRRegion?>? = null
      if (jArray != null && jArray.length() > 0) {
        tmpRegions = Vector<FRRegion?>(jArray.length())

        for (i in 0..(jArray.length() - 1)) {
          val tmpJObject = jArray.optJSONObject(i)

          if (tmpJObject != null)
            tmpRegions.add(FRRegion.parse(tmpJObject))
        }
      }
      return tmpRegions
    }
  }
}
