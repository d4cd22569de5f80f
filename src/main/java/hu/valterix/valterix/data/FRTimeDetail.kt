/*
 * Holds one date of an event as a start and an end Calendar, with flags telling whether an end
 * date, a start time and an end time are known. setDateTime fills the flags from the raw "from"
 * and "to" JSON first and then converts both objects to calendars. The getters turn the calendars
 * into text in the default locale, and the combined getters read the flags to choose which parts
 * to join. compareTo orders instances by start and then by end.
 */
package hu.valterix.valterix.data

import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.Iso8601
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class FRTimeDetail : Serializable, Comparable<FRTimeDetail>{

    var startDate:Calendar? = null
    var endDate:Calendar? = null

    /**
     * Set only from the "to" object: a value other than the text "null" turns it on, and org.json
     * gives "" for a missing key, so a missing "date" also counts as an end date. Nothing shown
     * sets the flags back to false.
     */
    var hasEndDate = false
    var hasEndTime = false
    var hasStartTime = false

    var locationDetail:FRLocationDetail? = null
    var alt_title:String? = null
    var note:String? = null


    /**
     * Null when startDate is null; otherwise the date without a weekday, in the default locale.
     */
    fun getStartDateString():String? {
        var dateString: String? = null
        if (this.startDate != null) {
            val sdf = SimpleDateFormat("yyyy. MMMM d.", Locale.getDefault())
            dateString = sdf.format(this.startDate!!.time)
        }
        return dateString
    }

    fun getStartDateStringWithDayName():String? {
        var dateString: String? = null
        if (this.startDate != null) {
            val sdf = SimpleDateFormat("yyyy. MMMM d. EEEE", Locale.getDefault())
            dateString = sdf.format(this.startDate!!.time)
        }
        return dateString
    }


    /**
     * Does not check hasStartTime, so callers that need a real time check the flag first, as
     * fullToFromTime does.
     */
    fun getStartTimeString():String? {
        var timeString: String? = null
        if (this.startDate != null) {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            timeString = sdf.format(this.startDate!!.time)
        }
        return timeString
    }

    fun getEndDateString():String? {
        var dateString: String? = null
        if (this.endDate != null) {
            val sdf = SimpleDateFormat("yyyy. MMMM d.", Locale.getDefault())
            dateString = sdf.format(this.endDate!!.time)
        }
        return dateString
    }

    fun getEndDateStringWithDayName():String? {
        var dateString: String? = null
        if (this.endDate != null) {
            val sdf = SimpleDateFormat("yyyy. MMMM d. EEEE", Locale.getDefault())
            dateString = sdf.format(this.endDate!!.time)
        }
        return dateString
    }

    fun getEndTimeString():String? {
        var timeString: String? = null
        if (this.endDate != null) {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            timeString = sdf.format(this.endDate!!.time)
        }
        return timeString
    }

    /**
     * Returns an empty string for a null calendar, so callers get text either way.
     */
    fun getDayName(c: Calendar?):String {
        var dayOfWeek: String = ""
        if (c != null) {
            dayOfWeek = c!!.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())

        }
        return dayOfWeek
    }

    fun getStartTimeHourMin():Pair<Int, Int>? {
        var pair: Pair<Int, Int>? = null
        if (this.hasStartTime) {
            // The 24-hour field, so 14:30 gives (14, 30). A true hasStartTime with a null startDate
            // throws.
            pair = Pair<Int, Int>(startDate!!.get(Calendar.HOUR_OF_DAY), startDate!!.get(Calendar.MINUTE))
        }
        return pair
    }

    fun getEndTimeHourMin():Pair<Int, Int>? {
        var pair: Pair<Int, Int>? = null
        if (this.hasEndTime) {
            // Same 24-hour field as the start pair; needs endDate set whenever hasEndTime is true.
            pair = Pair<Int, Int>(endDate!!.get(Calendar.HOUR_OF_DAY), endDate!!.get(Calendar.MINUTE))
        }
        return pair
    }

    /**
     * With no end date, or with an end that formats the same as the start (for example same day,
     * different hour), the start date is returned unchanged.
     */
    val fullToFromDate:String? get() {
        var dateString = getStartDateString()
        if (this.hasEndDate && this.endDate != null && getEndDateString() != dateString) {
            // Drops the trailing "." and appends the end from its first part that differs, so a
            // start of "yyyy. MMMM 3." with end day 5 becomes "yyyy. MMMM 3-5.", and an end in
            // another month or year adds its month, or its year and month.
            dateString = dateString!!.substring(0, dateString!!.length - 1)
            val sdf = SimpleDateFormat(if (startDate!!.get(Calendar.YEAR) != endDate!!.get(Calendar.YEAR)) "yyyy. MMMM d."
                else if (startDate!!.get(Calendar.MONTH) != endDate!!.get(Calendar.MONTH)) "MMMM d." else "d.", Locale.getDefault())
            // A formatting failure is only printed, and the start part built so far is returned.
            try {
                dateString += "-" + (sdf.format(this.endDate!!.time))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return dateString
    }

    /**
     * The end is added after " - " and a line break only when it differs from the start text, so a
     * one-day event shows a single line.
     */
    fun getFullToFromDateWithDayNames():String? {
        val startDateString = getStartDateStringWithDayName()
        val endDateString = getEndDateStringWithDayName()
        var dateDurationString = startDateString
        if (this.hasEndDate && endDateString != startDateString) {
            dateDurationString += " - \n" + endDateString
        }
        return dateDurationString
    }

    /**
     * Null without a start time; with both times set it gives, for example, "18:00 - 22:00".
     */
    val fullToFromTime:String? get() {
        var timeString: String? = null

        if (this.hasStartTime) {
            timeString = getStartTimeString()
            if (timeString != null && this.hasEndTime) {
                val endTimeString = getEndTimeString()
                if (endTimeString != null)
                    timeString += (" - " + endTimeString)
            }
        }
        return timeString
    }

    @JvmOverloads
    fun getFullDateTimeToFromString(withNewLine:Boolean = true):String? {
        var dateDurationString = getStartDateString()
        var sameLineSeparator = " - "
        if (dateDurationString != null) {
            if (this.hasStartTime) {
                if (this.hasEndDate && getEndDateString() != dateDurationString) {
                    dateDurationString += (" - " + getEndDateString())
                }
                dateDurationString += if (withNewLine){"\n"}else{""}
                dateDurationString += getStartTimeString()
                if (this.hasEndTime) {
                    dateDurationString += (" - " + getEndTimeString())
                }
            } else {
                if (this.hasEndDate) {
                    dateDurationString += if (withNewLine) {" -\n"}else{sameLineSeparator}
                    dateDurationString += getEndDateString()
                }
            }
        }

        return dateDurationString
    }

    /**
     * Needs a non-null fromDate; its "time" counts only if FRUtils.checkString accepts it.
     */
    private fun setDateTimeBooleans(fromDate:JSONObject?, toDate:JSONObject) {
        if (FRUtils.checkString(fromDate!!.optString("time"))) {
            hasStartTime = true
        }
        if ((toDate.optString("date") != "null")) {
            this.hasEndDate = true
        }
        if ((toDate.optString("time") != "null")) {
            this.hasEndTime = true
        }
    }

    /**
     * The flags are read from the raw JSON before either calendar is built, and toDate passes
     * through Iso8601.copyStartDatetoToDateIfNeeded together with fromDate before its conversion.
     */
    fun setDateTime(fromDate:JSONObject?, toDate:JSONObject) {
        setDateTimeBooleans(fromDate, toDate)
        startDate = Iso8601.toCalendar(fromDate)
        endDate = Iso8601.toCalendar(Iso8601.copyStartDatetoToDateIfNeeded(fromDate, toDate))
    }

    /**
     * Both start dates must be set. The end decides only on equal starts and only when both ends
     * exist; otherwise equal starts give 0.
     */
    override fun compareTo(other: FRTimeDetail):Int {
        var compareValue = startDate!!.compareTo(other.startDate!!)
        if (compareValue == 0) {
            if (this.endDate != null && other.endDate != null) {
                compareValue = this.endDate!!.compareTo(other.endDate!!)
            }
        }
        return compareValue
    }
}
