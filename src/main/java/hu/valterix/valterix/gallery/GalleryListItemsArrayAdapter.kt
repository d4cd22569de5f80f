/*
 * Binds FRGallery items to list rows: a thumbnail of the first photo via Glide, the title, a
 * photographer line, place and date, plus edit and delete buttons when a user is logged in. Rows
 * are recycled through convertView, so each bind resets the image and the visibilities it sets.
 * The user comes from the activity-scoped ValterixViewModel at bind time. The delete button sends
 * an authorized DELETE request through the activity after confirmation. The scrollToLoadMoreData
 * field carries paging state written by GalleryListFragment.
 */
package hu.valterix.valterix.gallery

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.data.ScrollToLoadMoreData
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.viewmodel.ValterixViewModel

/**
 * cntxt is the ValterixMain activity and serves as inflater context, fragment manager and
 * ViewModel owner. The constructor's parent is the fragment, but inside getView the name parent
 * means the ListView argument.
 */
class GalleryListItemsArrayAdapter(private val cntxt: ValterixMain, resource: Int, var parent: GalleryListFragment) :
    ArrayAdapter<FRGallery?>(cntxt, resource) {
    private var viewModel: ValterixViewModel? = null
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Asserts the item is non-null; a null entry in the adapter throws here.
        val gallery = getItem(position)!!
        if (convertView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(cntxt)
            convertView = inflater.inflate(R.layout.gallery_item_layout, parent, false)
        }
        val imageView = convertView!!.findViewById<ImageView>(R.id.gallery_item_image_view)
        // A recycled row must not keep the thumbnail of the gallery it showed before.
        Glide.with(imageView.rootView).clear(imageView)
        imageView.setImageDrawable(null)
        // Only galleries with at least one photo and a URL accepted by FRUtils.checkString get a
        // thumbnail; others stay blank.
        if (gallery.getPhotosCount() > 0) {
            val photo = gallery.firstPhoto
            val photoUrl = photo?.url
            if (FRUtils.checkString(photoUrl)) {
                try {
                    Glide.with(imageView.rootView).load(photoUrl).centerCrop().into(imageView)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }
        }
        val galleryTitle = convertView.findViewById<TextView>(R.id.gallery_item_title)
        galleryTitle.text = gallery.title
        val galleryPhotographer = convertView.findViewById<TextView>(R.id.gallery_item_photographer)
        val photographerName = gallery.photographersString
        // A blank photographer string hides the line; otherwise it reads as the label, a colon and
        // the names.
        if (!photographerName.isBlank()) {
            galleryPhotographer.visibility = View.VISIBLE
            galleryPhotographer.text = String.format(
                "%s: %s", ValterixMain.valterixMain!!.getString(R.string.photo_taken_by),
                photographerName
            )
        } else {
            galleryPhotographer.visibility = View.GONE
        }
        val galleryPlace = convertView.findViewById<TextView>(R.id.gallery_item_place)
        galleryPlace.text = gallery.place
        val galleryDate = convertView.findViewById<TextView>(R.id.gallery_item_date)
        galleryDate.text = gallery.text_taken_at
        // Fetched from the activity on every bind, so it is the same instance the fragment uses.
        viewModel = ViewModelProvider(cntxt).get(ValterixViewModel::class.java)

        var user: ValterixUser? = null
        if (viewModel != null) {
            // user stays null when there is no logged-in user value.
            if (viewModel!!.user != null) user = viewModel!!.user!!.value
        }
        var userId: Int? = 0
        val galleryUserButtons = convertView.findViewById<LinearLayout>(R.id.ll_galleryUserButtons)
        // Layouts without the button bar skip all user actions.
        if (galleryUserButtons != null) {
            if (user != null) {
                userId = user.userId
            }
            // Editing and deleting need a logged-in user.
            galleryUserButtons.visibility = if (user != null) View.VISIBLE else View.GONE
            val btnEdit = galleryUserButtons.findViewById<ImageButton>(R.id.btn_galleryEditGallery)
            if (btnEdit != null) {
                // The edit screen receives the gallery bound to this row and goes on the back
                // stack as modify_gallery.
                btnEdit.setOnClickListener { v: View? ->
                    cntxt.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.main_fragment_container,
                            GalleryAddGalleryFragment(gallery),
                            GalleryAddGalleryFragment.TAG
                        )
                        .addToBackStack("modify_gallery").commit()
                }
            }
            val btnDelete = galleryUserButtons.findViewById<ImageButton>(R.id.btn_galleryDeleteGallery)
            if (btnDelete != null) {
                // Nothing is sent until the dialog's confirm callback runs; the request targets
                // the album by this row's gallery id.
                btnDelete.setOnClickListener { v: View? ->
                    Dialogs.showConfirmDialog(cntxt, R.string.deleteGallery, R.string.areYouSureToDeleteGallery) { dialog: DialogInterface?, which: Int ->
                        val data = HTTPSRequestData()
                        data.headers = HashMap()
                        // Authorizes with the bound user's token; the buttons show only when a
                        // user was present at binding.
                        data.headers!!["Authorization"] = "Bearer " + user!!.accessToken
                        data.requestType = HTTPSRequestData.RequestType.RT_DELETE_GALLERY
                        data.method = HTTPMethod.DELETE
                        data.url = "https://backend.example/albums/" + gallery.id
                        ValterixMain.valterixMain!!.StartDownload(data)
                    }
                }
            }
        }
        return convertView
    }

    /**
     * Paging state set by GalleryListFragment.gotGalleries: the next page URL and the request
     * behind the last reply, or null when no further page is recorded.
     */
    var scrollToLoadMoreData: ScrollToLoadMoreData? = null
}
