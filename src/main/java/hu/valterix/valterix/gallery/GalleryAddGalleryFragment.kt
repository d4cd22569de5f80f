/*
 * Builds the form for creating a new gallery or editing an existing one, then sends it as one JSON
 * object through the host activity's request mechanism. Links, gallery photographers and picked
 * image URIs are held in the fragment's lists, and the rows on screen are kept in step with those
 * lists. Pictures take this path: upload button, storage permission, system picker, PickiT path
 * resolution, file upload, and finally one editor row per uploaded file, tagged with the file's
 * JSON. On save, the editor rows are read in their current on-screen order, so the move buttons
 * decide the photo order sent to the server. A pending-upload counter and the waiting circle keep
 * the save and upload buttons greyed while uploads are in flight.
 */
package hu.valterix.valterix.gallery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.hbisoft.pickit.PickiT
import com.hbisoft.pickit.PickiTCallbacks

import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRGallery
import hu.valterix.valterix.data.FRLink
import hu.valterix.valterix.data.FRPhoto
import hu.valterix.valterix.data.ValterixUser
import hu.valterix.valterix.folknaptar.FolknaptarAddEventFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.helpers.Dialogs
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.IOnBackPressed
import hu.valterix.valterix.helpers.ui.OpenableView
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.FRFileUpload
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import hu.valterix.valterix.viewmodel.ValterixViewModel

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Vector

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A null originalGallery means a new gallery is created; a non-null one switches to edit mode,
 * which prefills the form, adds "_method": "PUT" and the id to the JSON, and appends the id to the
 * request URL.
 */
class GalleryAddGalleryFragment(val originalGallery: FRGallery?) : Fragment(),
	AdapterView.OnItemSelectedListener, PickiTCallbacks, IOnBackPressed {
	/**
	 * Full usage condition texts; the spinner shows R.array.usage_conds_short, so the two arrays
	 * are matched by position and must stay the same length and order.
	 */
	var mUsageConditions: Array<String>? = null
	/**
	 * The condition text sent as "rights"; set once when the spinner is built and again on every
	 * selection.
	 */
	private var mUsageCondition: String? = null
	private var mPhotographerName: EditText? = null
	/**
	 * Working copy of the gallery links; each entry has exactly one row in the links layout, and a
	 * row's remove button deletes both the entry and the row.
	 */
	private val mLinks = ArrayList<FRLink>()
	/**
	 * Gallery-level photographer names; the add button never inserts a duplicate, and the
	 * on-screen list is always rebuilt from this list.
	 */
	private val mPhotographers = ArrayList<String>()
	var pickiT: PickiT? = null
	/**
	 * URIs returned by the picker; emptied as soon as they have been handed to PickiT.
	 */
	private val mImageUris = Vector<Uri>()
	/**
	 * Number of picked files still awaiting an answer; set in uploadImagesToServer and counted
	 * down in uploadAnswered.
	 */
	private var mImageNumToUpload: Int = 0
	var viewModel: ValterixViewModel? = null
	var loggedInUser: ValterixUser? = null

	companion object {
		@Suppress("unused private set")
		var TAG = "GalleryAddGalleryFragment"
		@Suppress("unused private set")
		var self: GalleryAddGalleryFragment? = null
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The cast requires the host activity to be ValterixMain. The ViewModel is scoped to that
		// activity and shared with it.
		viewModel = ViewModelProvider(context as ValterixMain).get(ValterixViewModel::class.java)
		self = this
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Default title, replaced with the "modify" title below when a gallery is being edited.
		ValterixMain.valterixMain!!.setTitleText(R.string.addGallery)
		this.loggedInUser = viewModel!!.user.value
		val parent = inflater.inflate(R.layout.gallery_add_gallery_fragment, container, false)
		val context = this.context
		// Without a context only the bare layout is returned, with no listeners and no prefilled
		// data.
		if (context != null) {
			if (this.originalGallery != null) {
				// When original gallery is given, then the fragment will be used for editing
				ValterixMain.valterixMain!!.setTitleText(R.string.modifyGallery)
				val etTitle: EditText = parent.findViewById(R.id.et_ag_title)
				etTitle.setText(this.originalGallery.title)
				val etDescription: EditText = parent.findViewById(R.id.et_ag_description)
				etDescription.setText(this.originalGallery.description)
				val etLocation: EditText = parent.findViewById(R.id.et_ag_location)
				etLocation.setText(this.originalGallery.place)
				val etDate: EditText = parent.findViewById(R.id.et_ag_text_date)
				etDate.setText(this.originalGallery.text_taken_at)
			}
			// This PickiT instance is replaced by the one created in onResume, which runs after
			// this method.
			this.pickiT = PickiT(context, this)
			mUsageConditions = context.resources.getStringArray(R.array.usage_conds)

			val linksOpenableView: OpenableView? = parent.findViewById(R.id.ag_ov_links)
			if (linksOpenableView != null) {
				val llLinks: LinearLayout? = linksOpenableView.findViewById(R.id.ae_links_layout)
				if (llLinks != null) {
					if (this.originalGallery != null) {
						// Clearing first keeps a second onCreateView on the same fragment from
						// doubling the links taken from the original gallery.
						mLinks.clear()
						mLinks.addAll(this.originalGallery.links)
					}
					if (this.mLinks.isEmpty()) {
						llLinks.visibility = View.GONE
					} else {
						// Create all the buttons
						for (link in mLinks) {
							val llLink = FRUtils.createLinkTextViewWithRemoveButton(this.requireContext(), link)
							llLinks.addView(llLink)
							// The remove button is found by using the link object itself as the
							// view tag.
							val removeButton = llLink.findViewWithTag<CardView>(link)
							if (removeButton  != null) {
								removeButton.setOnClickListener {
									mLinks.remove(link)
									llLinks.removeView(llLink)
									if (mLinks.isEmpty()) {
										llLinks.visibility = View.GONE
									}
								}
								llLinks.visibility = View.VISIBLE
								hideKeyboard()
							}
						}
						llLinks.visibility = View.VISIBLE
					}
					val linkName: EditText = linksOpenableView.findViewById(R.id.et_ae_linkName)
					val linkUrl: EditText = linksOpenableView.findViewById(R.id.et_ae_linkUrl)
					val errorTV: TextView = linksOpenableView.findViewById(R.id.tv_ae_links_error)
					linkName.addTextChangedListener(FolknaptarAddEventFragment.OnTextChangeListener(errorTV))
					linkUrl.addTextChangedListener(FolknaptarAddEventFragment.OnTextChangeListener(errorTV))
					val addLinkButton: CardView? = linksOpenableView.findViewById(R.id.ae_btn_add_link)
					if (addLinkButton != null) {
						addLinkButton.setOnClickListener {
							val newLinkName = linkName.text.toString()
							var newLinkUrl = linkUrl.text.toString()
							if (!newLinkUrl.contains("://")) {
								newLinkUrl = "http://$newLinkUrl" // Make it work also without the "http://"
							}
							// The name is checked before the URL, so when both are wrong only the
							// name error is shown.
							if (newLinkName.isEmpty()) {
								errorTV.text = context.getText(R.string.linkNameMustNotBeEmpty)
								errorTV.visibility = View.VISIBLE
							} else if (!URLUtil.isValidUrl(newLinkUrl)) {
								errorTV.text = context.getText(R.string.linkFormatError)
								errorTV.visibility = View.VISIBLE
							} else {
								val link = FRLink(newLinkName, newLinkUrl)
								this.mLinks.add(link)
								val llLink =
									FRUtils.createLinkTextViewWithRemoveButton(this.requireContext(), link)
								llLinks.addView(llLink)
								val removeButton = llLink.findViewWithTag<CardView>(link)
								if (removeButton != null) {
									removeButton.setOnClickListener {
										mLinks.remove(link)
										llLinks.removeView(llLink)
										if (mLinks.isEmpty()) {
											llLinks.visibility = View.GONE
										}
									}
									// The inputs are cleared and the keyboard hidden only when the
									// new row's remove button was found.
									llLinks.visibility = View.VISIBLE
									linkName.text.clear()
									linkUrl.text.clear()
									hideKeyboard()
								}
							}
						}
					}
				}
			}
			if (this.originalGallery != null) {
				// Cleared before refilling for the same reason as the links above.
				mPhotographers.clear()
				mPhotographers.addAll(this.originalGallery.photographers)
			}
			val supplementaryDataOpenableView: OpenableView? =
				parent.findViewById(R.id.ag_ov_supplementary_data)
			if (supplementaryDataOpenableView != null) {
				if (this.originalGallery != null) {
					val llPhotographers: LinearLayout? =
						supplementaryDataOpenableView.findViewById(R.id.ag_photographers_layout)
					if (llPhotographers != null) {
						// In edit mode the existing photographers are listed right away; in create
						// mode the list first appears after the add button is pressed.
						updatePhotographersList(inflater, llPhotographers)
					}
					val etEditorName: EditText =
						supplementaryDataOpenableView.findViewById(R.id.et_ag_compiled_by)
					etEditorName.setText(this.originalGallery.editor_name)
				}
				mPhotographerName = supplementaryDataOpenableView.findViewById(R.id.et_ag_photographerName)
				val addPhotographerButton: View? = supplementaryDataOpenableView.findViewById(
					R.id.ag_btn_add_photographer)
				if (addPhotographerButton != null) {
					addPhotographerButton.setOnClickListener {
						val photographerName = mPhotographerName
						if (photographerName != null) {
							val name = photographerName.text.toString()
							// A blank name adds nothing, and a duplicate name is not added again
							// but still clears the field. The list is rebuilt in both cases.
							if (name.isNotBlank()) {
								// Add the photographer name
								if (!mPhotographers.contains(name)) {
									mPhotographers.add(name)
								}
								photographerName.setText("")
							}
							// Update the layout
							val llPhotographers: LinearLayout? =
								supplementaryDataOpenableView.findViewById(R.id.ag_photographers_layout)
							if (llPhotographers != null) {
								updatePhotographersList(inflater, llPhotographers)
							}
						}
					}
				}
			}
			if (this.originalGallery != null) {
				// Only photos with a URL get an editor row. The JSON built here becomes that row's
				// tag and is later sent unchanged as the picture's "photo" value.
				for (photo in this.originalGallery.photos) {
					val photoUrl = photo.url
					if (photoUrl != null) {
						val jFile = JSONObject()
						jFile.put("path", photo.path)
						jFile.put("url", photoUrl)
						jFile.put("originalDate", photo.date)
						createAndAddImagePropertiesEditorView(parent, jFile, photo)
					}
				}
			}
			val picturesOV: OpenableView? = parent.findViewById(R.id.ag_ov_pictures)
			if (picturesOV != null) {
				val uploadBtn: View? = picturesOV.findViewById(R.id.ag_upload_pictures_btn)
				if (uploadBtn != null) {
					uploadBtn.setOnClickListener {
						// Below API 23 (M) storage permission is granted at install, so the picker
						// opens directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(
									context,
									Manifest.permission.READ_EXTERNAL_STORAGE
								) != PackageManager.PERMISSION_GRANTED
							) {
								// If the user grants the request, onRequestPermissionsResult opens
								// the picker. The context must be an Activity here.
								ActivityCompat.requestPermissions(
									context as Activity, arrayOf(
										Manifest.permission.READ_EXTERNAL_STORAGE
									), Constants.REQUEST_PERMISSION
								)
							} else {
								choosePictures(parent)
							}
						} else {
							choosePictures(parent)
						}
					}
				}
			}
			val usageCondsOV: OpenableView? = parent.findViewById(R.id.ag_ov_usage_conditions)
			if (usageCondsOV != null) {
				val spinner: AppCompatSpinner? =
					usageCondsOV.findViewById(R.id.ag_usage_conditions_spinner)
				if (spinner != null) {
					val adapter = ArrayAdapter.createFromResource(
						context, R.array.usage_conds_short, R.layout.spinner_face_item
					)
					adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
					spinner.adapter = adapter
					// For an edited gallery, the saved rights text is looked up among the full
					// condition texts, and the result is never below 1. For example, found at 3
					// gives 3, not found (-1) gives 1, a null rights value gives 1, and found at 0
					// also gives 1.
					val selectedConditionIndex = maxOf(
						1, this.originalGallery?.rights?.let { mUsageConditions?.indexOf(it) } ?: 1)
					spinner.setSelection(selectedConditionIndex)
					mUsageCondition = mUsageConditions?.get(selectedConditionIndex)
					// The listener is attached after the initial selection, and mUsageCondition
					// has already been set to match it.
					spinner.onItemSelectedListener = this
				}
			}
			parent.findViewById<View>(R.id.ag_save_btn).setOnClickListener {
				this.saveButtonClick(parent)
			}
		}
		return parent
	}

	/**
	 * Checks title, date and at least one picture, in that order; the first failure shows a
	 * warning and stops. Otherwise it assembles the gallery JSON from the form, the lists and the
	 * editor rows, then hands it to uploadJSONGallery.
	 */
	private fun saveButtonClick(v: View) {
		// Read out gallery data
		val etTitle: EditText? = v.findViewById(R.id.et_ag_title)
		val title = etTitle?.text.toString()
		if (title.isBlank()) {
			Dialogs.showWarning(this.context, R.string.galleryTitleMustBeSet)
			return
		}
		val etDate: EditText? = v.findViewById(R.id.et_ag_text_date)
		val dateString = etDate?.text.toString()
		if (dateString.isBlank()) {
			Dialogs.showWarning(this.context, R.string.dateMustBeSet)
			return
		}
		val llPhotos: LinearLayout? = v.findViewById(R.id.ag_photos_layout)
		if(llPhotos?.childCount == 0) {
			Dialogs.showWarning(this.context, R.string.addAtLeastOnePicture)
			return
		}
		try {
			val jGallery = JSONObject()
			jGallery.put("user", this.viewModel?.user?.value?.email)
			if(this.originalGallery != null) {
				// The request is still sent as POST (see uploadJSONGallery); the "_method" field,
				// together with the id, marks it as an update.
				jGallery.put("_method", "PUT")
				jGallery.put("id", this.originalGallery.id)
			}
			jGallery.put("title", title)
			val etDescription: EditText? = v.findViewById(R.id.et_ag_description)
			jGallery.put("description", etDescription?.text.toString())
			val etLocation: EditText? = v.findViewById(R.id.et_ag_location)
			jGallery.put("taken_where", etLocation?.text.toString())
			val etDateStr: EditText? = v.findViewById(R.id.et_ag_text_date)
			jGallery.put("text_taken_at", etDateStr?.text.toString())
			// The "photographers" and "links" keys are left out entirely when their lists are
			// empty.
			if(this.mPhotographers.isNotEmpty()) {
				val jPhotographers = JSONArray()
				for (ph in this.mPhotographers) {
					jPhotographers.put(ph)
				}
				jGallery.put("photographers", jPhotographers)
			}
			val etCompiledBy: EditText? = v.findViewById(R.id.et_ag_compiled_by)
			jGallery.put("editor_name", etCompiledBy?.text.toString())
			if (this.mLinks.isNotEmpty()) {
				val jLinks = JSONArray()
				for (link in this.mLinks) {
					val jLink = JSONObject()
					jLink.put("name", link.name)
					jLink.put("url", link.url)
					jLinks.put(jLink)
				}
				jGallery.put("links", jLinks)
			}
			val jPhotos = JSONArray()
			// Rows are read in their current child order, which the move buttons can change, so
			// that order becomes the photo order in the payload.
			val pictureEditViewsNumber = llPhotos!!.childCount
			for(pictureEditViewIdx in 0 until pictureEditViewsNumber) {
				// Add photos data
				val llPhoto = llPhotos.getChildAt(pictureEditViewIdx)
				// Each row's tag is the file JSON set in createAndAddImagePropertiesEditorView.
				val jFile = llPhoto.tag as JSONObject
				val jPicture = JSONObject()
				jPicture.put("photo", jFile)
				val etTitle: TextView = llPhoto.findViewById(R.id.et_ag_picture_title)
				jPicture.put("title", etTitle.text.toString())
				val etDescription: TextView = llPhoto.findViewById(R.id.et_ag_picture_description)
				jPicture.put("description", etDescription.text.toString())
				val etPhotographer: TextView = llPhoto.findViewById(R.id.et_ag_picture_photographer)
				val photographer = etPhotographer.text.toString()
				// An empty field, or one holding the literal text "null", gives the picture no
				// "photographers" key. Otherwise the single name is wrapped in a one-element
				// array.
				if(photographer.isNotEmpty() && photographer != "null") {
					val jPhotographers = JSONArray()
					jPhotographers.put(photographer)
					jPicture.put("photographers", jPhotographers)
				}
				val etLocation: TextView = llPhoto.findViewById(R.id.et_ag_picture_location)
				jPicture.put("taken_where", etLocation.text.toString())
				val etTakenAt: TextView = llPhoto.findViewById(R.id.et_ag_picture_taken_at)
				jPicture.put("taken_at", etTakenAt.text.toString())
				jPhotos.put(jPicture)
			}
			jGallery.put("photos", jPhotos)
			jGallery.put("rights", mUsageCondition)
			this.uploadJSONGallery(jGallery)
		} catch (e: JSONException) {
			e.printStackTrace()
			Dialogs.showWarning(this.context, e.message)
		}
	}

	/**
	 * Shows the waiting circle and sends the gallery as an authenticated POST through
	 * ValterixMain.StartDownload; the response is not handled here. galleryAdded hides the circle
	 * again.
	 */
	private fun uploadJSONGallery(jGallery: JSONObject) {
		this.startWaitingCircle()
		val requestData = HTTPSRequestData()
		requestData.requestType = HTTPSRequestData.RequestType.RT_ADD_GALLERY
		requestData.url = "https://backend.app.example/albums"
		requestData.method = HTTPMethod.POST
		requestData.headers = HashMap()
		requestData.headers!!["Accept"] = "application/json"
		// Throws if no user, or no access token, is present in the ViewModel.
		requestData.headers!!["Authorization"] = "Bearer ${this.viewModel!!.user.value!!.accessToken!!}"
		if (this.originalGallery != null) {
			// In edit mode the gallery id is appended as a path segment of the request URL.
			requestData.url += ("/" + this.originalGallery.id)
		}
		requestData.body = jGallery
		ValterixMain.valterixMain!!.StartDownload(requestData)
	}

	override fun onResume() {
		super.onResume()
		// Recreated on each resume with the host activity as context, replacing the instance made
		// in onCreateView.
		pickiT = PickiT(ValterixMain.valterixMain, this)
	}

	private fun choosePictures(v: View) {
		val llPhotos: LinearLayout? = v.findViewById(R.id.ag_photos_layout)
		// The limit counts editor rows already on screen. At 50 rows a warning is shown instead of
		// the picker.
		if(llPhotos != null && llPhotos.childCount >= 50) {
			Dialogs.showWarning(this.context, R.string.max50pictures)
		} else {
			// Any MIME type may be picked, several at once; request code 5 is matched in
			// onActivityResult.
			val intent: Intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
			startActivityForResult(Intent.createChooser(intent, getString(R.string.chooseImage)), 5)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null) {
			// A multi-selection arrives in clipData, a single pick only in data; both end up in
			// mImageUris.
			if (data.clipData != null) {
				// picker returns with multiple items
				val clipDataNotNull = data.clipData!!
				val count = clipDataNotNull.itemCount
				for (i in 0 until count) {
					mImageUris.add(clipDataNotNull.getItemAt(i).uri)
				}
			} else {
				// single item was picked
				val uri = data.data
				uri?.let { mImageUris.add(it) }
			}
			this.uploadImagesToServer()
		}
	}

	/**
	 * Inflates one picture editor row, tags it with jFile, loads the preview from jFile's "url",
	 * and prefills the fields when an existing photo is given. The row is appended, then its move
	 * buttons and those of the previous last row are set up again. For example, adding a third row
	 * sets up index 2 (down disabled) and index 1 (down now enabled).
	 */
	private fun createAndAddImagePropertiesEditorView(v: View, jFile: JSONObject, originalPicture: FRPhoto? = null) {
		val context = this.context
		if (context != null) {
			val llPhotos: LinearLayout? = v.findViewById(R.id.ag_photos_layout)
			if (llPhotos != null) {
				val layoutInflater = LayoutInflater.from(context)
				val llPhotoItem = layoutInflater.inflate(
					R.layout.add_gallery_photo_item_editor_layout, llPhotos, false
				)
				llPhotoItem.tag = jFile
				val iv: ImageView? = llPhotoItem.findViewById(R.id.gallery_photo_image_view)
				if (iv != null) {
					val path = jFile.optString("url")
					if (FRUtils.checkString(path)) {
						try {
							Glide.with(iv.rootView)
								.load(path)
								.centerCrop()
								.into(iv)
						} catch (outOfMemoryError: OutOfMemoryError) {
							outOfMemoryError.printStackTrace()
						}
					}
				}
				// Fill in the data of an already existing picture
				if (originalPicture != null) {
					val etTitle: TextView? = llPhotoItem.findViewById(R.id.et_ag_picture_title)
					etTitle?.text = if (FRUtils.checkString(originalPicture.title))
						originalPicture.title else ""
					val etDescription: TextView? =
						llPhotoItem.findViewById(R.id.et_ag_picture_description)
					etDescription?.text = if (FRUtils.checkString(originalPicture.description))
						originalPicture.description else ""
					val etPhotographer: TextView? =
						llPhotoItem.findViewById(R.id.et_ag_picture_photographer)
					etPhotographer?.text = if (FRUtils.checkString(originalPicture.photographer))
						originalPicture.photographer else ""
					val etLocation: TextView? = llPhotoItem.findViewById(R.id.et_ag_picture_location)
					etLocation?.text = if (FRUtils.checkString(originalPicture.taken_where))
						originalPicture.taken_where else ""
					val etTakenAt: TextView? = llPhotoItem.findViewById(R.id.et_ag_picture_taken_at)
					etTakenAt?.text = if (FRUtils.checkString(originalPicture.date))
						originalPicture.date else ""
				}
				llPhotos.addView(llPhotoItem)
				val lastEditorIndex = llPhotos.childCount -1
				this.setUpMoveButtons(lastEditorIndex, llPhotos)
				if (lastEditorIndex > 0) {
					this.setUpMoveButtons(lastEditorIndex-1, llPhotos)
				}
			}
		}
	}

	/**
	 * Numbers the row at index and wires its up, down and delete buttons. The click handlers
	 * capture index, so after any move or delete the affected rows must be set up again to keep
	 * their captured indexes and button states correct.
	 */
	private fun setUpMoveButtons(index: Int, ll: LinearLayout) {
		val pictureEditor = ll.get(index)
		val tvPictureIndex: TextView? = pictureEditor.findViewById(R.id.ag_index)
		if (tvPictureIndex != null) {
			setIndex(index, tvPictureIndex)
		}
		val isFirst = index == 0
		val isLast = index == ll.childCount - 1
		val moveUpBtn = pictureEditor.findViewById<View>(R.id.ag_iv_btn_up)
		val moveDownBtn = pictureEditor.findViewById<View>(R.id.ag_iv_btn_down)
		if (isFirst) {
			setDisabledMoveBtn(moveUpBtn)
			moveUpBtn.setOnClickListener(null)
		} else {
			setEnabledMoveBtn(moveUpBtn)
			moveUpBtn.setOnClickListener {
				// Moving up swaps with the neighbour. For index 2, the row is removed and
				// reinserted at 1, then rows 1 and 2 are set up again, which also renumbers them.
				ll.removeViewAt(index)
				ll.addView(pictureEditor, index-1)
				// Set-up is deferred with post, so it runs after this click handler has returned.
				ll.post {
					setUpMoveButtons(index - 1, ll)
					setUpMoveButtons(index, ll)
				}
			}
		}
		if (isLast) {
			setDisabledMoveBtn(moveDownBtn)
			moveDownBtn.setOnClickListener(null)
		} else {
			setEnabledMoveBtn(moveDownBtn)
			moveDownBtn.setOnClickListener {
				ll.removeViewAt(index)
				ll.addView(pictureEditor, index + 1)
				ll.post {
					setUpMoveButtons(index + 1, ll)
					setUpMoveButtons(index, ll)
				}
			}
		}
		pictureEditor.findViewById<View>(R.id.ag_iv_delete_pic).setOnClickListener {
			// Remove this picture editor and renumber the following ones
			ll.removeViewAt(index)
			ll.post {
				// After deleting row k, rows from k-1 to the end are set up again, since k-1 may
				// now be last and later rows shifted down. For example, deleting index 0 of 4 rows
				// loops from -1 to 2, skips -1, and renumbers rows 0 to 2.
				for (i in (index-1)..(ll.childCount-1)){
					if (i < 0) {
						continue
					}
					setUpMoveButtons(i, ll)
				}
			}
		}
	}

	/**
	 * Greys the button's parent background and tints the arrow inactive. Because findViewById also
	 * matches the view itself, btn is found under whichever arrow id it carries.
	 */
	private fun setDisabledMoveBtn(btn: View) {
		val resources = ValterixMain.valterixMain?.resources
		if (resources != null) {
			val color = ResourcesCompat.getColor(resources, R.color.colorValterixGrey3, null)
			// Set button group's background
			btn.parent.let { (it as View).setBackgroundColor(color) }
			// Set the arrow's color
			var icon = btn.findViewById<ImageView>(R.id.ag_iv_btn_down)?.drawable
			if (icon == null) {
				icon = btn.findViewById<ImageView>(R.id.ag_iv_btn_up)?.drawable
			}
			if (icon != null) {
				val colorInactive = ResourcesCompat.getColor(resources, R.color.colorInactive, null)
				DrawableCompat.setTint(icon, colorInactive)
			}
		}
	}

	private fun setEnabledMoveBtn(btn: View) {
		val resources = ValterixMain.valterixMain?.resources
		if (resources != null) {
			val color = ResourcesCompat.getColor(resources, R.color.colorApricotRust, null)
			// Set button group's background
			btn.parent.let { (it as View).setBackgroundColor(color) }
			// Set the arrow's color
			var icon = btn.findViewById<ImageView>(R.id.ag_iv_btn_down)?.drawable
			if (icon == null) {
				icon = btn.findViewById<ImageView>(R.id.ag_iv_btn_up)?.drawable
			}
			if (icon != null) {
				val colorRedWhiteTint = ResourcesCompat.getColor(resources, R.color.colorRedWhiteTint, null)
				DrawableCompat.setTint(icon, colorRedWhiteTint)
			}
		}
	}

	/**
	 * Only the background of the label's parent changes; the button's click listener stays
	 * attached.
	 */
	private fun setDisabledMainBtn(btn: View) {
		val resources = ValterixMain.valterixMain?.resources
		if (resources != null) {
			val tvText = btn.findViewById<TextView>(R.id.ag_btn_txt)
			if (tvText != null) {
				val color = ResourcesCompat.getColor(resources, R.color.colorValterixGrey3, null)
				// Set button group's background
				tvText.parent.let { (it as View).setBackgroundColor(color) }
			}
		}
	}

	/**
	 * Restores the gradient background that setDisabledMainBtn replaced with grey.
	 */
	private fun setEnabledMainBtn(btn: View) {
		val resources = ValterixMain.valterixMain?.resources
		if (resources != null) {
			val tvText = btn.findViewById<TextView>(R.id.ag_btn_txt)
			if (tvText != null) {
				val gradient = ResourcesCompat.getDrawable(resources, R.drawable.orange_gradient_bg, null)
				// Set button group's background
				tvText.parent.let { (it as View).background = gradient }
			}
		}
	}

	/**
	 * Shows a 1-based number and keeps the 0-based index as the tag, so index 0 shows "1".
	 */
	private fun setIndex(index: Int, tvIndex: TextView) {
		tvIndex.text = (index + 1).toString()
		tvIndex.tag = index
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == Constants.REQUEST_PERMISSION) {
			// Only one permission is requested, so only the first result is checked.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				val fragmentView = this.view
				if (fragmentView != null) {
					this.choosePictures(fragmentView)
				}
			}
		}
	}

	override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
		// The position is mapped into the full-text array, not the short one the spinner shows.
		mUsageCondition = mUsageConditions?.get(pos)
	}

	override fun onNothingSelected(parent: AdapterView<*>) {}

	/**
	 * Every row is rebuilt from mPhotographers. A remove click deletes the name by value and
	 * rebuilds again, so no row keeps a stale position.
	 */
	private fun updatePhotographersList(inflater: LayoutInflater, llPhotographers: LinearLayout) {
		// Rebuild the photographers list in the UI
		llPhotographers.removeAllViews()
		for (ph in mPhotographers) {
			// Inflate layout
			val layout =
				inflater.inflate(R.layout.text_view_with_minus_button_layout, llPhotographers, false)
			val tvText: TextView? = layout.findViewById(R.id.tv_text)
			if (tvText != null) {
				tvText.text = ph
			}
			val btnRemove = layout.findViewById<View>(R.id.btn_remove)
			if (btnRemove != null) {
				btnRemove.setOnClickListener {
					mPhotographers.remove(ph)
					updatePhotographersList(inflater, llPhotographers)
				}
			}
			// Add to UI
			llPhotographers.addView(layout)
		}
	}

	private fun hideKeyboard() {
		val fragmentActivity = activity
		if (fragmentActivity != null) {
			// Hides the soft keyboard for the fragment's window, if the fragment still has an
			// activity and a view.
			val inputManager = fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			val parentView = this.view
			if (parentView != null) {
				inputManager.hideSoftInputFromWindow(parentView.windowToken, 0)
			}
		}
	}

	override fun PickiTonStartListener() {}

	override fun PickiTonProgressUpdate(progress: Int) {}

	/**
	 * Each URI is handed to PickiT. Results arrive in PickiTonCompleteListener, where the pending
	 * count is decremented (for a file PickiT could not resolve too).
	 */
	private fun uploadImagesToServer() {
		// The count is set before any path is requested, so each PickiT answer counts down against
		// the full number picked.
		this.mImageNumToUpload = this.mImageUris.size
		this.startWaitingCircle()
		for(uri in this.mImageUris) {
			this.pickiT?.getPath(uri, Build.VERSION.SDK_INT)
		}
		this.mImageUris.clear()
	}

	override fun PickiTonCompleteListener(
		path: String?,
		wasDriveFile: Boolean,
		wasUnknownProvider: Boolean,
		wasSuccessful: Boolean,
		Reason: String?
	) {
		if(wasSuccessful) {
			val file = File(path!!)
			// Runs only for a resolved path and uploads the file with the user's token; the view
			// change inside is routed through runOnUiThread.
			FRFileUpload.uploadFile(file, this.viewModel!!.user.value!!.accessToken!!) {
					response: Response?, exception: Exception? ->
				if(response != null) {
					if (response.isSuccessful) {
						// uploaded
						val responseStr = response.body()?.string()
						// The response body is expected to be a JSON object whose "data" object
						// holds the stored file's "path" and "url".
						val jsonContent = JSONTokener(responseStr).nextValue() as JSONObject
						val innerFile = jsonContent.optJSONObject("data")
						val filePath = innerFile?.optString("path")
						val url = innerFile?.optString("url")
						// optString returns an empty string for a missing key, so url is null only
						// when "data" is absent; then no editor row is added.
						if (url != null) {
							val jFile = JSONObject()
							jFile.put("path", filePath)
							jFile.put("url", url)
							ValterixMain.valterixMain?.runOnUiThread {
								val uiv = this.view
								if (uiv != null) {
									this.createAndAddImagePropertiesEditorView(uiv, jFile)
								}
							}
						}
					} else {
						Dialogs.showWarning(this.context, R.string.unableToUploadFile)
						Log.d("FRFileUpload", response.message())
						// not uploaded
					}
					// Counts down once per HTTP response, whether successful or not.
					this.uploadAnswered()
				}

				// An exception hides the waiting circle at once and shows its message followed by
				// the stack trace.
				if(exception != null) {
					this.stopWaitingCircle()
					Dialogs.showWarning(this.context, exception.message + exception.stackTrace.joinToString("\n"))
				}
			}
		} else {
			// A file PickiT could not resolve is not uploaded, but still counts as answered.
			this.uploadAnswered()
		}
	}

	/** The waiting circle stays until the last pending upload answers. */
	private fun uploadAnswered() {
		// With 3 files picked the count goes 3, 2, 1, 0, and the circle hides on the third answer.
		// Using <= 0 also covers answers that arrive after zero.
		this.mImageNumToUpload--
		if (this.mImageNumToUpload <= 0) {
			this.stopWaitingCircle()
		}
	}

	/**
	 * Hides the waiting circle, confirms the gallery was saved and leaves the form by popping the
	 * back stack.
	 */
	fun galleryAdded() {
		this.stopWaitingCircle()
		Dialogs.showConfirmation(ValterixMain.valterixMain, R.string.gallery, R.string.galery_added)
		ValterixMain.valterixMain?.supportFragmentManager?.popBackStackImmediate()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Asks PickiT to delete the temporary file it keeps.
		this.pickiT?.deleteTemporaryFile()
	}

	/**
	 * Always consumes the back press; the fragment is only left when the user confirms in the
	 * dialog.
	 */
	override fun onBackPressed(): Boolean {
		AlertDialog.Builder(this.context)
			.setTitle(R.string.confirm)
			.setMessage(R.string.sureToExit)
			.setPositiveButton(R.string.OK) { dialog, wh -> // Go back to main fragment on confirmation
				ValterixMain.valterixMain?.supportFragmentManager?.popBackStackImmediate() }
			.setNegativeButton(R.string.Cancel, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show()
		return true
	}

	/**
	 * Shows the loading panel and greys the save and upload buttons; the buttons only change
	 * colour.
	 */
	private fun startWaitingCircle() {
		val uiv = this.view
		if (uiv != null) {
			uiv.findViewById<View>(R.id.loadingPanel).visibility = View.VISIBLE
			uiv.findViewById<View>(R.id.ag_save_btn)?.let { setDisabledMainBtn(it) }
			uiv.findViewById<View>(R.id.ag_upload_pictures_btn)?.let { setDisabledMainBtn(it) }
		}
	}

	fun stopWaitingCircle() {
		val uiv = this.view
		if (uiv != null) {
			// The changes are posted to the view, so this can be called from the upload callback
			// and still run on the UI thread.
			uiv.post {
				uiv.findViewById<View>(R.id.loadingPanel).visibility = View.GONE
				uiv.findViewById<View>(R.id.ag_save_btn)?.let { setEnabledMainBtn(it) }
				uiv.findViewById<View>(R.id.ag_upload_pictures_btn)?.let { setEnabledMainBtn(it) }
			}
		}
	}
}
