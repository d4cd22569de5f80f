/*
 * Models one calendar event and fills it from a JSON object in parseJsonEvent. Ids, status, type
 * ids, texts and media are read directly, while the date and location come from one of two shapes:
 * a single "from"/"to" pair with an "address", or "time_details" and "location_details" arrays
 * handed to FRUtils, whose returned index picks the location. Each parsed event type is also
 * recorded once in a companion list shared by every instance. equals and hashCode work from the id
 * and the next start date, and the image getter draws a placeholder when no bitmap is set.
 */
package hu.valterix.valterix.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import hu.valterix.valterix.helpers.FRUtils
import java.io.Serializable
import java.util.Vector
import org.json.JSONObject

class FolknaptarEvent : Serializable {
    companion object {
        /**
         * Shared across all events; in this code only parseJsonEvent adds to it, and it skips
         * types the list already contains.
         */
        @JvmField val globalEventTypes = ArrayList<FREventType>()
        fun getGlobalEventTypes() = globalEventTypes
        const val STATUS_ACTIVE = "active"
        const val STATUS_WAITLIST = "waitlist"
    }

    var id:Int = 0
    var user:Int = 0
    /**
     * parseJsonEvent overwrites this with optString, so a missing "status" leaves "" rather than
     * STATUS_ACTIVE.
     */
    var status:String = STATUS_ACTIVE
    /**
     * Ids only; the matching FREventType objects are kept in globalEventTypes.
     */
    val eventTypes = ArrayList<Int>()
    var links:Vector<FRLink>? = null
    /**
     * Starts as an empty instance so the single-date branch of parseJsonEvent can call setDateTime
     * on it directly.
     */
    var nextDate:FRTimeDetail? = FRTimeDetail()
    var otherDates = ArrayList<FRTimeDetail>()
    var location: hu.valterix.valterix.data.FRLocationDetail? = null

    var title_slug:String? = null
    var image_url:String? = null

    /**
     * A null value reads back as "", so readers never see null.
     */
    var title: String? = null
        get() {
            return if (field != null)
                field
            else ""
        }
    /**
     * Stores the HTML converted to plain text, so markup and entities from the JSON are gone once
     * assigned.
     */
    var description: String? = null
        set(value) {
            field = Html.fromHtml(value).toString()
        }
    var org_name:String? = null
    var org_contact:String? = null
    var org_email:String? = null
    var detailsDownloaded = false
    var org_phone:String? = null
    /**
     * The placeholder is not stored, so each read while the field is null draws a new red "X"
     * bitmap.
     */
    var image: Bitmap? = null
        get() {
            var returnImage = field
            if (returnImage == null) {
                returnImage = textAsBitmap("X", 50f, Color.RED)
            }
            return returnImage
        }

    /**
     * For id 42 and slug "tanc" this gives "/folknaptar/esemeny/42/tanc"; a null slug is written
     * as the text null.
     */
    val shareLinkPart:String
        get() {
            var linkPart = "/folknaptar/esemeny/$id"
            linkPart += "/$title_slug"

            return linkPart
        }

    /**
     * A failed cast or a null nextDate throws inside the try and yields false. When exactly one
     * side has a start date, only the ids are compared; otherwise both the ids and the start
     * calendars must match.
     */
    override fun equals(other: Any?):Boolean {
        return try {
            val otherEvent = other as hu.valterix.valterix.data.FolknaptarEvent?
            if (otherEvent == null){
                return false
            }
            if ((this.nextDate!!.startDate != null && otherEvent!!.nextDate!!.startDate == null) || (this.nextDate!!.startDate == null && otherEvent!!.nextDate!!.startDate != null)) {
                otherEvent.id == this.id
            } else if (otherEvent!!.id == this.id && otherEvent!!.nextDate!!.startDate == this.nextDate!!.startDate) {
                true
            } else {
                false
            }
        }catch (ex: Exception) {
            false
        }
    }

    override fun hashCode():Int {
        // equals always needs the same id, and the start date only when both sides have one, so
        // the id alone keeps equal events on equal hash codes.
        return id
    }

    /**
     * Makes a square bitmap with a side equal to the larger of text width and text height, and
     * centres the text horizontally on the baseline. Text 30 wide and 58 tall gives a 58 by 58
     * bitmap with the text starting at x = 14.
     */
    private fun textAsBitmap(text:String, textSize:Float, textColor:Int):Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.setTextSize(textSize)
        paint.setColor(textColor)
        paint.setTextAlign(Paint.Align.LEFT)
        val baseline = -paint.ascent() // ascent() is negative
        val width = (paint.measureText(text) + 0.0f).toInt()
        var height = (baseline + paint.descent() + 0.0f).toInt()
        if (width > height) {
            height = width
        }
        val image = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawText(text, height / 2 - width / 2f, baseline, paint)
        return image
    }


    /**
     * The get calls throw JSONException when "id", the texts, "media" or "images" is missing, and
     * any fields set before the failure keep their new values.
     */
    fun parseJsonEvent(jsonEvent: JSONObject) {
        this.id = jsonEvent.getInt("id")
        // -1 marks a missing user id.
        this.user = jsonEvent.optInt("user_id", -1)
        this.status = jsonEvent.optString("status")

        val eventTypeArray = jsonEvent.optJSONArray("types")
        eventTypes.clear()
        if (eventTypeArray != null) {
            for (j in 0 until eventTypeArray.length()) {
                val eventTypeObject = eventTypeArray.optJSONObject(j)
                if (eventTypeObject != null) {
                    val parsedEventType = FREventType.parse(eventTypeObject)
                    if (!globalEventTypes.contains(parsedEventType))
                        globalEventTypes.add(parsedEventType)
                    // The ids are cleared above, so parsing the same instance again, e.g. after an
                    // edit, keeps only the new ones.
                    eventTypes.add(parsedEventType.id)
                }
            }
        }
        this.title = jsonEvent.getString("title")
        this.title_slug = jsonEvent.getString("slug")
        this.description = jsonEvent.getString("description")
        this.org_email = jsonEvent.getString("org_email")
        this.org_phone = jsonEvent.getString("org_phone")
        this.org_name = jsonEvent.getString("org_name")
        this.org_contact = jsonEvent.getString("org_contact")


        val fromDate = jsonEvent.optJSONObject("from")
        val timeDetails = jsonEvent.optJSONArray("time_details")
        val locationDetails = jsonEvent.optJSONArray("location_details")


        // A "from" object, or the lack of a "time_details" array, selects the single-date shape.
        // In that shape, both "from" and "to" have to be present for setDateTime to succeed.
        if (fromDate != null || timeDetails == null) {
            // single from/to date with an address object
            val toDate = jsonEvent.optJSONObject("to")
            this.nextDate!!.setDateTime(fromDate, toDate)

            // Without an "address" object the location from any earlier parse is kept.
            val jsonAddress = jsonEvent.optJSONObject("address")
            if (jsonAddress != null) {
                location = FRLocationDetail()
                location!!.country = jsonAddress.optString("country")
                location!!.city = jsonAddress.optString("city")
                location!!.zip = jsonAddress.optString("zip")
                location!!.place_name = jsonAddress.optString("place_name")
                location!!.address = jsonAddress.optString("address")
                location!!.setLatitudeFromString(jsonAddress.optString("lat"))
                location!!.setLongitudeFromString(jsonAddress.optString("lng"))
            }
        }else {
            // Only this branch marks the details as downloaded. The dates of an earlier parse go.
            detailsDownloaded = true
            otherDates.clear()
            // The helper gets both arrays and this event; a negative result means no next date
            // index was found.
            val nextTimeDetailIndex = FRUtils.getNextTimeDetailObjectIndexAndUpdateEventDates(timeDetails, locationDetails, this)
            var nextDateLocationObject:JSONObject? = null
            if (nextTimeDetailIndex >=0){
                // The bounds check keeps a shorter location list from throwing; the matching entry
                // is then read from the same array again.
                if (locationDetails != null && locationDetails.length() > nextTimeDetailIndex){
                    nextDateLocationObject = jsonEvent.getJSONArray("location_details").getJSONObject(nextTimeDetailIndex)
                }
            }else{
                // With no index, the last location entry is used, so three entries give index 2.
                val earlierLocationDetails = jsonEvent.optJSONArray("location_details")
                if (earlierLocationDetails != null && earlierLocationDetails.length() > 0) {
                    nextDateLocationObject = earlierLocationDetails!!.getJSONObject(earlierLocationDetails!!.length() - 1)
                }
            }
            if (nextDateLocationObject != null) {
                this.location = FRLocationDetail.parseLocationDetail(nextDateLocationObject!!)
            }
        }
        // Only the first image is used, and its URL is kept only if FRUtils.checkString accepts
        // it; otherwise image_url keeps its earlier value.
        val jsonMedia = jsonEvent.getJSONObject("media")
        val jsonImages = jsonMedia.getJSONArray("images")
        if (jsonImages.length() > 0) {
            val jsonImage = jsonImages.getJSONObject(0)
            val imageUrl = jsonImage.getString("url")
            if (FRUtils.checkString(imageUrl)) {
                this.image_url = imageUrl
            }
        }
        // Replaced on every parse, so links from an earlier parse do not carry over.
        this.links = FRLink.getLinks(jsonMedia)
    }
}
