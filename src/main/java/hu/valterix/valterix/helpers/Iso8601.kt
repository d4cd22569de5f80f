/*
 * Formats Calendar values as ISO 8601 text with a colon in the offset, and parses such text back
 * into a Calendar. The JSON helpers read objects with "date", "time" and "tz" string fields, where
 * the literal "null" marks a missing part; toCalendar(JSONObject) assembles those fields into one
 * string and passes it to toCalendar(String). The remaining helpers build zero-padded date and
 * time strings from Calendar fields. All formatting and parsing use SimpleDateFormat with the
 * default locale and the default time zone.
 */
package hu.valterix.valterix.helpers

import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Iso8601 {
    /**
     * The "Z" pattern gives an offset like "+0100", so the full string is 24 characters. Taking
     * the first 22 characters ends after "+01", and the ":" is inserted before the last two
     * digits, giving "+01:00". A null calendar gives an empty string.
     */
    fun fromCalendar(calendar: Calendar?): String {
        if (null != calendar) {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            val dateAsISOString = formatter.format(calendar.time)
            return dateAsISOString.substring(0, 22) + ":" + dateAsISOString.substring(22)
        }

        return ""
    }

    fun now() : String {
        return fromCalendar(Calendar.getInstance())
    }

    /**
     * Only the first 19 characters ("yyyy-MM-ddTHH:mm:ss") are parsed, so any offset after them is
     * not read, and the fields are taken in the formatter's default time zone. Input shorter than
     * 19 characters, or text that does not parse, gives null.
     */
    fun toCalendar(iso8601string: String): Calendar? {
        val calendar = Calendar.getInstance()
        val s = iso8601string
                .replace("Z", "+00:00")
        var dateAsISOString: String
        try {
            dateAsISOString = s.substring(0, 19)
        } catch (e: IndexOutOfBoundsException) {
            return null
        }

        val date: Date
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            date = formatter.parse(dateAsISOString)
        } catch (e: ParseException) {
            return null
        }

        calendar.time = date
        return calendar
    }

    fun copyStartDatetoToDateIfNeeded(
        fromDate: JSONObject?,
        toDate: JSONObject?
    ): JSONObject? {
        // A missing end date or the literal string "null" takes the start date (a missing end object
        // becomes a copy of the start). Otherwise toDate is returned unchanged.
        val sTo = toDate?.getString("date")?.trim()
        if ((sTo == null || sTo == "null") && fromDate != null) {
            if (toDate == null) {
                return JSONObject(fromDate.toString())
            }
            toDate.put("date", fromDate.getString("date"))
        }
        return toDate
    }

    /**
     * The date must be exactly 10 characters or the result is null. A "null" time becomes noon and
     * a "null" tz becomes "Z". For example, a date of yyyy-MM-dd, a time of "08:30:00" and a tz of
     * "null" build "yyyy-MM-ddT08:30:00Z".
     */
    fun toCalendar(dateTimeTimezone: JSONObject?): Calendar? {
        if (dateTimeTimezone != null) {
            val sDate = dateTimeTimezone.getString("date").trim()
            val sTime = dateTimeTimezone.getString("time").trim()
            val sTz = dateTimeTimezone.getString("tz").trim()
            if (sDate.length == 10) {
                val sDateTimeTz: String = (sDate
                        + (if (sTime != "null") "T$sTime" else "T12:00:00")
                        + if (sTz != "null") sTz else "Z")

                return toCalendar(sDateTimeTz)
            }

            return null
        } else {
            return null
        }
    }

    /**
     * The Calendar month is 0-based, and fromIntegers adds 1 to it. A null calendar gives the
     * literal "null", matching the JSON convention.
     */
    fun yearMonthDayFromCalendar(calendar: Calendar?): String {
        return if (null != calendar) {
            fromIntegers(calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH],
                "-")
        } else {
            "null"
        }
    }

    fun hourMinFromCalendar(calendar: Calendar?): String {
        return if (null != calendar) {
            fromIntegers(calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE])
        } else {
            "null"
        }
    }

    fun hourMinSecFromCalendar(calendar: Calendar?): String {
        return if (null != calendar) {
            fromIntegersWithZeroSeconds(calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE])
        } else {
            "null"
        }
    }

    /**
     * "+0100" splits into the inclusive ranges 0..2 ("+01") and 3..4 ("00"), giving "+01:00".
     */
    fun getTz(calendar: Calendar?): String {
        if (null != calendar) {
            val formatter = SimpleDateFormat("Z", Locale.getDefault())
            val tz = formatter.format(calendar.time)
            return tz.substring(0..2) + ":" + tz.substring(3..4)
        }

        return "null"
    }

    fun fromIntegers(year: Int, month: Int, day: Int): String {
        return fromIntegers(year, month, day, ".")
    }

    /**
     * month is a 0-based Calendar month and day is 1-based; both are padded to two digits, but
     * year is not padded. month 8 and day 5 give "y.09.05" with the "." separator.
     */
    fun fromIntegers(year: Int, month: Int, day: Int, separator: String): String {
        var output = ""
        output += year.toString() + separator
        output += if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()
        output += separator
        output += if (day < 10) "0$day" else "" + day
        return output
    }

    /**
     * Both parts are padded to two digits, so 9 and 5 give "09:05".
     */
    fun fromIntegers(hour: Int, min: Int): String {
        var output = ""
        output += if (hour < 10) "0$hour" else "" + hour
        output += ":"
        output += if (min < 10) "0$min" else "" + min

        return output
    }

    fun fromIntegersWithZeroSeconds(hour: Int, min: Int): String {
        return fromIntegers(hour, min) + ":00"
    }
}
