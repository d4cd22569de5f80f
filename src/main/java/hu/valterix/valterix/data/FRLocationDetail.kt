/*
 * Describes a place through postal fields and coordinates, built from JSON by parseLocationDetail.
 * The computed text properties build on each other: fullStreetAddressWithCityAndZip starts from
 * zipCity, and zipCity uses cityWithDistrict to add the value from FRUtils.district. The
 * coordinate setters parse text and keep the previous value on bad input, so reading lat and lng
 * never throws.
 */
package hu.valterix.valterix.data

import hu.valterix.valterix.helpers.FRUtils

import java.io.Serializable

import org.json.JSONObject

class FRLocationDetail : Serializable {

    var location: FRLocationDetail? = null
    var id: Int = 0
    var country: String? = null
    var city: String? = null
    var zip: String? = null
    var address: String? = null
    var place_name: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    val fullStreetAddressWithCityAndZip: String
        get() {

            // Example: zip "Z", city "C", district "D" and address "A" give "Z C D, A"; with no
            // zip or city the result is just the address, with no leading comma.
            var a = zipCity

            if (FRUtils.checkString(address)) {

                if (a.isNotEmpty())
                    a += ", "

                a += address
            }

            return a
        }

    val cityWithDistrict: String?
        get() {
            val district = FRUtils.district(city, zip)

            if (district.isNotEmpty()) {
                return city + " " + district
            }

            return city
        }

    val zipCity: String
        get() {
            var a = ""

            if (FRUtils.checkString(zip)) {
                a += zip
            }

            if (FRUtils.checkString(city)) {

                if (a.isNotEmpty()) {
                    a += " "
                }

                a += cityWithDistrict
            }

            return a
        }

    fun getLatitudeString(): String {
        return latitude.toString()
    }

    /**
     * Null, the text "null" and unparseable text all leave latitude unchanged, which is 0.0 on a
     * fresh object.
     */
    fun setLatitudeFromString(latitudeStr: String?) {
        try {
            if (latitudeStr != null && latitudeStr != "null") {
                latitude = java.lang.Double.valueOf(latitudeStr)
            }
        } catch (e: NumberFormatException) {
            // ignore
        }

    }

    fun getLongitudeString(): String {
        return longitude.toString()
    }

    /**
     * Same rules as setLatitudeFromString, applied to longitude.
     */
    fun setLongitudeFromString(longitudeStr: String?) {
        try {
            if (longitudeStr != null && longitudeStr != "null") {
                longitude = java.lang.Double.valueOf(longitudeStr)
            }
        } catch (e: NumberFormatException) {
            // ignore
        }

    }

    /**
     * Compares only place_name, city and country, case-sensitively; id, zip, address and
     * coordinates are ignored, and two null fields count as equal.
     */
    fun isSameLocation(current: FRLocationDetail?): Boolean {
        return if (current == null) {
            false
        } else {
            current.place_name.equals(place_name, ignoreCase = false) && current.city.equals(city, ignoreCase = false) && current.country.equals(country, ignoreCase = false)
        }
    }

    companion object {

        fun parseLocationDetail(ld: JSONObject): FRLocationDetail {
            val locationDetail = FRLocationDetail()

            // Every key is optional: a missing string becomes an empty string, a missing id
            // becomes 0, and the coordinates go through the lenient setters.
            locationDetail.id = ld.optInt("id")
            locationDetail.country = ld.optString("country")
            locationDetail.city = ld.optString("city")
            locationDetail.zip = ld.optString("zip")
            locationDetail.place_name = ld.optString("place_name")
            locationDetail.address = ld.optString("address")

            locationDetail.setLatitudeFromString(ld.optString("lat"))
            locationDetail.setLongitudeFromString(ld.optString("lng"))

            return locationDetail
        }
    }

}
