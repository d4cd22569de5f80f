/*
 * A vertical editor row that inflates a layout with an image and title and description fields.
 * setPhoto loads an image into it and remembers the URL, and getFRPhoto reads the fields back into
 * a new FRPhoto. The URL stays null until setPhoto accepts one.
 */
package hu.valterix.valterix.helpers.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRPhoto
import hu.valterix.valterix.helpers.FRUtils

class GalleryPhotoItemEditor @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0,
                                                       defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var mUrl: String? = null
    private val mInnerView : View

    init {
        orientation = VERTICAL
        // The row fills its parent's width and wraps its content's height.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        clipToPadding = false

        // The inner view is inflated into this layout; fields are read through mInnerView.
        mInnerView = inflate(context, R.layout.add_gallery_photo_item_editor_layout, this)
    }

    fun getFRPhoto(): FRPhoto {
        val photo = FRPhoto()

        val title = mInnerView.findViewById<EditText?>(R.id.et_ag_picture_title)?.text.toString()
        val description = mInnerView.findViewById<EditText?>(R.id.et_ag_picture_description)?.text.toString()

        // Blank fields are stored as null rather than as empty strings.
        photo.title = if (title.isEmpty()) null else title
        photo.description = if (description.isEmpty()) null else description
        photo.url = mUrl

        return photo
    }

    fun setPhoto(imageUrl: String) {
        val imv = mInnerView.findViewById<ImageView?>(R.id.gallery_photo_image_view)
        // The URL is stored only when the image view exists and FRUtils.checkString accepts it;
        // otherwise the call does nothing.
        if (imv != null && FRUtils.checkString(imageUrl)) {
            mUrl = imageUrl
            try {
                Glide.with(imv.rootView)
                    .load(imageUrl)
                    .centerCrop()
                    .into(imv)
            } catch (error: OutOfMemoryError) {
                // An out-of-memory error while loading is only printed, and mUrl keeps the new URL
                // even though the image may not be shown.
                error.printStackTrace()
            }
        }
    }
}
