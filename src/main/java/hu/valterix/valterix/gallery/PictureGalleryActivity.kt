/*
 * Shows a photo list full screen in a StfalconImageViewer, taking the list and start index from
 * intent extras or saved state. showPic builds a fresh overlay and viewer at the current position,
 * and the image change listener keeps the position and overlay text in step with swipes. The
 * viewer is torn down in onPause and rebuilt in onResume. The fakeDismiss flag tells onDismiss
 * which dismisses came from the system and must not finish the activity.
 */
package hu.valterix.valterix.gallery

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.listeners.OnImageChangeListener

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRPhoto
import hu.valterix.valterix.helpers.FRUtils

/**
 * Shows the photos full screen with a title and description overlay. Closing the viewer finishes
 * the activity unless the dismiss came from a pause or a state save.
 */
class PictureGalleryActivity : AppCompatActivity(), OnDismissListener {
    /**
     * Set just before a dismiss that the user did not cause, and onDismiss clears it again, so
     * each setting excuses exactly one dismiss.
     */
    private var fakeDismiss: Boolean = false

    /**
     * The index into photos of the photo on screen, saved with the state so the viewer reopens at
     * the same photo.
     */
    var position: Int = 0
    var photos: ArrayList<FRPhoto>? = null
    var viewer: StfalconImageViewer<FRPhoto>? = null
    var overlayView: OverlayView? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before the content view is set, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_activity_picture_viewer)
        // Saved state wins over the intent because it holds the position the user last swiped to.
        // For example, launched at 2, swiped to 5, then rotated, the viewer reopens at 5. The !!
        // below needs one of the two bundles to exist.
        var bundle: Bundle? = savedInstanceState
        if (bundle == null) {
            bundle = getIntent().extras
        }
        position = bundle!!.getInt(KEY_POSITION)
        photos = bundle.getParcelableArrayList<FRPhoto>(KEY_GALLERY)
        // With no list, nothing is shown here, and onResume makes the same check.
        if (photos != null) {
            showPic()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(KEY_GALLERY, photos)
        outState.putInt(KEY_POSITION, position)
        // Makes the following viewer dismiss count as system-caused, if a viewer is still shown
        // (when the state is saved after onPause, that dismiss has already been counted there).
        if (viewer != null) {
            fakeDismiss = true
        }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()

        if (viewer != null) {
            // The viewer is closed by the system here and shown again in onResume.
            fakeDismiss = true
            // The flag set just above makes the resulting onDismiss skip finish().
            viewer!!.dismiss()
            viewer = null
        }
    }

    override fun onResume() {
        super.onResume()
        if (viewer == null && photos != null) {
            showPic()
        }
    }

    protected override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // This runs after onCreate, so photos is still null here only when onCreate found no list
        // in its bundle.
        if (photos == null) {
            photos = savedInstanceState.getParcelableArrayList(KEY_GALLERY)
            position = savedInstanceState.getInt(KEY_POSITION)
            fakeDismiss = true
        }
        // onCreate has already shown the viewer when its bundle held the list.
        if (viewer == null) {
            showPic()
        }
    }

    private fun showPic() {
        val galleryActivity: PictureGalleryActivity = this
        overlayView = OverlayView(this)
        // The overlay is filled with the start photo before the viewer opens, and an index outside
        // the list throws here.
        overlayView!!.update(photos!![position])

        // Full images use fitCenter so the whole photo stays visible, unlike the centerCrop
        // thumbnails, and Glide.with(activity) ties each load to this activity.
        viewer = StfalconImageViewer.Builder<FRPhoto>(this, photos) { view: ImageView?, image: FRPhoto -> Glide.with(galleryActivity).load(image.url).fitCenter().into(view!!) }
                .withStartPosition(position)
                .withDismissListener(this)
                .withOverlayView(overlayView)
                .withImageChangeListener(OnImageChangeListener { pos -> position = pos; overlayView!!.update(photos!!.get(pos)) })
                .show(false)
    }

    /**
     * For a pause, the flag is true, the dismiss only resets it, and the activity stays. For a
     * user close, the flag is false, so the activity finishes.
     */
    override fun onDismiss() {
        if (fakeDismiss) {
            fakeDismiss = false
        } else {
            finish()
        }
    }

    companion object {
        const val KEY_POSITION: String = "position"
        const val KEY_GALLERY: String = "gallery"
    }

    /**
     * The layout is inflated into this view itself, and the transparent background lets the photo
     * show through behind the text.
     */
    class OverlayView : LinearLayout {
        constructor(context: Context) : super(context) {
            inflate(context, R.layout.gallery_picture_overlay, this)
            setBackgroundColor(Color.TRANSPARENT)
        }

        fun update(p: FRPhoto) {
            // Invalid text becomes an empty string, so a photo without a title or description
            // clears the previous photo's text rather than keeping it.
            val title: String = if (FRUtils.checkString(p.title)) p.title!! else ""
            val description: String = if (FRUtils.checkString(p.description)) p.description!! else ""

            val titleTextView: TextView = findViewById(R.id.gallery_overlay_title)
            val descTextView: TextView = findViewById(R.id.gallery_overlay_description)

            titleTextView.setText(title)
            descTextView.setText(description)
        }
    }
}
