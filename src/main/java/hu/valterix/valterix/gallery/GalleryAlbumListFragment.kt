/*
 * Shows one gallery album: a two-column grid of its photos, then the title, date, place,
 * photographer, links, description, usage rights and a share button. The gallery reaches the
 * fragment either through the one-argument constructor, which also serialises it into the
 * arguments under TAG, or after recreation through the no-argument constructor and onCreate, which
 * reads it back from those arguments. onCreateView then builds the whole screen from that gallery
 * in a single pass, hiding each section whose data is missing. Strings, the adapter's context and
 * opening links depend on the ValterixMain instance captured when the fragment is constructed.
 */
package hu.valterix.valterix.gallery

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.main.ValterixMain

class GalleryAlbumListFragment : Fragment {
    /**
     * This starts as the gallery passed in or an empty one, and onCreate replaces it with the copy
     * kept in the arguments.
     */
    private var gallery: FRGallery

    /**
     * The framework recreates fragments through the no-argument constructor. This one starts with
     * an empty FRGallery and takes the gallery kept in its arguments in onCreate.
     */
    constructor() : super() {
        this.valterixMain = ValterixMain.valterixMain
        this.gallery = FRGallery()
    }

    constructor(gallery: FRGallery) : super() {
        this.valterixMain = ValterixMain.valterixMain
        this.gallery = gallery
        // Without this bundle, a fragment that the framework recreates would show only the empty
        // gallery from the no-argument constructor.
        arguments = Bundle().apply { putSerializable(TAG, gallery) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView, so the view is built from the restored gallery; if
        // there are no arguments, the current gallery stays.
        arguments?.getSerializable(TAG)?.let { gallery = it as FRGallery }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rv: View =
            inflater.inflate(R.layout.gallery_album_list_fragment, container, false)
        val recyclerView =
            rv.findViewById<RecyclerView>(R.id.gallery_album_list_recycler_view)

        // The span count of 2 matches the first argument of the spacing decoration below.
        val mLayoutManager =
            GridLayoutManager(valterixMain, 2)
        recyclerView.layoutManager = mLayoutManager

        val mRecyclerViewAdapter =
            GalleryPhotoListAdapter(valterixMain, gallery)
        // A fresh RecyclerView is inflated on each call, so adding the decoration here does not
        // stack copies.
        val itemDecoration = GridSpacingItemDecoration(2, 5, false)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = mRecyclerViewAdapter

        val title = rv.findViewById<TextView>(R.id.gallery_title)
        val date = rv.findViewById<TextView>(R.id.gallery_date)
        val place = rv.findViewById<TextView>(R.id.gallery_place)
        val photographer = rv.findViewById<TextView>(R.id.gallery_photographer)
        title.text = gallery.title
        date.text = gallery.text_taken_at
        if (FRUtils.checkString(gallery.place)) {
            place.text = gallery.place
        } else {
            place.visibility = View.GONE
        }
        if (FRUtils.checkString(gallery.photographersString)) {
            // The result reads as the localised label followed by the names, for example "label:
            // name1, name2", depending on how photographersString is built.
            val photographer_str = String.format(
                "%s: %s",
                valterixMain!!.getString(R.string.photo_taken_by),
                gallery.photographersString
            )
            photographer.text = photographer_str
        } else {
            photographer.visibility = View.GONE
        }
        if (gallery.links.size > 0) {
            val linksLayout = rv.findViewById<LinearLayout>(R.id.galleryLinksLayout)
            // Each link gets its own LinearLayout wrapper; from the second link on, a top margin
            // of 15 pixels separates them.
            for (i in 0..<gallery.links.size) {
                val tv = TextView(context)
                val layout = LinearLayout(context)
                val par = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                if (i > 0) {
                    par.setMargins(0, 15, 0, 0)
                }
                layout.setLayoutParams(par)
                tv.setLayoutParams(par)
                val link = gallery.links[i]
                // Wrapping the name in u tags makes it display underlined like a link.
                tv.setText(Html.fromHtml("<u>" + link.name + "</u>"))
                // The setTextAppearance(int) overload exists only from API 23, so older devices
                // keep the default text style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv.setTextAppearance(R.style.LinkTextStyle)
                }
                // The URL is copied for each iteration, so every click listener opens its own
                // link.
                val url = link.url
                tv.setOnClickListener(
                    View.OnClickListener { valterixMain!!.openInBrowser(url) })
                layout.addView(tv)
                linksLayout.addView(layout)
            }
        } else {
            val linksL = rv.findViewById<View>(R.id.galleryLinksFullLayout)
            linksL.visibility = View.GONE
        }
        val descr = rv.findViewById<TextView>(R.id.tv_more_info)
        val descrLabel = rv.findViewById<TextView>(R.id.moreInfoLabel)
        if (FRUtils.checkString(gallery.description)) {
            descr.text = gallery.description
            descr.visibility = View.VISIBLE
            descrLabel.visibility = View.VISIBLE
        } else {
            val descrL = rv.findViewById<View>(R.id.galleryMoreInfoFullLayout)
            descrL.visibility = View.GONE
        }
        val usageConditions = rv.findViewById<TextView>(R.id.tv_usage_conditions)
        // The abbreviation is turned into full wording by getRightsText; unrecognised values give
        // an empty string.
        if (FRUtils.checkString(gallery.rights)) {
            usageConditions.visibility = View.VISIBLE
            usageConditions.text = getRightsText(gallery.rights)
        } else {
            val usageConditionsL = rv.findViewById<View>(R.id.usage_conditions_label)
            usageConditionsL.visibility = View.GONE
        }
        val rightsOwner = rv.findViewById<TextView>(R.id.tv_rights_owner)
        val rightsOwnerLabel = rv.findViewById<TextView>(R.id.tv_rights_owner_label)
        // Set to 1 when either the owner or the contact text is shown; the check after both blocks
        // reads it to decide the shared label's visibility.
        var rightsIsThere = 0
        if (FRUtils.checkString(gallery.rights_owner)) {
            rightsOwner.visibility = View.VISIBLE
            rightsOwnerLabel.visibility = View.VISIBLE
            rightsOwner.text = gallery.rights_owner
            rightsIsThere = 1
        } else {
            rightsOwner.visibility = View.GONE
            rightsOwnerLabel.visibility = View.GONE
        }
        val rightsContact = rv.findViewById<TextView>(R.id.tv_rights_contact)
        if (FRUtils.checkString(gallery.rights_contact)) {
            rightsContact.visibility = View.VISIBLE
            rightsContact.text = gallery.rights_contact
            rightsIsThere = 1
        } else {
            rightsContact.visibility = View.GONE
        }
        if (rightsIsThere == 0) {
            rightsOwnerLabel.visibility = View.GONE
        }

        val btnShare = rv.findViewById<View>(R.id.btnShareGallery)
        // gallery.shareLinkPart is read when the button is clicked, not when the view is built.
        btnShare.setOnClickListener(View.OnClickListener { FRUtils.share(gallery.shareLinkPart) })

        return rv
    }

    /**
     * This recognises exactly three abbreviations; for example "CC_BY" returns the CC_BY_full
     * string, and any other value, including null, returns "".
     */
    private fun getRightsText(abbrev: String?): String {
        var res = ""
        if ((abbrev == "CC_BY-NC-ND")) {
            res = ValterixMain.valterixMain!!.getString(R.string.CC_BY_NC_ND_full)
        } else if ((abbrev == "CC_BY")) {
            res = ValterixMain.valterixMain!!.getString(R.string.CC_BY_full)
        } else if ((abbrev == "CC0")) {
            res = ValterixMain.valterixMain!!.getString(R.string.CC0_full)
        }
        return res
    }

    /**
     * Assigned in both constructors from the static ValterixMain.valterixMain, and used with !!
     * when building strings and opening links, so it must be non-null by then.
     */
    var valterixMain: ValterixMain? = null

    companion object {
        var self: GalleryListFragment? = null

        /**
         * Also used as the key for the serialised gallery in the fragment's arguments.
         */
        const val TAG: String = "GalleryAlbumListFragment"
    }
}
