/*
 * Builds a settlement from JSON, with its optional county and region objects parsed by
 * FRCounty.parse and FRRegion.parse, and maps a JSON array to a list of settlements. parse
 * requires id and name and treats every other key as optional.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FRSettlement : Serializable {
  var id: Int = 0
  var name: String? = null
  var officialName: String? = null

  var lat: Double = 0.0
  var lng: Double = 0.0

  var county: FRCounty? = null
  var region: FRRegion? = null

  companion object {
    @Throws(JSONException::class)
    fun parse(jInput: JSONObject): FRSettlement {
      val tmp = FRSettlement()
      // getInt and getString throw JSONException when id or name is missing, so a settlement
      // without them is never created.
      tmp.id = jInput.getInt("id")
      tmp.name = jInput.getString("name")
      tmp.officialName = jInput.optString("official_name")
      // optDouble returns NaN for a missing coordinate, not 0.0, so check with isNaN before using
      // lat or lng.
      tmp.lat = jInput.optDouble("lat")
      tmp.lng = jInput.optDouble("lng")

      val jCounty = jInput.optJSONObject("county")
      // County and region stay null when their key is missing or is not an object.
      tmp.county = if (jCounty == null) null else FRCounty.parse(jCounty)

      val jRegion = jInput.optJSONObject("region")
      tmp.region = if (jRegion == null) null else FRRegion.parse(jRegion)

      return tmp
    }

    @Throws(JSONException::class)
    fun getSettlements(jArray: JSONArray?): Vector<FRSettlement>? {
      var tmpSettlements: Vector<FRSettlement>? = null
      if (jArray != null && jArray.length() > 0) {
        tmpSettlements = Vector<FRSettlement>(jArray.length())

        for (i in 0..(jArray.length() - 1)) {
          val tmpJObject = jArray.optJSONObject(i)

          if (tmpJObject != null)
            tmpSettlements.add(FRSettlement.parse(tmpJObject))
        }
      }
      return tmpSettlements
    }
  }
}
