/*
 * Holds one photo's metadata, filled either from a JSON object by parseJsonPhoto or from a Parcel,
 * and can be passed as a Parcelable or Serializable. writeToParcel and the Parcel constructor must
 * handle the seven string fields in the same order, because a Parcel keeps no field names.
 */
package hu.valterix.valterix.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONObject

class FRPhoto : Parcelable, Serializable {

    /**
     * Every field is nullable; parseJsonPhoto sets the five top-level ones to a string, and a
     * missing key gives an empty string.
     */
    var title: String? = null
    var description: String? = null
    var url: String? = null
    var path: String? = null
    var date: String? = null
    var photographer: String? = null
    var taken_where: String? = null

    constructor() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, so adding or reordering a
     * field means changing both places together.
     */
    constructor(parcel: Parcel) {
        title = parcel.readString()
        description = parcel.readString()
        url = parcel.readString()
        path = parcel.readString()
        date = parcel.readString()
        photographer = parcel.readString()
        taken_where = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(url)
        parcel.writeString(path)
        parcel.writeString(date)
        parcel.writeString(photographer)
        parcel.writeString(taken_where)
    }

    /**
     * Zero tells Android that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val GALLERY_DATA = "title"

        const val JI_TITLE = "title"
        const val JI_DESCRIPTION = "description"
        const val JI_DATE_TAKEN_AT = "taken_at"
        const val JI_DATE_TAKEN_WHERE = "taken_where"
        const val JI_PHOTOGRAPHER = "photographer"

        const val JI_PHOTO_PROPS = "photo"
        const val JI_URL = "url"
        const val JI_PATH= "path"

        @JvmField
        val CREATOR: Parcelable.Creator<FRPhoto> = object : Parcelable.Creator<FRPhoto> {
            override fun createFromParcel(parcel: Parcel): FRPhoto {
                return FRPhoto(parcel)
            }

            override fun newArray(size: Int): Array<FRPhoto?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Builds a photo from a JSON object: title, description, taken_at (into date), taken_where
         * and photographer come from the top level. url and path come from the nested "photo"
         * object.
         */
        fun parseJsonPhoto(jPhoto: JSONObject): FRPhoto {
            val photoItem = FRPhoto()

            photoItem.title = jPhoto.optString(JI_TITLE)
            photoItem.description = jPhoto.optString(JI_DESCRIPTION)
            photoItem.date = jPhoto.optString(JI_DATE_TAKEN_AT)
            photoItem.taken_where = jPhoto.optString(JI_DATE_TAKEN_WHERE)
            photoItem.photographer = jPhoto.optString(JI_PHOTOGRAPHER)

            val jPhotoProperties = jPhoto.optJSONObject(JI_PHOTO_PROPS)
            // With no nested "photo" object, url and path stay null rather than becoming empty
            // strings.
            if (jPhotoProperties != null) {
                photoItem.url = jPhotoProperties.optString(JI_URL)
                if (photoItem.url!!.isEmpty())
                    photoItem.url = jPhotoProperties.optString(JI_URL)
                photoItem.path = jPhotoProperties.optString(JI_PATH)
            }

            return photoItem
        }
    }
}
