/*
 * Runs a form for creating a new event, editing an existing one or creating a copy of one, and
 * sends it as JSON through the host activity's download queue. Chosen days are kept in
 * mSeparateDates. updateSpecialDateAndLocationDetails turns one day or an unbroken run of days
 * into mAggregatedTimeDetail and otherwise lists the days one by one. The time spinners feed both
 * through the shared hour and minute fields. On save, addEventButtonClick validates the form and
 * builds mJsonMessage; if an image was picked it is uploaded first, and then uploadJSONEvent posts
 * the event. onAttach must run before onCreateView, which reads the view model, and
 * ValterixMain.valterixMain must be set before construction; event type lists and the save result
 * come back through the public handleEventTypesDownloaded and eventAdded.
 */
package hu.valterix.valterix.folknaptar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.hbisoft.pickit.PickiT
import com.hbisoft.pickit.PickiTCallbacks
import com.oginotihiro.cropview.CropUtil
import com.oginotihiro.cropview.CropView

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FREventType
import hu.valterix.valterix.data.FRLink
import hu.valterix.valterix.data.FRLocationDetail
import hu.valterix.valterix.data.FRTimeDetail
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.IOnBackPressed
import hu.valterix.valterix.helpers.Iso8601
import hu.valterix.valterix.helpers.ui.DatePickerSpinner
import hu.valterix.valterix.helpers.ui.LockableScrollView
import hu.valterix.valterix.helpers.ui.MultiSpinner
import hu.valterix.valterix.helpers.ui.OpenableView
import hu.valterix.valterix.helpers.ui.TimePickerSpinner
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.FRFileUpload
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.network.HTTPSResponseData
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.io.File
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Acts as the MultiSpinner's listener for event type choices, as PickiT's callback for resolving
 * the chosen image's path, and as a back-press handler that asks before leaving. A new event uses
 * the no-argument constructor; editing or copying uses the secondary one.
 */
class FolknaptarAddEventFragment() : Fragment(), MultiSpinner.MultiSpinnerListener,
        PickiTCallbacks, IOnBackPressed {
    /**
     * Delegates to the primary constructor, which runs every property initializer first, so the
     * values set in this body replace the defaults of mOriginalEvent and mCopy. copy true means a
     * new event is made from event's data; false means event itself is edited.
     */
    constructor(event: FolknaptarEvent, copy: Boolean): this() {
        mOriginalEvent = event
        mCopy = copy
    }

    //Member variables
    private var valterixMain: ValterixMain? = null

    /**
     * Aggregate is used for one line display and only one date is uploaded with this.
     */
    private var mAggregatedTimeDetail: FRTimeDetail? = null

    /**
     * For individual detailing other days in case of multiple days or other location also.
     */
    private val mSeparateDates: MutableMap<Date, FRTimeDetail> = HashMap()
    /**
     * Hour and minute picked in the start time spinner, or read from an edited event's aggregate.
     * They stay null until chosen and are applied to days added later and whenever the aggregate
     * is rebuilt.
     */
    private var mStartTimeHour: Int? = null
    private var mStartTimeMinute: Int? = null
    /**
     * End time counterpart of the start fields, filled by the end time spinner or from an edited
     * or copied event's aggregate.
     */
    private var mEndTimeHour: Int? = null
    private var mEndTimeMinute: Int? = null
    /**
     * Sections cached for addEventButtonClick. With mBaseDataOv or mLocationOv null the save stops
     * at the title or country warning; a null mOrganizerOv just skips the organizer fields.
     */
    private var mBaseDataOv: OpenableView? = null
    private var mOrganizerOv: OpenableView? = null
    private var mLocationOv: OpenableView? = null
    /**
     * Links shown in the links section, filled from an edited event and by the add button, and
     * shrunk through a link's remove card. A non-empty list is sent under media.links.
     */
    private val mLinks: MutableList<FRLink> = ArrayList()
    /**
     * Request body assembled by addEventButtonClick and completed in the image upload callback
     * before uploadJSONEvent sends it. Being a field, it keeps the keys put by an earlier save
     * attempt.
     */
    private val mJsonMessage = JSONObject()
    /**
     * Holds links and uploaded image data; it is put into mJsonMessage as media only when an image
     * was uploaded or links exist.
     */
    private val mMedia = JSONObject()
    /**
     * Only meaningful with mOriginalEvent set: false edits that event through the PUT override and
     * its id, true creates a new event from its data.
     */
    private var mCopy = false

    //Uri of the chosen image
    private var mImageUri: Uri? = null

    //Full path of an image loaded into local storage
    private var mImageFullPath: String? = null
    /**
     * Crop view inside the image section; loadImage fills it from mImageUri, saveImage reads its
     * output, and the cancel handlers hide it.
     */
    private var mImageCropView: CropView? = null
    /**
     * Evaluated when the fragment is constructed, so ValterixMain.valterixMain must already be
     * set. The temp file lives in the cache dir and is deleted in onDestroy.
     */
    private val outputDir: File = ValterixMain.valterixMain!!.cacheDir
    private val mFileToUpload: File = File.createTempFile("addeventimage", ".jpg", outputDir)
    /**
     * Event being edited or copied; null for a brand new event. Most branches between add, edit
     * and copy test this together with mCopy.
     */
    private var mOriginalEvent: FolknaptarEvent? = null

    //View model and PickiT utility
    var viewModel: ValterixViewModel? = null
    /**
     * Created in onCreateView and again on each onResume with this fragment as callback; onDestroy
     * has it delete its temporary file.
     */
    var pickiT: PickiT? = null

    /**
     * One flag per index of FolknaptarEvent.globalEventTypes, set from an edited event's types or
     * replaced by onItemsSelected. While null, no type counts as selected.
     */
    private var eventTypeFilterSelections: BooleanArray? = null

    //Returns a string of selected items, null if none
    private val activeFilterText: String?
        get() {
            // Joins the names of selected types in list order. Example: types A, B, C with
            // selections true, false, true give "A, C". Null when nothing is selected, the type
            // list is empty or there are no selections.
            if (eventTypeFilterSelections != null) {
                if (FRUtils.anySelected(eventTypeFilterSelections!!) &&
                        FolknaptarEvent.globalEventTypes.isNotEmpty()) {
                    val sb = StringBuilder()
                    var firstElement = true
                    for (i in FolknaptarEvent.globalEventTypes.indices) {
                        try {
                            if (eventTypeFilterSelections!![i]) {
                                if (firstElement) {
                                    firstElement = false
                                } else sb.append(", ")
                                sb.append(FolknaptarEvent.globalEventTypes[i].name)
                            }
                        } catch (ex: ArrayIndexOutOfBoundsException) {
                            //Selections may be shorter than the list of event types
                        }
                    }
                    return sb.toString()
                }
            }
            return null
        }

    //The logged in user
    var loggedInUser: ValterixUser? = null

    /**
     * Inflates the form and wires its sections in order: time and date spinners, location, links,
     * image, then the values of an original event and the initial date summary. Nothing is wired
     * when the fragment has no context; the inflated view is returned either way.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Only an edit keeps the original's identity, so only that case gets the edit title; a new
        // event and a copy both count as adding.
        if (mOriginalEvent != null && !mCopy) {
            ValterixMain.valterixMain!!.setTitleText(R.string.editEvent)
        } else {
            ValterixMain.valterixMain!!.setTitleText(R.string.addEvent)
        }
        // viewModel is set in onAttach; the user read here later supplies the bearer token in
        // uploadJSONEvent.
        loggedInUser = viewModel!!.user.value
        val rootView = inflater.inflate(R.layout.folknaptar_add_event_fragment, container, false)
        val c = context
        if (c != null) {
            //Hide the waiting circle
            stopWaitingCircle()
            //Quick check layout elements
            val basicDataOv = rootView.findViewById<View>(R.id.ae_ov_basic_data) as OpenableView?
            if (basicDataOv != null) {
                mBaseDataOv = basicDataOv
                basicDataOv.open()
                val startTimeSpinner =
                        rootView.findViewById<View>(R.id.start_time_spinner) as TimePickerSpinner?
                if (startTimeSpinner != null) {
                    // The prompt is set only for a new event; for an edit or copy
                    // updateFieldsFromOriginal may set the spinner's time instead.
                    if (mOriginalEvent == null) {
                        val prompt = c.getString(R.string.startTime)
                        startTimeSpinner.setHint(prompt)
                    }
                    // Stores the choice for days picked later and writes it into the aggregate if
                    // one exists. With gapped days the aggregate is null, so only the stored hour
                    // and minute change; days already in mSeparateDates keep their times.
                    startTimeSpinner.setOnTimeSetListener { hour, minute ->
                        mStartTimeHour = hour
                        mStartTimeMinute = minute
                        if (mAggregatedTimeDetail != null) {
                            if (mAggregatedTimeDetail!!.startDate != null) {
                                // Indexed assignment on a Calendar calls set(field, value), so the
                                // aggregate's start Calendar is changed in place.
                                mAggregatedTimeDetail!!.startDate!![Calendar.HOUR_OF_DAY] = hour
                                mAggregatedTimeDetail!!.startDate!![Calendar.MINUTE] = minute
                            }
                            mAggregatedTimeDetail!!.hasStartTime = true
                        }
                    }
                }
                val endTimeSpinner =
                        rootView.findViewById<View>(R.id.end_time_spinner) as TimePickerSpinner?
                if (endTimeSpinner != null) {
                    if (mOriginalEvent == null) {
                        val prompt = c.getString(R.string.endTime)
                        endTimeSpinner.setHint(prompt)
                    }
                    // Mirrors the start listener for endDate and hasEndTime; when the aggregate
                    // has no endDate, only the flag is set.
                    endTimeSpinner.setOnTimeSetListener { hour, minute ->
                        mEndTimeHour = hour
                        mEndTimeMinute = minute
                        if (mAggregatedTimeDetail != null) {
                            if (mAggregatedTimeDetail!!.endDate != null) {
                                mAggregatedTimeDetail!!.endDate!![Calendar.HOUR_OF_DAY] = hour
                                mAggregatedTimeDetail!!.endDate!![Calendar.MINUTE] = minute
                            }
                            mAggregatedTimeDetail!!.hasEndTime = true
                        }
                    }
                }
                val datePickerSpinner =
                        rootView.findViewById<View>(R.id.date_picker_spinner) as DatePickerSpinner?
                if (datePickerSpinner != null) {
                    // A single-entry adapter serves as the prompt for a new event; edits and
                    // copies get their days through setDates in updateFieldsFromOriginal.
                    if (mOriginalEvent == null) {
                        val hint = c.getText(R.string.choose_date)
                        val hints :Array<out CharSequence> = arrayOf(hint)
                        val adapter = ArrayAdapter<CharSequence>(
                                c,
                                android.R.layout.simple_spinner_item,
                                hints)
                        datePickerSpinner.adapter = adapter
                    }
                    // When the picker closes, the selected days are re-evaluated to choose between
                    // one aggregate and the per-day list.
                    datePickerSpinner.setonDismissCallback {
                        updateSpecialDateAndLocationDetails(
                                c,
                                rootView)
                    }
                    // Each tick or untick updates mSeparateDates keyed by the day's Date; a new
                    // day takes the spinner times known at that moment. Removing a Date not in the
                    // map changes nothing.
                    datePickerSpinner.setDateSelectedCallback { date: Date, added: Boolean ->
                        if (added) {
                            mSeparateDates[date] = createFRTimeDetailFromDate(date)
                        } else {
                            mSeparateDates.remove(date)
                        }
                    }
                }
            }
            // The location section is opened and its country field pre-filled with a fixed
            // default; when an original event has a location, fillEditText later overwrites or
            // clears it.
            mLocationOv = rootView.findViewById<View>(R.id.ae_ov_location) as OpenableView?
            if (mLocationOv != null) {
                mLocationOv!!.open()
                val tvCountry =
                        mLocationOv!!.findViewById<View>(R.id.et_ae_loc_country) as EditText?
                if (tvCountry != null) {
                    tvCountry.setText("Magyarország")
                }
            }
            mOrganizerOv = rootView.findViewById<View>(R.id.ae_ov_organizer) as OpenableView?
            val fragmentView = rootView
            // Links already in mLinks are rendered as plain link views without remove cards, and
            // the list is hidden when empty.
            val linksOv = fragmentView.findViewById<View>(R.id.ae_ov_links) as OpenableView?
            if (linksOv != null) {
                val linksLayout =
                        linksOv.findViewById<View>(R.id.ae_links_layout) as LinearLayout?
                if (linksLayout != null) {
                    linksLayout.removeAllViews()
                    if (mLinks.isEmpty()) {
                        linksLayout.visibility = View.GONE
                    } else {
                        for (link in mLinks) {
                            val ctxt = requireContext()
                            val codedLink = FRUtils.createLinkTextView(ctxt, link)
                            linksLayout.addView(codedLink)
                        }
                        linksLayout.visibility = View.VISIBLE
                    }
                    val editName =
                            linksOv.findViewById<View>(R.id.et_ae_linkName) as EditText
                    val editUrl = linksOv.findViewById<View>(R.id.et_ae_linkUrl) as EditText
                    val linksError = linksOv.findViewById<TextView>(R.id.tv_ae_links_error)
                    // One watcher serves both fields, so typing in either hides an error that is
                    // shown.
                    val changeListener = OnTextChangeListener(
                            linksError)
                    editName.addTextChangedListener(changeListener)
                    editUrl.addTextChangedListener(changeListener)
                    val addLinkBtn =
                            linksOv.findViewById<View>(R.id.ae_btn_add_link) as CardView?
                    if (addLinkBtn != null) {
                        addLinkBtn.setOnClickListener(
                                View.OnClickListener {
                                    val name = editName.text.toString()
                                    var url = editUrl.text.toString()
                                    if (!url.contains("://")) {
                                        url = "http://$url"
                                    }
                                    // The name is checked before the URL; on either error the
                                    // message is shown and no link is added.
                                    if (name.isEmpty()) {
                                        linksError.setText(c.getText(R.string.linkNameMustNotBeEmpty))
                                        linksError.visibility = View.VISIBLE
                                        return@OnClickListener
                                    }
                                    if (!URLUtil.isValidUrl(url)) {
                                        linksError.setText(c.getText(R.string.linkFormatError))
                                        linksError.visibility = View.VISIBLE
                                        return@OnClickListener
                                    }
                                    // The link is added to mLinks and shown with its remove card
                                    // before the tag lookup below.
                                    val frlink = FRLink(name, url)
                                    mLinks.add(frlink)
                                    val ctxt = requireContext()
                                    val frLinkView =
                                            FRUtils.createLinkTextViewWithRemoveButton(
                                                    ctxt, frlink)
                                    linksLayout.addView(frLinkView)
                                    // The remove card is found by its tag, which is the link
                                    // object itself. The remove handler, clearing the inputs and
                                    // hiding the keyboard happen only when that card is found.
                                    val removeCard = frLinkView.findViewWithTag<CardView>(frlink)
                                    if (removeCard != null) {
                                        removeCard.setOnClickListener(
                                                View.OnClickListener {
                                                    // Removal goes by equality in mLinks and by view
                                                    // identity in the layout; an emptied list hides the
                                                    // layout.
                                                    mLinks.remove(frlink)
                                                    linksLayout.removeView(frLinkView)
                                                    if (mLinks.isEmpty()) {
                                                        linksLayout.visibility = View.GONE
                                                    }
                                                })
                                        linksLayout.visibility = View.VISIBLE
                                        editName.text.clear()
                                        editUrl.text.clear()
                                        hideKeyboard()
                                    }
                                })
                    }
                }
            }

            //Image part
            pickiT = PickiT(c, this)
            val imageOv = fragmentView.findViewById<View>(R.id.ae_ov_image) as OpenableView?
            if (imageOv != null) {
                mImageCropView = imageOv.findViewById(R.id.cropView)
                val saveBtn = fragmentView.findViewById<CardView>(R.id.ae_save_btn)
                val addImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_add_image)
                if (addImgBtn != null) {
                    addImgBtn.setOnClickListener(
                            View.OnClickListener {
                                // Any MIME type is offered in the chooser; the request code lets
                                // onActivityResult recognise the result.
                                val intent = Intent().setType("*/*").setAction(
                                        Intent.ACTION_GET_CONTENT)
                                startActivityForResult(
                                        Intent.createChooser(intent, getString(R.string.chooseImage)),
                                        Constants.REQUESTCODE_CHOOSE_IMAGE_ADD_EVENT)
                            })
                }
                val saveImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_save_image)
                if (saveImgBtn != null) {
                    saveImgBtn.setOnClickListener(
                            View.OnClickListener {
                                // saveImage writes the crop to mFileToUpload, and the main save
                                // button that loadImage hid is shown again.
                                if (mImageCropView != null) {
                                    saveImage(c)
                                    if (saveBtn != null) {
                                        saveBtn.visibility = View.VISIBLE
                                    }
                                }
                            })
                }
                // The save image button stays hidden until loadImage shows it for a freshly chosen
                // image.
                saveImgBtn.visibility = View.GONE
                val cancelImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_cancel_image)
                if (cancelImgBtn != null) {
                    // Cancel returns the section to choose mode: preview and crop view are hidden,
                    // scrolling is unlocked and mImageFullPath is cleared, which makes
                    // addEventButtonClick skip the image upload.
                    cancelImgBtn.setOnClickListener(
                            View.OnClickListener {
                                val iv = imageOv.findViewById<ImageView>(R.id.imageView)
                                iv.visibility = View.GONE
                                if (mImageCropView != null) {
                                    mImageCropView!!.visibility = View.GONE
                                }
                                saveImgBtn.visibility = View.GONE
                                val addText =
                                        addImgBtn.findViewById<TextView>(R.id.ae_btn_add_image_text)
                                addText.text =
                                        c.resources.getText(R.string.chooseImage)
                                addImgBtn.visibility = View.VISIBLE
                                mImageFullPath = null
                                mImageUri = null
                                val sv = fragmentView.findViewById<LockableScrollView>(
                                        R.id.ae_scrollview)
                                sv?.setScrollingEnabled(true)
                                cancelImgBtn.visibility = View.GONE
                                if (saveBtn != null) {
                                    saveBtn.visibility = View.VISIBLE
                                }
                            })
                }
            }

            // If we edit or copy an event
            if (mOriginalEvent != null) {
                // Fields of an edited or copied event are filled before the date summary below is
                // computed.
                updateFieldsFromOriginal(mOriginalEvent!!, c, fragmentView)
            }
            // Computes the aggregate or per-day list from the days selected so far; with none
            // selected the special section is hidden and the aggregate cleared.
            updateSpecialDateAndLocationDetails(c, fragmentView)
            val saveBtn = fragmentView.findViewById<CardView>(R.id.ae_save_btn)
            // The save button is looked up without a null check, so the layout must contain
            // ae_save_btn.
            saveBtn.setOnClickListener {
                addEventButtonClick() 
            }
        }
        return rootView
    }

    /**
     * Builds the detail for one selected day, taking the time of day from the spinners chosen so
     * far. A time flag is set only when both hour and minute are known; the end time goes on an
     * end Calendar of the same day.
     */
    private fun createFRTimeDetailFromDate(day: Date): FRTimeDetail {
        val frTimeDetail = FRTimeDetail()
        val date = Calendar.getInstance()
        date.time = day
        if (mStartTimeHour != null && mStartTimeMinute != null) {
            date[Calendar.HOUR_OF_DAY] = mStartTimeHour!!
            date[Calendar.MINUTE] = mStartTimeMinute!!
            frTimeDetail.hasStartTime = true
        }
        if (mEndTimeHour != null && mEndTimeMinute != null) {
            // The end Calendar is cloned after the start time is applied, so it shares the day but
            // not the object. Example: a day with 18:00 and 22:30 chosen gives a start at 18:00
            // and an end at 22:30 on that day. hasEndDate is left unset.
            frTimeDetail.endDate = date.clone() as Calendar
            frTimeDetail.endDate!![Calendar.HOUR_OF_DAY] = mEndTimeHour!!
            frTimeDetail.endDate!![Calendar.MINUTE] = mEndTimeMinute!!
            frTimeDetail.hasEndTime = true
        }
        frTimeDetail.startDate = date
        return frTimeDetail
    }

    /**
     * Copies an edited or copied event into the form: title, type selections, description, dates,
     * times, location, organizer, links and image. Returns at once without a view.
     */
    private fun updateFieldsFromOriginal(event: FolknaptarEvent, c: Context, fragmentView: View?) {
        if (fragmentView == null) {
            return
        }
        val basicDataOv = fragmentView.findViewById<View>(R.id.ae_ov_basic_data) as OpenableView?
        if (basicDataOv != null) {
            val title = basicDataOv.findViewById<TextView>(R.id.et_ae_title)
            title.text = event.title
            // The array is sized to the type list as it stands now; if the list is still empty it
            // gets size zero, and refreshEventTypeFilters shows no selection once types arrive
            // because the sizes differ.
            eventTypeFilterSelections = BooleanArray(FolknaptarEvent.globalEventTypes.size)
            var index = 0
            for (et in FolknaptarEvent.globalEventTypes) {
                if (event.eventTypes.contains(et.id)) {
                    eventTypeFilterSelections!![index] = true
                }
                index++
            }
            refreshEventTypeFilters(fragmentView)
            val desc = basicDataOv.findViewById<TextView>(R.id.et_ae_description)
            desc.text = event.description

            // For a copy only the last date is used
            if (mCopy) {
                // A copy is limited to the last entry of otherDates, expanded into its days;
                // last() throws on an empty list, so the event must have at least one date here.
                mAggregatedTimeDetail = event.otherDates.last()
                mSeparateDates.clear()
                if (mAggregatedTimeDetail != null) {
                    val dates = getSeparateDays(
                            mAggregatedTimeDetail!!.startDate,
                            mAggregatedTimeDetail!!.endDate)
                    for (separateDate in dates) {
                        mSeparateDates[separateDate] = createFRTimeDetailFromDate(separateDate)
                    }
                }
                val datePickerSpinner =
                        fragmentView.findViewById<View>(R.id.date_picker_spinner) as DatePickerSpinner?
                if (datePickerSpinner != null) {
                    datePickerSpinner.setDates(mSeparateDates.keys)
                    if (mAggregatedTimeDetail != null) {
                        val startDate = mAggregatedTimeDetail!!.startDate
                        if (startDate != null) {
                            // The picker opens at the copied start day.
                            datePickerSpinner.setDefaultDate(startDate)
                        }
                    }
                }
            } else {
                // An edit expands every non-null date range into single days. Those days are built
                // before the time fields are read further below, so they use the fields as they
                // stood on entry.
                for (extraDate in event.otherDates) {
                    if (extraDate == null) {
                        continue
                    }
                    val dates = getSeparateDays(extraDate.startDate, extraDate.endDate)
                    for (separateDate in dates) {
                        mSeparateDates[separateDate] = createFRTimeDetailFromDate(separateDate)
                    }
                }
                val datePickerSpinner =
                        fragmentView.findViewById<View>(R.id.date_picker_spinner) as DatePickerSpinner?
                if (datePickerSpinner != null) {
                    datePickerSpinner.setDates(mSeparateDates.keys)
                }

                // The aggregate is the next date
                mAggregatedTimeDetail = event.nextDate
            }
            if (mAggregatedTimeDetail != null) {
                // The original's location is attached to the aggregate; spinners and shared time
                // fields are filled only for the time flags that are set.
                mAggregatedTimeDetail!!.locationDetail = event.location
                val startTimeSpinner =
                        basicDataOv.findViewById<View>(R.id.start_time_spinner) as TimePickerSpinner?
                if (startTimeSpinner != null) {
                    if (mAggregatedTimeDetail!!.hasStartTime) {
                        val startDate = mAggregatedTimeDetail!!.startDate
                        if (startDate != null) {
                            startTimeSpinner.setTime(startDate[Calendar.HOUR_OF_DAY],
                                    startDate[Calendar.MINUTE])
                            mStartTimeHour = startDate[Calendar.HOUR_OF_DAY]
                            mStartTimeMinute = startDate[Calendar.MINUTE]
                        }
                    }
                }
                val endTimeSpinner =
                        basicDataOv.findViewById<View>(R.id.end_time_spinner) as TimePickerSpinner?
                if (endTimeSpinner != null) {
                    if (mAggregatedTimeDetail!!.hasEndTime) {
                        val endDate = mAggregatedTimeDetail!!.endDate
                        if (endDate != null) {
                            endTimeSpinner.setTime(endDate[Calendar.HOUR_OF_DAY],
                                    endDate[Calendar.MINUTE])
                            mEndTimeHour = endDate[Calendar.HOUR_OF_DAY]
                            mEndTimeMinute = endDate[Calendar.MINUTE]
                        }
                    }
                }
            }
            // Re-evaluating the days may replace the aggregate chosen above with the earliest
            // selected day's detail, which then takes the times just read.
            updateSpecialDateAndLocationDetails(c, fragmentView)
            val locationDetail = event.location
            if (locationDetail != null) {
                val locationOv =
                        fragmentView.findViewById<View>(R.id.ae_ov_location) as OpenableView?
                if (locationOv != null) {
                    // Each field is set or emptied through fillEditText, so a blank country also
                    // clears the default set in onCreateView.
                    fillEditText(locationOv, R.id.et_ae_loc_name, locationDetail.place_name)
                    fillEditText(locationOv, R.id.et_ae_loc_country, locationDetail.country)
                    fillEditText(locationOv, R.id.et_ae_loc_settlement, locationDetail.city)
                    fillEditText(locationOv, R.id.et_ae_loc_street_addr, locationDetail.address)
                    fillEditText(locationOv, R.id.et_ae_loc_zip, locationDetail.zip)
                }
            }
            val orgOv = fragmentView.findViewById<View>(R.id.ae_ov_organizer) as OpenableView?
            if (orgOv != null) {
                fillEditText(orgOv, R.id.et_ae_org_name, event.org_name)
                fillEditText(orgOv, R.id.et_ae_org_contact, event.org_contact)
                fillEditText(orgOv, R.id.et_ae_org_email, event.org_email)
                fillEditText(orgOv, R.id.et_ae_org_phone, event.org_phone)
            }
            val linksOv = fragmentView.findViewById<View>(R.id.ae_ov_links) as OpenableView?
            if (linksOv != null) {
                val linksLayout =
                        linksOv.findViewById<View>(R.id.ae_links_layout) as LinearLayout?
                if (linksLayout != null) {
                    // The event's links are appended to mLinks, and every entry is rendered with a
                    // remove button view.
                    val links = event.links
                    if (links != null) {
                        for (link in links) {
                            mLinks.add(link)
                        }
                    }
                    if (mLinks.isEmpty()) {
                        linksLayout.visibility = View.GONE
                    } else {
                        for (link in mLinks) {
                            val ctxt = requireContext()
                            val frLinkView =
                                    FRUtils.createLinkTextViewWithRemoveButton(ctxt, link)
                            linksLayout.addView(frLinkView)
                            val removeCard = frLinkView.findViewWithTag<CardView>(link)
                            if (removeCard != null) {
                                removeCard.setOnClickListener(
                                        View.OnClickListener {
                                            mLinks.remove(link)
                                            linksLayout.removeView(frLinkView)
                                            if (mLinks.isEmpty()) {
                                                linksLayout.visibility = View.GONE
                                            }
                                        })
                            }
                        }
                        linksLayout.visibility = View.VISIBLE
                    }
                }
            }
            // The existing image is shown from image_url. With mImageFullPath null, no upload
            // happens unless another image is picked, and this cancel handler replaces the one set
            // in onCreateView with the same behaviour.
            val imageOv = fragmentView.findViewById<View>(R.id.ae_ov_image) as OpenableView?
            if (imageOv != null) {
                mImageCropView = imageOv.findViewById(R.id.cropView)
                val imageView = imageOv.findViewById<ImageView>(R.id.imageView)
                if (imageView != null) {
                    imageView.visibility = View.VISIBLE
                    Glide.with(this)
                            .load(event.image_url)
                            .fitCenter()
                            .into(imageView)
                }
                val saveBtn = fragmentView.findViewById<CardView>(R.id.ae_save_btn)
                val addImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_add_image)
                val saveImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_save_image)
                saveBtn.visibility = View.VISIBLE
                addImgBtn.visibility = View.GONE
                saveImgBtn.visibility = View.GONE
                mImageFullPath = null
                mImageUri = null
                val cancelImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_cancel_image)
                if (cancelImgBtn != null) {
                    cancelImgBtn.visibility = View.VISIBLE
                    cancelImgBtn.setOnClickListener(
                            View.OnClickListener {
                                val iv = imageOv.findViewById<ImageView>(R.id.imageView)
                                iv.visibility = View.GONE
                                if (mImageCropView != null) {
                                    mImageCropView!!.visibility = View.GONE
                                }
                                saveImgBtn.visibility = View.GONE
                                val addText =
                                        addImgBtn.findViewById<TextView>(R.id.ae_btn_add_image_text)
                                addText.text = c.resources.getText(R.string.chooseImage)
                                addImgBtn.visibility = View.VISIBLE
                                mImageFullPath = null
                                mImageUri = null
                                val sv = fragmentView.findViewById<LockableScrollView>(
                                        R.id.ae_scrollview)
                                sv?.setScrollingEnabled(true)
                                cancelImgBtn.visibility = View.GONE
                                if (saveBtn != null) {
                                    saveBtn.visibility = View.VISIBLE
                                }
                            })
                }
                val sv = fragmentView.findViewById<LockableScrollView>(R.id.ae_scrollview)
                sv?.setScrollingEnabled(true)
            }
        }
    }

    /**
     * Sets the field to str when FRUtils.checkString accepts it and to an empty string otherwise;
     * a missing field is skipped.
     */
    private fun fillEditText(parent: OpenableView, etId: Int, str: String?) {
        if (FRUtils.checkString(str)) {
            val et = parent.findViewById<EditText>(etId)
            et?.setText(str)
        } else {
            val et = parent.findViewById<EditText>(etId)
            et?.setText("")
        }
    }

    // Lists every day from start to end; a copy of start is advanced, the event's own is kept
    private fun getSeparateDays(start: Calendar?, end: Calendar?): ArrayList<Date> {
        val result = ArrayList<Date>()
        if (start != null) {
            result.add(start.time)
            if (end != null) {
                val day = start.clone() as Calendar
                // Example: start 30 March and end 2 April give 30 March, 31 March, 1 April and 2
                // April. Every entry carries start's time of day, since only days are added; equal
                // start and end days give one entry.
                while (!isSameDate(day, end)) {
                    day.add(Calendar.DAY_OF_MONTH, 1)
                    result.add(day.time)
                }
            }
        }
        return result
    }

    /**
     * Only calendar day, month and year are compared, so times of day are ignored.
     */
    private fun isSameDate(cal1: Calendar, cal2: Calendar): Boolean {
        return (cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH] && cal1[Calendar.MONTH] == cal2[Calendar.MONTH] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
    }

    // True if the selected days follow each other without a gap
    private fun isOneLongEvent(): Boolean {
        // Sorting uses FRTimeDetail's own ordering; each neighbouring pair must be exactly one
        // calendar day apart. Example: 30 April then 1 May passes, since adding a day rolls the
        // month over; 1 May then 3 May fails. Zero or one day gives true.
        val details = mSeparateDates.values.sorted()
        var a = 0
        var b = 1
        while (b < details.size) {
            val frTimeDetailA = details[a]
            val calA = Calendar.getInstance()
            calA.time = frTimeDetailA.startDate!!.time
            calA.add(Calendar.DAY_OF_MONTH, 1)
            val addedDayA = calA[Calendar.DAY_OF_MONTH]
            val addedMonthA = calA[Calendar.MONTH]
            val addedYearA = calA[Calendar.YEAR]
            val frTimeDetailB = details[b]
            val dayB = frTimeDetailB.startDate!![Calendar.DAY_OF_MONTH]
            val monthB = frTimeDetailB.startDate!![Calendar.MONTH]
            val yearB = frTimeDetailB.startDate!![Calendar.YEAR]
            if (addedDayA != dayB || addedMonthA != monthB || addedYearA != yearB) {
                return false
            }
            a++
            b++
        }
        return true
    }

    /**
     * Decides how selected days are presented and later sent. Does nothing when the layout has no
     * special details section.
     */
    private fun updateSpecialDateAndLocationDetails(c: Context, v: View) {
        val specialOv = v.findViewById<View>(R.id.ae_ov_special_details) as OpenableView?
        if (specialOv != null) {
            // List mode needs at least two days with a gap: the aggregate is dropped and each day
            // gets its own row. Example: days 3 and 5 give two rows; days 3, 4 and 5 go to the
            // else branch.
            if (mSeparateDates.isNotEmpty() && mSeparateDates.size != 1 && !isOneLongEvent()) {
                mAggregatedTimeDetail = null
                val detailsList =
                        specialOv.findViewById<View>(R.id.ae_special_details_list_layout) as LinearLayout?
                if (detailsList != null) {
                    detailsList.removeAllViews()
                    val sortedDetails = mSeparateDates.values.sorted()
                    for (fdet in sortedDetails) {
                        // Rows come from FolknaptarSpecialDateDataListAdapter.getView in sorted
                        // order, and the list is rebuilt from scratch on every call.
                        val detailView = FolknaptarSpecialDateDataListAdapter.getView(c, fdet)
                        detailsList.addView(detailView)
                    }
                }
                specialOv.visibility = View.VISIBLE
            } else {
                specialOv.visibility = View.GONE
                if (mSeparateDates.isEmpty()) {
                    mAggregatedTimeDetail = null
                } else {
                    // One day or an unbroken run: the earliest day's own detail from
                    // mSeparateDates becomes the aggregate, so the changes below also modify that
                    // map entry.
                    val sortedDetails = mSeparateDates.values.sorted()
                    mAggregatedTimeDetail = sortedDetails.min()
                    if (mAggregatedTimeDetail != null) {
                        val latestDetail = sortedDetails.max()
                        if (latestDetail != null) {
                            // endDate is a copy of the latest day's Calendar, so the end time
                            // set below leaves the start of a one-day event alone. Example: days
                            // 3, 4, 5 give an aggregate from day 3 to day 5.
                            mAggregatedTimeDetail!!.endDate = latestDetail.startDate!!.clone() as Calendar
                            mAggregatedTimeDetail!!.hasEndDate = true
                        }
                        // Spinner times chosen so far are applied to the aggregate's start and
                        // end.
                        if (mStartTimeHour != null && mStartTimeMinute != null) {
                            mAggregatedTimeDetail!!.startDate!![Calendar.HOUR_OF_DAY] = mStartTimeHour!!
                            mAggregatedTimeDetail!!.startDate!![Calendar.MINUTE] =
                                    mStartTimeMinute!!
                            mAggregatedTimeDetail!!.hasStartTime = true
                        }
                        if (mEndTimeHour != null && mEndTimeMinute != null) {
                            mAggregatedTimeDetail!!.endDate!![Calendar.HOUR_OF_DAY] = mEndTimeHour!!
                            mAggregatedTimeDetail!!.endDate!![Calendar.MINUTE] = mEndTimeMinute!!
                            mAggregatedTimeDetail!!.hasEndTime = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the chosen image in the crop view and switches the image buttons to editing mode.
     */
    private fun loadImage(c: Context) {
        if (mImageCropView != null) {
            mImageCropView!!.visibility = View.VISIBLE
            // The crop frame is 16:9 and the output 800 by 450, which keeps the same ratio.
            mImageCropView!!.of(mImageUri)
                    .withAspect(16, 9)
                    .withOutputSize(800, 450)
                    .initialize(c)
        }

        val v = view
        if (v != null) {
            val imageOv = v.findViewById<View>(R.id.ae_ov_image) as OpenableView?
            if (imageOv != null) {
                val addImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_add_image)
                if (addImgBtn != null) {
                    val addText = addImgBtn.findViewById<TextView>(R.id.ae_btn_add_image_text)
                    addText.text = c.resources.getText(R.string.chooseAnotherImage)
                }
                val saveImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_save_image)
                saveImgBtn?.visibility = View.VISIBLE
                val cancelImgBtn = imageOv.findViewById<CardView>(R.id.ae_btn_cancel_image)
                cancelImgBtn?.visibility = View.VISIBLE
                val iv = imageOv.findViewById<ImageView>(R.id.imageView)
                iv?.visibility = View.GONE

                // Also scroll view needs control
                val sv = v.findViewById<LockableScrollView>(R.id.ae_scrollview)
                if (sv != null) {
                    focusOnView(sv, imageOv)
                    // Scrolling stays off while cropping; saveImage and both cancel handlers turn
                    // it back on.
                    sv.setScrollingEnabled(false)
                }
            }

            // And the save button also
            val saveBtn = v.findViewById<View>(R.id.ae_save_btn)
            // The main save button stays hidden until the crop is saved or cancelled.
            saveBtn?.visibility = View.GONE
        }
    }

    private fun focusOnView(sv: ScrollView, v: View) {
        // post runs the scroll after queued layout work, so v.bottom includes the newly shown crop
        // view.
        sv.post { sv.smoothScrollTo(0, v.bottom) }
    }

    /**
     * Writes the current crop to mFileToUpload, previews that file and unlocks scrolling. Whether
     * the file is uploaded on save is decided by mImageFullPath, not by this method.
     */
    private fun saveImage(c: Context) {
        val v = view
        if (v != null) {
            val imgOv = v.findViewById<View>(R.id.ae_ov_image) as OpenableView?
            if (imgOv != null) {
                val cropView = imgOv.findViewById<CropView>(R.id.cropView)
                if (cropView != null) {
                    val crop = cropView.output
                    val uri = Uri.fromFile(mFileToUpload)
                    // Each save overwrites the temp file created at construction; that file, not
                    // the picked path, is what FRFileUpload sends.
                    CropUtil.saveOutput(c, uri, crop, 90)
                    cropView.visibility = View.GONE
                }
                val iv = imgOv.findViewById<ImageView>(R.id.imageView)
                if (iv != null) {
                    iv.visibility = View.VISIBLE
                    Glide.with(this)
                            .load(Uri.fromFile(mFileToUpload))
                            .fitCenter()
                            .into(iv)
                }
                val saveImgBtn = imgOv.findViewById<CardView>(R.id.ae_btn_save_image)
                saveImgBtn?.visibility = View.GONE
                val cancelImgBtn = imgOv.findViewById<CardView>(R.id.ae_btn_cancel_image)
                cancelImgBtn?.visibility = View.VISIBLE
                val sv = v.findViewById<LockableScrollView>(R.id.ae_scrollview)
                sv?.setScrollingEnabled(true)
            }
        }
    }

    private fun hideKeyboard() {
        val activity = activity
        if (activity != null) {
            // The window token of the fragment's view identifies whose keyboard is hidden; without
            // a view nothing happens.
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val v = view
            if (v != null) {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must be a ValterixMain; otherwise this cast throws.
        valterixMain = context as ValterixMain
        // The view model is scoped to the host activity, so it is shared with anything else using
        // that activity as owner.
        viewModel = ViewModelProvider(context).get(
                ValterixViewModel::class.java)
        // self gives static code access to the most recently attached instance; this class never
        // clears it.
        self = this
    }

    override fun onResume() {
        super.onResume()
        // Types are downloaded when the shared list is empty; otherwise the spinner is rebuilt
        // from the list and current selections.
        if (FolknaptarEvent.globalEventTypes.isEmpty()) {
            downloadEventTypes()
        } else {
            refreshEventTypeFilters(view)
        }
        // PickiT is rebuilt with the host activity as context on every resume.
        pickiT = PickiT(ValterixMain.valterixMain, this)
    }

    private fun downloadEventTypes() {
        val request = HTTPSRequestData()
        // The request type tags the response for routing; handleEventTypesDownloaded parses the
        // body of such a response.
        request.requestType = HTTPSRequestData.RequestType.RT_GET_EVENT_TYPES_ADD_EVENT
        request.url = "https://api.events.example/v2/types?sort=type&filter[kind]=event"
        request.method = HTTPMethod.GET
        ValterixMain.valterixMain!!.StartDownload(request)
    }

    /**
     * Parses a response whose data array holds event types, then refreshes the spinner. A null
     * body does nothing; malformed JSON is printed and ignored, leaving entries already added in
     * place.
     */
    fun handleEventTypesDownloaded(response: HTTPSResponseData) {
        try {
            if (response.responseBody != null) {
                val json = JSONObject(response.responseBody!!)
                val etArray = json.optJSONArray("data")
                if (etArray != null) {
                    for (index in 0 until etArray.length()) {
                        val eto = etArray.optJSONObject(index)
                        if (eto != null) {
                            val eventType = FREventType.parse(eto)
                            // Removing before adding keeps one entry per equal type and moves it
                            // to the end, replacing the stored object with the freshly parsed one.
                            FolknaptarEvent.globalEventTypes.remove(eventType)
                            FolknaptarEvent.globalEventTypes.add(eventType)
                        }
                    }
                }
                refreshEventTypeFilters(view)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Validates title, country, city and date in that order, stopping at the first failure with a
     * warning; blank-only text counts as missing. Then builds mJsonMessage and starts the uploads.
     */
    private fun addEventButtonClick() {
        val c = context
        val title: Editable? = mBaseDataOv?.findViewById<EditText>(R.id.et_ae_title)?.text
        if (title == null || title.isBlank()) {
            Dialogs.showWarning(c, R.string.eventTitleMustBeSet)
            return
        }
        val country: Editable? = mLocationOv?.findViewById<EditText>(R.id.et_ae_loc_country)?.text
        if (country == null || country.isBlank()) {
            Dialogs.showWarning(c, R.string.eventCountryMustBeSet)
            return
        }
        val city: Editable? = mLocationOv?.findViewById<EditText>(R.id.et_ae_loc_settlement)?.text
        if (city == null || city.isBlank()) {
            Dialogs.showWarning(c, R.string.eventCityMustBeSet)
            return
        }
        // A date exists either as the aggregate or as separate days; the latter covers days with
        // gaps.
        if (mAggregatedTimeDetail == null && mSeparateDates.isEmpty()) {
            Dialogs.showWarning(c, R.string.dateMustBeSet)
            return
        }

        try {
            // Identify the edited event
            if (mOriginalEvent != null && !mCopy) {
                mJsonMessage.put("_method", "PUT")
                mJsonMessage.put("id", mOriginalEvent!!.id)
            }

            mJsonMessage.put("user", viewModel?.user?.value?.email)
            var isLinks = false

            // Get filter selections compared to original selection
            if (mOriginalEvent == null || mCopy || eventTypesChanged()) {
                val typesArray = JSONArray()
                if (eventTypeFilterSelections != null) {
                    for (i in eventTypeFilterSelections!!.indices) {
                        if (eventTypeFilterSelections!![i]) {
                            val typeObj = JSONObject()
                            // Selection index i maps to the type at the same index of
                            // globalEventTypes, so the array must not be longer than that list.
                            val et = FolknaptarEvent.globalEventTypes[i]
                            typeObj.put("id", et.id)
                            typesArray.put(typeObj)
                        }
                    }
                }
                mJsonMessage.put("types", typesArray)
            }
            // Title, description and organizer fields share one rule: sent in full for a new event
            // or copy, and on edit only when they differ from the original's value.
            if (mOriginalEvent == null || mCopy) {
                mJsonMessage.put("title", title.toString())
            } else if (!(mOriginalEvent!!.title == title.toString())) {
                mJsonMessage.put("title", title.toString())
            }
            if (mOriginalEvent == null || mCopy) {
                // putStringInMessage sends an empty string for an empty field, matching what
                // getEtText returns for the comparison.
                this.putStringInMessage(this.mBaseDataOv!!, R.id.et_ae_description,
                        "description", mJsonMessage)
            } else if (!(mOriginalEvent!!.description ==
                            this.getEtText(this.mBaseDataOv!!, R.id.et_ae_description))) {
                this.putStringInMessage(this.mBaseDataOv!!, R.id.et_ae_description,
                        "description", mJsonMessage)
            }

            // Organizer is optional
            if (this.mOrganizerOv != null) {
                if (mOriginalEvent == null || mCopy) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_name, "org_name",
                            mJsonMessage)
                } else if (!(mOriginalEvent!!.org_name ==
                                this.getEtText(this.mOrganizerOv!!, R.id.et_ae_org_name))) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_name, "org_name", mJsonMessage)
                }
                if (mOriginalEvent == null || mCopy) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_contact, "org_contact",
                            mJsonMessage)
                } else if (!(mOriginalEvent!!.org_contact ==
                                this.getEtText(this.mOrganizerOv!!, R.id.et_ae_org_contact))) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_contact, "org_contact",
                            mJsonMessage)
                }
                if (mOriginalEvent == null || mCopy) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_phone, "org_phone", mJsonMessage)
                } else if (!(mOriginalEvent!!.org_phone ==
                                this.getEtText(this.mOrganizerOv!!, R.id.et_ae_org_phone))) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_phone, "org_phone", mJsonMessage)
                }
                if (mOriginalEvent == null || mCopy) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_email, "org_email", mJsonMessage)
                } else if (!(mOriginalEvent!!.org_email ==
                                this.getEtText(this.mOrganizerOv!!, R.id.et_ae_org_email))) {
                    this.putStringInMessage(this.mOrganizerOv!!, R.id.et_ae_org_email, "org_email", mJsonMessage)
                }
            }
            // The form's location; id 0 makes putTimeDetailInMessage leave the id out.
            val locationDetailsJsonArray = JSONArray()
            val frLocDet = FRLocationDetail()
            frLocDet.id = 0
            if (mLocationOv != null) {
                frLocDet.place_name =
                        mLocationOv!!.findViewById<EditText>(R.id.et_ae_loc_name).text.toString()
                frLocDet.country =
                        mLocationOv!!.findViewById<EditText>(R.id.et_ae_loc_country).text.toString()
                frLocDet.city =
                        mLocationOv!!.findViewById<EditText>(R.id.et_ae_loc_settlement).text.toString()
                frLocDet.address =
                        mLocationOv!!.findViewById<EditText>(R.id.et_ae_loc_street_addr).text.toString()
                frLocDet.zip = mLocationOv!!.findViewById<EditText>(R.id.et_ae_loc_zip).text.toString()
            }
            val timeDetailsJsonArray = JSONArray()

            // The aggregated date is sent, with the location entered above. Days with gaps have
            // no aggregate: each is sent, with its own location or the one entered above.
            if (mAggregatedTimeDetail != null) {
                mAggregatedTimeDetail!!.locationDetail = frLocDet
                putTimeDetailInMessage(mAggregatedTimeDetail, timeDetailsJsonArray,
                        locationDetailsJsonArray)
            } else {
                // Days are sent in sorted order, and days without a location share the form's
                // location object, which is still written once per day. Example: two gapped days
                // give locations [L, L] with related indices 0 and 1.
                for (fdet in mSeparateDates.values.sorted()) {
                    if (fdet.locationDetail == null) fdet.locationDetail = frLocDet
                    putTimeDetailInMessage(fdet, timeDetailsJsonArray, locationDetailsJsonArray)
                }
            }

            mJsonMessage.put("time_details", timeDetailsJsonArray)
            mJsonMessage.put("location_details", locationDetailsJsonArray)

            //Links
            if (mLinks.size > 0) {
                isLinks = true
                val lJsonArray = JSONArray()
                for (link in mLinks) {
                    val lJo = JSONObject()
                    lJo.put("name", link.name)
                    lJo.put("url", link.url)
                    lJsonArray.put(lJo)
                }
                mMedia.put("links", lJsonArray)
            }
            // The waiting panel also disables the save button until stopWaitingCircle runs.
            startWaitingCircle()

            // Upload the cropped image first, then the event with the image data
            if (mImageFullPath != null) {
                FRFileUpload.uploadFile(mFileToUpload, viewModel!!.user.value!!.accessToken!!
                ) { response, throwable ->
                    if (response != null) {
                        if (response.isSuccessful) {
                            // A successful upload is read as JSON with data.path and data.url;
                            // these become media.images, media is attached with any links, and
                            // only then is the event posted.
                            val body = response.body()
                            val responseBodyStr = body?.string()
                            val responseTkn = JSONTokener(responseBodyStr)
                            val responseJson = responseTkn.nextValue() as JSONObject
                            val dataJson = responseJson.optJSONObject("data")
                            val fileLocation = dataJson?.optString("path")
                            val fileUrl = dataJson?.optString("url")
                            val iJsonArray = JSONArray()
                            val imageJo = JSONObject()
                            imageJo.put("path", fileLocation)
                            imageJo.put("url", fileUrl)
                            iJsonArray.put(imageJo)
                            mMedia.put("images", iJsonArray)
                            mJsonMessage.put("media", mMedia)
                            uploadJSONEvent()
                        } else
                        {
                            // stopWaitingCircle posts its view changes, so it can run from this
                            // callback; after a failed upload the event is not posted.
                            stopWaitingCircle()
                            Dialogs.showWarning(context, R.string.unableToUploadFile)
                            Log.d("FRFileUpload", response.message())
                        }
                    }
                    // A failure throwable shows its message followed by its stack trace as the
                    // warning text.
                    if (throwable != null) {
                        stopWaitingCircle()
                        Dialogs.showWarning(context, throwable.message + throwable.stackTrace.joinToString("\n"))
                    }
                }
            } else {
                // Without an image, media is attached only when links exist.
                if (isLinks) mJsonMessage.put("media", mMedia)
                uploadJSONEvent()
            }
        } catch (e: JSONException) {
            // A JSON error during assembly stops the save, re-enables the button and shows the
            // exception message.
            e.printStackTrace()
            stopWaitingCircle()
            Dialogs.showWarning(c, e.message)
        }
    }

    /**
     * True only when some position differs between the selections and the original's type ids. It
     * is always false without an original event, without selections or with selections of another
     * size than the type list.
     */
    private fun eventTypesChanged(): Boolean {
        //Do we have original event
        if (mOriginalEvent != null) {
            // Selections sized for another type list are not shown by refreshEventTypeFilters, so
            // they count as unchanged.
            if (eventTypeFilterSelections != null &&
                    eventTypeFilterSelections!!.size == FolknaptarEvent.globalEventTypes.size) {
                var index = 0
                for (et in FolknaptarEvent.globalEventTypes) {
                    // Example: types with ids 1 and 2 and original ids {2}: selections false, true
                    // give false; true, true return true at index 0.
                    if (eventTypeFilterSelections!![index] !=
                            mOriginalEvent!!.eventTypes.contains(et.id)) {
                        return true
                    }
                    index++
                }
            }
        }
        return false
    }

    /**
     * Posts mJsonMessage with the logged-in user's bearer token, appending the event id for an
     * edit. eventAdded is the public method that shows such a result and closes the form.
     */
    private fun uploadJSONEvent() {
        val request = HTTPSRequestData()
        request.requestType = HTTPSRequestData.RequestType.RT_ADD_EVENT
        request.headers = HashMap()
        // loggedInUser must be non-null, as read in onCreateView from the view model.
        request.headers!!["Authorization"] = "Bearer " + loggedInUser!!.accessToken
        request.headers!!["Accept"] = "application/json"
        request.url = "https://api.events.example/v2/events"
        if (mOriginalEvent != null && !mCopy) {
            request.url += "/" + mOriginalEvent!!.id
        }
        request.method = HTTPMethod.POST
        request.body = mJsonMessage
        ValterixMain.valterixMain!!.StartDownload(request)
    }

    /**
     * @param timeDetail Contains start and end dates, may be without place,
     * @param jTd        time details JSON array for adding the place and dates
     * @param locations  will check if 'timeDetail' already have a place and if so, adds it to this.
     */
    @Throws(JSONException::class)
    private fun putTimeDetailInMessage(
            timeDetail: FRTimeDetail?, jTd: JSONArray,
            locations: JSONArray
    ) {
        if (timeDetail != null) {
            val timeDetailJsonObject = JSONObject()
            // Add starting dates
            val fromJo = JSONObject()
            fromJo.put("date", Iso8601.yearMonthDayFromCalendar(timeDetail.startDate))
            // Without a start time the time is the literal text "null", not a JSON null.
            fromJo.put("time", if (timeDetail.hasStartTime) Iso8601.hourMinSecFromCalendar(
                    timeDetail.startDate ) else "null")
            fromJo.put("tz", Iso8601.getTz(timeDetail.startDate))
            timeDetailJsonObject.put("from", fromJo)

            // Add ending dates, if present
            if (timeDetail.endDate != null) {
                val toJo = JSONObject()
                if (timeDetail.hasEndDate) {
                    toJo.put("date", Iso8601.yearMonthDayFromCalendar(timeDetail.endDate))
                }
                if (timeDetail.hasEndTime) {
                    toJo.put("time", Iso8601.hourMinSecFromCalendar(timeDetail.endDate))
                    toJo.put("tz", Iso8601.getTz(timeDetail.endDate))
                }
                timeDetailJsonObject.put("to", toJo)
            }

            // Adds the location detail to the location details, if present
            val locationDetail = timeDetail.locationDetail
            if (locationDetail != null) {
                val locationDetailJsonObject = JSONObject()
                // Id 0 is left out; any other id is sent with the location.
                if (locationDetail.id != 0) {
                    locationDetailJsonObject.put("id", locationDetail.id)
                }
                // All five address fields are passed as mandatory, so blank ones are sent as the
                // text "null".
                putStringInJObject(locationDetailJsonObject, "place_name",
                        locationDetail.place_name, true)
                putStringInJObject(locationDetailJsonObject, "country",
                        locationDetail.country, true)
                putStringInJObject(locationDetailJsonObject, "city",
                        locationDetail.city, true)
                putStringInJObject(locationDetailJsonObject, "address",
                        locationDetail.address, true)
                putStringInJObject(locationDetailJsonObject, "zip",
                        locationDetail.zip, true)
                locations.put(locationDetailJsonObject)
            }

            // Points at the last entry of locations, which is this detail's own when it has one.
            // Without one it points at the previous detail's entry, or is -1 when locations is
            // still empty.
            timeDetailJsonObject.put("related_location_detail", locations.length() - 1)
            jTd.put(timeDetailJsonObject)
        }
    }

    /**
     * Mandatory keys are always written, blank or null becoming the text "null"; optional blank or
     * null keys are omitted. Example: zip "  " gives "null" when mandatory and no key otherwise.
     */
    @Throws(JSONException::class)
    private fun putStringInJObject(j: JSONObject, key: String, s: String?, isMandatory: Boolean) {
        var stringContent = s
        if (isMandatory) {
            if (stringContent == null || stringContent.isBlank()) stringContent = "null"
        } else {
            if (stringContent == null || stringContent.isBlank()) stringContent = null
        }
        if (stringContent != null) {
            j.put(key, stringContent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are handled only after onAttach has set valterixMain.
        if (valterixMain != null) {
            // The request code is the one passed to startActivityForResult for the image chooser.
            if (requestCode == Constants.REQUESTCODE_CHOOSE_IMAGE_ADD_EVENT && resultCode == Activity.RESULT_OK) {
                // The Uri is null when the result carries no data.
                mImageUri = data?.data
                // Runtime permissions exist from API 23. Below that, or once granted, the path is
                // resolved right away. Otherwise resolution waits for onRequestPermissionsResult
                // with the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(valterixMain!!,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(valterixMain!!,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            Constants.REQUEST_PERMISSION)
                } else {
                    // loadImage crops from mImageUri directly; the resolved file path reaches
                    // mImageFullPath separately through PickiTonCompleteListener.
                    pickiT!!.getPath(mImageUri, Build.VERSION.SDK_INT)
                    loadImage(valterixMain!!)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; on denial the chosen Uri stays stored but
        // nothing is loaded.
        if (requestCode == Constants.REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickiT?.getPath(mImageUri, Build.VERSION.SDK_INT)
                loadImage(requireContext())
            }
        }
    }

    /**
     * Start and progress events are ignored; only the completion result matters.
     */
    override fun PickiTonStartListener() {}
    override fun PickiTonProgressUpdate(progress: Int) {}
    override fun PickiTonCompleteListener(
            path: String, wasDriveFile: Boolean,
            wasUnknownProvider: Boolean, wasSuccessful: Boolean, reason: String
    ) {
        // Only a successful resolution sets mImageFullPath; a failed one leaves the previous
        // value, which may be null.
        if (wasSuccessful) mImageFullPath = path
    }

    /**
     * Removes PickiT's temporary file and the image file prepared for upload.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (pickiT != null) {pickiT!!.deleteTemporaryFile()
        }
        mFileToUpload.delete()
    }

    @Throws(JSONException::class)
    private fun putStringInMessage(
            baseView: View, viewID: Int,
            key: String, message: JSONObject
    ) {
        // Puts the field's text under key, an empty string when the field is empty.
        message.put(key, getEtText(baseView, viewID))
    }

    /**
     * The field must exist under baseView, since the lookup result is used without a null check.
     */
    private fun getEtText(baseView: View, viewID: Int): String {
        val et = baseView.findViewById<EditText>(viewID)
        return if (et.text.isNotEmpty()) {
            et.text.toString()
        } else {
            ""
        }
    }

    /**
     * Rebuilds the type spinner from the shared list; selections are shown only when their size
     * matches the list, so a stale array shows nothing selected. The label is the joined selected
     * names or the generic event types text.
     */
    private fun refreshEventTypeFilters(v: View?) {
        if (v != null) {
            val simpleArray: ArrayList<Pair<String, Boolean>> = ArrayList()
            for (i in FolknaptarEvent.globalEventTypes.indices) {
                val selected = (eventTypeFilterSelections != null
                        && eventTypeFilterSelections!!.size == FolknaptarEvent.globalEventTypes.size
                        && eventTypeFilterSelections!![i])
                simpleArray.add(Pair(FolknaptarEvent.globalEventTypes[i].name, selected))
            }

            val multiSpinner = v.findViewById<View>(R.id.multi_spinner) as MultiSpinner
            // see if event types are set
            val defaultSelection = activeFilterText
                    ?: getString(R.string.eventTypes)
            multiSpinner.setItems(simpleArray, defaultSelection, this)
        }
    }

    /**
     * The spinner's flags follow the item order set in refreshEventTypeFilters, so they index
     * globalEventTypes in the same way as the rest of the class.
     */
    override fun onItemsSelected(selected: BooleanArray) {
        eventTypeFilterSelections = selected
    }

    /**
     * Hides the waiting panel, shows a confirmation or a warning with the optional server message
     * appended, and pops the back stack in both cases.
     */
    fun eventAdded(success: Boolean, msg: String?) {
        stopWaitingCircle()

        // Result dialog
        if (success) {
            Dialogs.showConfirmation(ValterixMain.valterixMain,
                    R.string.addEvent,
                    R.string.event_added
            )
        } else {
            var warningText = resources.getString(R.string.event_add_failed)
            if(msg != null) {
                warningText = "$warningText: $msg"
            }
            Dialogs.showWarning(ValterixMain.valterixMain, warningText)
        }

        // Closes this fragment
        val mgr = ValterixMain.valterixMain?.supportFragmentManager
        mgr?.popBackStackImmediate()
    }

    /**
     * Returns true so the back press is consumed; the fragment is popped only when the user
     * confirms.
     */
    override fun onBackPressed(): Boolean {
        AlertDialog.Builder(context)
                .setTitle(R.string.confirm)
                .setMessage(R.string.sureToExit)
                .setPositiveButton(R.string.OK) { _, _ ->
                    val mgr = ValterixMain.valterixMain?.supportFragmentManager
                    mgr?.popBackStackImmediate()
                }
                .setNegativeButton(R.string.Cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        return true
    }

    /**
     * Hides the error text as soon as either link field changes; the other callbacks do nothing.
     */
    class OnTextChangeListener(val tvError: TextView) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (tvError.visibility == View.VISIBLE) {
                tvError.visibility = View.GONE
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Shows the loading panel and disables the save button at once; loadingPanel must exist in the
     * layout.
     */
    private fun startWaitingCircle() {
        val fragmentView = view
        if (fragmentView != null) {
            fragmentView.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
            val saveBtn = fragmentView.findViewById<View>(R.id.ae_save_btn)
            saveBtn?.isEnabled = false
        }
    }

    /**
     * Runs its changes through post, so callers on other threads, such as the upload callback, can
     * use it; without a view it does nothing.
     */
    fun stopWaitingCircle() {
        val fv = view
        if (fv != null) {
            fv.post {
                fv.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
                val saveBtn = fv.findViewById<View>(R.id.ae_save_btn)
                saveBtn?.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Both are mutable statics; self is assigned in onAttach.
         */
        var TAG = "FolknaptarAddEventFragment"
        var self: FolknaptarAddEventFragment? = null
    }
}
