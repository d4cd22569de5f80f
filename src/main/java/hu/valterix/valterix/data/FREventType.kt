package hu.valterix.valterix.data

import org.json.JSONObject

/**
 * An event type. Two types are equal when their ids are, so a re-downloaded type replaces the
 * one already in FolknaptarEvent.globalEventTypes.
 */
class FREventType {
    var id: Int = 0
    var name: String = ""

    override fun equals(other: Any?): Boolean {
        return other is FREventType && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {
        fun parse(jEventType: JSONObject): FREventType {
            val eventType = FREventType()
            // getInt throws JSONException when "id" is missing. A missing name becomes "".
            eventType.id = jEventType.getInt("id")
            eventType.name = jEventType.optString("name", "")
            return eventType
        }
    }
}
