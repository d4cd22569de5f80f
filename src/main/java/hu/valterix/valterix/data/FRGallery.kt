/*
 * Holds one photo gallery as a Serializable object built from a JSON object by parseJsonGallery,
 * which reads the scalar fields first, then the photographer names and photo objects in array
 * order, then the links. The accessors then serve those fields. firstPhoto and getPhotosCount read
 * the photo list, and shareLinkPart and photographersString derive share and display strings from
 * stored values. The photos list and photographers Vector grow only through addPhoto and
 * addPhotographer, so their order follows the JSON arrays.
 */
package hu.valterix.valterix.data

import java.io.Serializable
import java.util.Vector

import org.json.JSONObject

class FRGallery : Serializable {

    @JvmField var id = 0
    /**
     * Stays null until parsing; parseJsonGallery sets it with optInt, so a gallery without a user
     * id ends up with 0, not null.
     */
    var user: Int? = null
    @JvmField var text_taken_at: String? = null
    var photos = ArrayList<FRPhoto>()
    var isFeatured: Boolean = false
    @JvmField var title: String? = null
    private var title_slug: String? = null
    @JvmField var description: String? = null
    @JvmField var place: String? = null
    /**
     * Declared val, so the Vector itself is never replaced and has no setter, unlike links; it
     * only grows through addPhotographer.
     */
    @JvmField val photographers = Vector<String>()
    @JvmField var editor_name: String? = null
    @JvmField var links = Vector<FRLink>()
    @JvmField var rights: String? = null
    @JvmField var rights_owner: String? = null
    @JvmField var rights_contact: String? = null

    fun getId(): Int {
        return id
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun getText_taken_at(): String? {
        return text_taken_at
    }

    fun setText_taken_at(text_taken_at: String?) {
        this.text_taken_at = text_taken_at
    }

    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun getTitle_slug(): String? {
        return title_slug
    }

    fun setTitle_slug(title_slug: String?) {
        this.title_slug = title_slug
    }

    fun getDescription(): String? {
        return description
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun getPlace(): String? {
        return place
    }

    fun setPlace(place: String?) {
        this.place = place
    }

    fun getPhotographers(): Vector<String> {
        return photographers
    }

    fun getEditor_name(): String? {
        return editor_name
    }

    fun setEditor_name(editor_name: String?) {
        this.editor_name = editor_name
    }

    fun getLinks(): Vector<FRLink> {
        return links
    }

    fun setLinks(links: Vector<FRLink>) {
        this.links = links
    }

    fun getRights(): String? {
        return rights
    }

    fun setRights(rights: String?) {
        this.rights = rights
    }

    fun getRights_owner(): String? {
        return rights_owner
    }

    fun setRights_owner(rights_owner: String?) {
        this.rights_owner = rights_owner
    }

    fun getRights_contact(): String? {
        return rights_contact
    }

    fun setRights_contact(rights_contact: String?) {
        this.rights_contact = rights_contact
    }

    fun getPhotosCount(): Int {
        return photos.size
    }

    /**
     * Null for an empty photo list, otherwise the entry at index 0, which after parsing is the
     * first element of the JSON photos array.
     */
    val firstPhoto: FRPhoto?
        get() = if (photos.size > 0) {
                photos[0]
            } else null


    fun addPhoto(photo: FRPhoto) {
        photos.add(photo)
    }

    val shareLinkPart: String
        get() {
            // With id 42 and slug "lake" the result is "/galeria/album/42/lake"; an empty slug
            // from parsing leaves the path ending in a slash.
            var link = "/" + "galeria" + "/" + "album" + "/" + getId()
            link += "/" + getTitle_slug()
            return link
        }

    val photographersString: String get() {
        // list text without the enclosing brackets of Vector.toString()
        return photographers.toString().run {
            // Two names print as "[A, B]", and dropping the first and last character gives "A, B";
            // an empty Vector prints "[]", which is shorter than 3 characters, so the result is
            // the empty string.
            if(length >= 3) substring(1, length - 1) else ""
        }
    }

    fun addPhotographer(p: String) {
        photographers.add(p)
    }

    companion object {

        /**
         * These are the JSON key names that parseJsonGallery reads; they are vars, so reassigning
         * one changes every later parse.
         */
        var JI_ID = "id"
        var JI_USER = "user_id"
        var JI_FEATURED = "featured"
        var JI_PLACE = "taken_where"
        var JI_TEXT_TAKEN_AT = "text_taken_at"
        var JI_TITLE = "title"
        var JI_TITLE_SLUG = "slug"
        var JI_DESCRIPTION = "description"
        var JI_PHOTOS = "photos"
        var JI_PHOTOGRAPHERS = "photographers"
        var JI_EDITOR = "editor_name"

        fun parseJsonGallery(jGallery: JSONObject): FRGallery {

            val gallery = FRGallery()
            // id is the only required key: getInt throws JSONException when it is missing or not
            // numeric, while the optString calls below fall back to an empty string.
            gallery.id = jGallery.getInt(JI_ID)
            gallery.user = jGallery.optInt(JI_USER)
            gallery.isFeatured = jGallery.optBoolean(JI_FEATURED, false)
            gallery.rights = jGallery.optString("rights")
            gallery.rights_owner = jGallery.optString("rights_owner")
            gallery.rights_contact = jGallery.optString("rights_contact")
            gallery.title = jGallery.optString(JI_TITLE)
            gallery.title_slug = jGallery.optString(JI_TITLE_SLUG)
            gallery.description = jGallery.optString(JI_DESCRIPTION)
            gallery.place = jGallery.optString(JI_PLACE)
            gallery.text_taken_at  = jGallery.optString(JI_TEXT_TAKEN_AT)
            gallery.editor_name = jGallery.optString(JI_EDITOR)

            // A missing photographers array leaves the Vector empty; otherwise each element is
            // read as a string and appended in index order.
            val phoArr = jGallery.optJSONArray(JI_PHOTOGRAPHERS)
            if (phoArr != null) {
                var i = 0
                val phoCount = phoArr.length()
                while (i < phoCount) {
                    val p = phoArr.getString(i)
                    gallery.addPhotographer(p)
                    i++
                }
            }

            val photosArr = jGallery.optJSONArray(JI_PHOTOS)
            if (photosArr != null) {
                var i = 0
                val photosCount = photosArr.length()
                while (i < photosCount) {
                    // getJSONObject throws JSONException if a photos element is not an object,
                    // which aborts the whole gallery parse.
                    val jph = photosArr.getJSONObject(i)
                    gallery.addPhoto(FRPhoto.parseJsonPhoto(jph))
                    i++
                }
            }
            // Replaces the default empty Vector with the result of FRLink.getLinks on the same
            // gallery object.
            gallery.links = FRLink.getLinks(jGallery)
            return gallery
        }
    }
}
