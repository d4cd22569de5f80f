/*
 * Shows a gallery's photos as a RecyclerView list of Glide-loaded thumbnails and opens
 * PictureGalleryActivity at the tapped photo. onCreateViewHolder gives each ViewHolder a reference
 * back to this adapter. Each holder listens for clicks on its own item view and passes its current
 * position to onItemClick. onItemClick sends the whole photo list and that position to the viewer
 * activity.
 */
package hu.valterix.valterix.gallery

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.data.FRPhoto
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

class GalleryPhotoListAdapter : RecyclerView.Adapter<GalleryPhotoListAdapter.ViewHolder> {
    /**
     * Item count, binding and getItem all index straight into this list, and getItem throws for an
     * id outside 0 until size.
     */
    private val photos: ArrayList<FRPhoto>
    private val inflater: LayoutInflater

    constructor(context: Context?, gallery: FRGallery) : super() {
        photos = gallery.photos
        inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view: View = inflater.inflate(R.layout.gallery_photo_item_layout, parent, false)
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo: FRPhoto = photos.get(position)
        // Photos whose URL fails FRUtils.checkString get no load; the recycled view is cleared
        // first, so it does not keep another photo's thumbnail.
        Glide.with(holder.imageView.getRootView()).clear(holder.imageView)
        holder.imageView.setImageDrawable(null)
        if (FRUtils.checkString(photo.url)) {
            try {
                Glide.with(holder.imageView.getRootView())
                        .load(photo.url)
                        .centerCrop()
                        .into(holder.imageView)
            } catch (oOM: OutOfMemoryError) {
                oOM.printStackTrace()
            }

        }
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    fun getItem(id: Int): FRPhoto {
        return photos[id]
    }

    fun onItemClick(view: View, position: Int) {
        // The main activity is the context here, so ValterixMain.valterixMain must be set before
        // any click, or the !! below throws.
        val intent: Intent = Intent(ValterixMain.valterixMain, PictureGalleryActivity::class.java)
        // These keys match KEY_GALLERY and KEY_POSITION, which PictureGalleryActivity reads in
        // onCreate, and the extra type requires FRPhoto to be Parcelable.
        intent.putParcelableArrayListExtra("gallery", photos)
        intent.putExtra("position", position)
        ValterixMain.valterixMain!!.startActivity(intent)
    }

    class ViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
        var imageView: ImageView

        val adapter: GalleryPhotoListAdapter

        constructor(itemView: View, adapter: GalleryPhotoListAdapter) : super(itemView) {
            this.adapter = adapter
            imageView = itemView.findViewById(R.id.gallery_photo_image_view)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read when the click happens rather than when the item is bound, so
            // it reflects any later moves in the list.
            adapter.onItemClick(v, getAdapterPosition())
        }
    }
}
