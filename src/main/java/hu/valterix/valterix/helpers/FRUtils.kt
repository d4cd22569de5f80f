/*
 * Helpers that turn event JSON into FRTimeDetail entries on a FolknaptarEvent, build link rows and
 * label/value text rows as views in code, manage one-hot selection arrays, and resolve content
 * URIs to file paths. Nothing here holds state. Click and share actions go through the
 * ValterixMain.valterixMain singleton, so it must be set before they run. getPath picks a branch
 * from the URI authority or scheme, and most branches end in getDataColumn, which queries the
 * resolver for the "_data" column.
 */
package hu.valterix.valterix.helpers

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.Layout
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLink
import hu.valterix.valterix.data.FRLocationDetail
import hu.valterix.valterix.data.FRTimeDetail
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.main.ValterixMain
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FRUtils {

    /**
     * Treats null, an empty string and the literal text "null" all as missing.
     */
    fun checkString(str: String?): Boolean {
        return  str != null && str != "null" && str.isNotEmpty()
    }

    /**
     * Appends one FRTimeDetail per element of jtds to e.otherDates, in array order. It also picks
     * the first detail that starts after now and returns the related_location_detail of that
     * element, or else its array position. It returns -1 when jtds is null or no detail starts in
     * the future.
     */
    fun getNextTimeDetailObjectIndexAndUpdateEventDates(jtds: JSONArray?, jlocationDetails : JSONArray?, e: FolknaptarEvent): Int {
        var idx = -1
        if (jtds != null) {
            try {
                // The current time is read once, so every detail is compared against the same
                // instant.
                val c = Calendar.getInstance()
                for (k in 0 until jtds.length()) {
                    val jtd = jtds.optJSONObject(k)
                    val detail = FRTimeDetail()
                    val jfrom = jtd.optJSONObject("from")
                    val jto = jtd.optJSONObject("to")
                    detail.setDateTime(jfrom, jto)
                    e.otherDates.add(detail)
                    // The idx == -1 check means only the first future detail counts. Later future
                    // details are still added to otherDates.
                    if (idx == -1 && detail.startDate != null && detail.startDate!!.after(c)) {
                        // nextDate is only replaced when it has no start date yet, so a nextDate
                        // that already has a start date is kept.
                        if (e.nextDate!!.startDate == null) {
                            e.nextDate = detail
                        }
                        idx = jtd.optInt("related_location_detail", k) //if no related location detail connected -> index is the position in timedetails array, otherwise it is the index of the connected location detail array element
                    }
                    detail.alt_title = jtd.optString("alt_title")
                    detail.note = jtd.optString("note")

                    // A missing key gives 0 here, so a detail with no link takes
                    // jlocationDetails[0]. This differs from idx above, which falls back to k.
                    val rld = jtd.optInt("related_location_detail")
                    if (jlocationDetails != null) {
                        val jld: JSONObject = jlocationDetails.getJSONObject(rld)
                        detail.locationDetail = FRLocationDetail.parseLocationDetail(jld)
                    }
                }
                // If no future detail was found, the last parsed detail becomes nextDate. For
                // three past dates, that is otherDates[2].
                if (e.nextDate == null || e.nextDate!!.startDate == null) {
                    if (e.otherDates.size > 0) {
                        e.nextDate = e.otherDates[e.otherDates.size - 1]
                    }
                }
            } catch (e1: JSONException) {
                // A JSONException stops the loop. Details added before it stay in otherDates, and
                // idx keeps whatever it had reached.
                e1.printStackTrace()
            }
        }
        return idx
    }

    /**
     * GONE frees the view's layout space, which INVISIBLE would keep.
     */
    fun setVisibility(v : View, visible : Boolean) {
        if (visible) {
            v.setVisibility(View.VISIBLE)
        } else {
            v.setVisibility(View.GONE)
        }
    }

    /**
     * Builds a horizontal row with the underlined link text on the left, filling the free width,
     * and a card with a minus sign at the end. No click listener is attached to the card; it only
     * carries the link in its tag.
     */
    fun createLinkTextViewWithRemoveButton(context: Context, link: FRLink) : LinearLayout {
        val containerLayout = LinearLayout(context)

        val llParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The dimension is already in pixels.
        val margin = context.resources.getDimension(R.dimen.margin_quater).toInt()
        // The row gets left, top and right margins but no bottom margin.
        llParams.setMargins(margin, margin, margin, 0)
        llParams.gravity = Gravity.CENTER_VERTICAL
        containerLayout.layoutParams = llParams
        containerLayout.orientation = LinearLayout.HORIZONTAL

        val linkTextView = createLinkTextView(context, link, false)
        // A width of 0 with weight 1 makes the text take all the width the card leaves over.
        val ltvParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        ltvParams.weight = 1.0f
        linkTextView.layoutParams = ltvParams
        linkTextView.gravity = Gravity.CENTER_VERTICAL

        val cardView = CardView(context)

        val cvParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        cvParams.gravity = Gravity.END
        cardView.layoutParams = cvParams
        cardView.cardElevation = context.resources.getDimension(R.dimen.card_elevation_high)
        cardView.radius = context.resources.getDimension(R.dimen.card_corner_radius)
        // The FRLink is stored on the card, so whoever handles clicks on it can read back which
        // link the row shows.
        cardView.tag = link

        val cardLinearLayout = LinearLayout(context)
        val clParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        cardLinearLayout.gravity = Gravity.CENTER_VERTICAL
        cardLinearLayout.layoutParams = clParams
        cardLinearLayout.setBackgroundResource(R.color.colorApricotRust)

        cardView.addView(cardLinearLayout)

        val tv = TextView(context)
        val tvParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        tvParams.gravity = Gravity.CENTER_VERTICAL
        // The -10 top margin is in raw pixels and moves the minus sign up inside the card.
        tvParams.setMargins(margin, -10, margin, 0)
        tv.layoutParams = tvParams
        tv.text = context.resources.getText(R.string.minus_sign) // minus sign
        // setTextAppearance(int) exists only from API 23, so older devices keep the default text
        // style here and below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(R.style.TextColorSourceSansProSemiBold35Style)
        }
        tv.gravity = Gravity.CENTER_VERTICAL
        cardLinearLayout.addView(tv)

        containerLayout.addView(linkTextView)
        containerLayout.addView(cardView)
        return containerLayout
    }

    fun createLinkTextView(context: Context, link: FRLink) : TextView {
        return createLinkTextView(context, link, true)
    }

    /**
     * needsTopMargin adds 8dp above the view. The remove-button row passes false because its
     * container already has margins.
     */
    fun createLinkTextView(context: Context, link: FRLink, needsTopMargin : Boolean) : TextView {
        val linkTextView = TextView(context)
        val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (needsTopMargin) {
            newParams.setMargins(0, dpToPx(8, context.resources.displayMetrics), 0, 0)
        }
        linkTextView.layoutParams = newParams
        // The name is wrapped in <u> and parsed as HTML, so it is shown underlined.
        linkTextView.text = Html.fromHtml("<u>${link.name}</u>")
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linkTextView.setTextAppearance(R.style.LinkTextStyle)
        }

        // The URL is read once, so the click listener opens the link's URL as it was when the view
        // was built.
        val url = link.url
        linkTextView.setOnClickListener {
            ValterixMain.valterixMain!!.openInBrowser(url)
        }
        return linkTextView
    }

    /**
     * Converts density-independent pixels to pixels for the given metrics and truncates the
     * result. For example, 8 dp at density 2.0 gives 16 px.
     */
    fun dpToPx(dp: Int, displayMetrics: DisplayMetrics): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
    }

    /**
     * Adds a TextView only when checkString accepts value. A propertyNameId of -1 shows the bare
     * value; any other id shows "Name: value" from that string resource.
     */
    fun addTableRowIfValid(tl: LinearLayout, context: ValterixMain?, propertyNameId : Int, value: String?) {
        if (checkString(value)) {
            val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            val tr_head = TextView(context)
            tr_head.layoutParams = rowParams
            tr_head.setTextColor(context!!.resources.getColor(R.color.colorTextOnBackground))
            tr_head.typeface = ResourcesCompat.getFont(context, R.font.sourcesansproregular)
            tr_head.textSize = 16f
            //set padding
            val padding = dpToPx(20, ValterixMain.valterixMain!!.resources.displayMetrics)
            tr_head.setPadding(padding, padding, padding, padding)
            if (propertyNameId == -1) {
                tr_head.text = value
            } else {
                val propertyName = ValterixMain.valterixMain!!.resources.getString(propertyNameId)
                tr_head.text = String.format("%s: %s", propertyName, value)
            }
            // Multi-line text with full hyphenation (API 23+) lets long values wrap inside the
            // row.
            tr_head.setSingleLine(false)
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tr_head.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_FULL

            }
            tl.addView(tr_head)
        }
    }

    /**
     * Returns false for an empty array.
     */
    fun anySelected(boolArray: BooleanArray) : Boolean {
        for (selected in boolArray) {
            if (selected) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first true position, or -1 if none is true.
     */
    fun getSelectedIndex(selected: BooleanArray?) : Int {
        for (index in selected!!.indices) {
            if (selected[index]) {
                return index
            }
        }
        return -1
    }

    /**
     * Builds a one-hot array. For example, length 3 and selected 1 give [false, true, false]. A
     * negative selected gives all false.
     */
    fun setSelectedAt(length: Int, selected: Int) : BooleanArray {
        // Rejects a negative length, or a selected value that would fall outside the array.
        if (length < 0 || selected >= length) {
            throw IllegalArgumentException(String.format("Length must be positive and selected must be greater than length. Args: length: %d, selected: %d", length, selected))
        }
        val selectedArray = BooleanArray(length)
        if (selected >= 0) {
            for (index in 0 until length) {
                selectedArray[index] = index == selected
            }
        }
        return selectedArray
    }



    /**
     * Converts 0 to 99 to Roman numerals from the tens and ones digits.
     */
    object RomanNumeralGenerator {
        private const val MIN_VALUE = 1
        private const val MAX_VALUE = 99
        private val RN_X = arrayOf("", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC")
        private val RN_I = arrayOf("", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX")
        fun toRoman(decimal: Int): String {
            // For 47: 47 % 100 / 10 is 4, giving "XL", and 47 % 10 is 7, giving "VII", so the
            // result is "XLVII". Hundreds are dropped, so 123 gives "XXIII", and 0 gives "".
            return RN_X[decimal % 100 / 10] + RN_I[decimal % 10]
        }
    }

    /**
     * Opens the system chooser for a plain-text share of the base URL with urlPart appended.
     */
    fun share(urlPart: String?) {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://music-app.example" + urlPart)
            ValterixMain.valterixMain!!.startActivity(Intent.createChooser(sharingIntent, "Share via"))
        }

    /**
     * Only for a Budapest city and a four-digit zip starting with 1 does this return a Roman
     * district numeral followed by a space. Everything else gives "".
     */
    fun district(city: String?, zip: String?): String {
        if (city != null && zip != null && city.contains(
                "Budapest",
                ignoreCase = true
            ) && zip.length == 4 && zip.startsWith("1")
        ) {
            // Digits 2 and 3 of the zip are the district. For "1052", this takes "05", strips it
            // to "5" and returns "V "; for "1114", it takes "11" and returns "XI ".
            var s = zip.substring(1, 3)
            if (s.startsWith("0")) {
                s = s.substring(1)
            }
            val i = s.toIntOrNull()
            if (i != null)
                return FRUtils.RomanNumeralGenerator.toRoman(i) + " "
        }
        return ""
    }

    /**
     * Returns a file-system path for document, content and file URIs, or null when no branch can
     * resolve one.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                var docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:Music/a.mp3" splits into the volume type and the
                // relative path. Only the primary volume is resolved, to the external storage root
                // plus "/Music/a.mp3".
                val split = docId.split(":".toRegex()).toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a number and appended to the public downloads
                // content URI before the "_data" lookup.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    id.toLong()
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as "audio:42" picks the audio media table and queries the row whose
                // _id is 42.
                val split = docId.split(":".toRegex()).toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                // Other media types have no table here, so they give null like other unknown URIs.
                if (contentUri != null) {
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Other content URIs are queried directly with no filter.
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // File URIs already hold the path.
            return uri.path
        }
        return null
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    fun getDataColumn(
        context: Context, uri: Uri?, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(
            column
        )
        try {
            // Only the "_data" column is requested, and only the first row is read.
            cursor = context.contentResolver.query(
                uri!!, projection, selection, selectionArgs, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            // The finally block closes the cursor even when the method returns from inside the
            // try.
            cursor?.close()
        }
        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        // Each check compares the URI authority with a fixed provider authority string.
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
    }
