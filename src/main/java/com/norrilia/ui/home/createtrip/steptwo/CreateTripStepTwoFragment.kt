/*
 * Second screen of a create-or-edit trip flow: it collects a description, welcome message, notes,
 * terms, four string lists and up to five uploaded photos or videos, then sends them through
 * CreateTripStepTwoPresenter as a create or an edit. The CreateTripBackend built in the first step
 * arrives as JSON under "tripData"; when "isEdit" is present, a saved TripData under
 * "tripSavedData" prefills the fields. Each photo or video is uploaded as soon as it is picked,
 * and the server result is inserted into the image strip. Save and Next read those results back
 * into the model. Presenter callbacks (apiSuccess*, apiError, apiFaliure, showLoader) then decide
 * whether the activity finishes or the checklist screen opens.
 */
package com.norrilia.ui.home.createtrip.steptwo

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Video.Thumbnails
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.Transcoder.GetTranscodedVideo
import com.norrilia.Transcoder.TranscodingClass
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.ImagesAdapter
import com.norrilia.ui.home.adapter.ItemAdapter
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.GetVideoPathUtils
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

import kotlinx.android.synthetic.main.fragment_create_trip_step_two.*

import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Acts as its own click listener for the screen buttons and the bottom sheet. It also receives
 * results from ImagePicker, GetSampledImage, the transcoder and the presenter, so all media and
 * network flows end in methods of this class.
 */
class CreateTripStepTwoFragment : Fragment(), View.OnClickListener,
    ImagePicker.ImagePickerListener,
    GetSampledImage.OnImageSampledListener, GetTranscodedVideo, CreateTripStepTwoContract.View {


    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT, so the recording is written into
     * videoFile.
     */
    private var fileUri: Uri? = null
    /**
     * Attachment bottom sheet; kept as a field so that onClick can dismiss it after the image,
     * video or cancel choice.
     */
    private var dialog: BottomSheetDialog? = null
    /**
     * Set to the camera target before recording, then replaced by the file of whichever video
     * (recorded or picked) is about to be uploaded.
     */
    private var videoFile: File? = null

    /**
     * Starts empty but is replaced in getDataFromBack by the first step's data. Save and Next then
     * overwrite its step-two fields from the current inputs.
     */
    private var createTripModel: CreateTripBackend = CreateTripBackend()
    private lateinit var imagePicker: ImagePicker

    /**
     * Request code that onActivityResult uses to recognise the place picker result.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 19
    private lateinit var getSampledImage: GetSampledImage

    /**
     * Index 0 always holds an empty UploadImageResult that the image strip uses as its add button.
     * Real media sit from index 1 on, so counts and sublists here are offset by one.
     */
    private val uploadImages = ArrayList<UploadImageResult>()
    /**
     * These four lists are the same instances handed to the ItemAdapters, so adding to a list and
     * calling notifyDataSetChanged is enough to refresh its RecyclerView.
     */
    private val itemList = ArrayList<String>()
    private val itemListNot = ArrayList<String>()
    private val highlights = ArrayList<String>()
    private val placeList = ArrayList<String>()

    private var loadingBox: LoadingDialog? = null

    /**
     * Attached in init and detached in onDestroy; its callbacks reach this fragment only in
     * between.
     */
    private val presenter = CreateTripStepTwoPresenter()

    companion object {
        // Assigned to the current fragment in init, so a finished transcode is delivered to
        // getTranscoded of the latest instance.
        lateinit var getTranscodedVideo: GetTranscodedVideo
    }

    /**
     * Duration in milliseconds of the last video measured by checkLength, read right after by
     * onActivityResult.
     */
    private var timeInMillisec: Long = 0

    /**
     * Stays empty for a new trip. When set from saved data, Save copies it into
     * createTripModel.tripId.
     */
    private var trip_id = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_trip_step_two, container, false)
    }

    /**
     * Order matters: init creates imagePicker and the adapters that clickEvents and
     * setDataFromBack dereference, and getDataFromBack must replace the model before any edit data
     * is applied.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        clickEvents()
        getDataFromBack()
        if (arguments != null && arguments!!.containsKey("isEdit")){
            setDataFromBack()
        }
        // When opened from the publish flow, only Save is offered, and Save then calls the edit
        // API instead of the create API.
        if (arguments != null && arguments!!.containsKey("isEditFromPublish")) {
            tvNext.visibility = View.GONE
        }
    }

    /**
     * Parses the saved trip and copies it into the inputs and lists, then marks the screen as
     * editing. The `!!` on data and its _id means "isEdit" must always come with a valid
     * "tripSavedData" carrying an id, or the screen crashes.
     */
    private fun setDataFromBack() {
        val gson = Gson()
        data = gson.fromJson(arguments?.getString("tripSavedData"), TripData::class.java)
        trip_id = data!!._id!!
        isEdit = true
        etDescription.setText(data?.description)
        etWelMsg.setText(data?.welcomeMessage)
        etSpecialNotes.setText(data?.specialNotes)
        etCondition.setText(data?.regTermsAndCondition)

        // A list is only copied and its adapter notified when the saved list is non-null and
        // non-empty; a null or empty list leaves the field's list untouched.
        data?.let { itData ->
            itData.itemsIncluded?.isNotEmpty()?.let {
                if (it) {
                    itemList.addAll(itData.itemsIncluded as ArrayList<String>)
                    rvItems.adapter!!.notifyDataSetChanged()
                }
            }
        }

        data?.let { itData ->
            itData.placeIncluded?.isNotEmpty()?.let {
                if (it) {
                    placeList.addAll(itData.placeIncluded as ArrayList<String>)
                    rvPlaces.adapter!!.notifyDataSetChanged()
                }
            }
        }

        data?.let { itData ->
            itData.notIncluded?.isNotEmpty()?.let {
                if (it) {
                    itemListNot.addAll(itData.notIncluded as ArrayList<String>)
                    rvItemsNot.adapter!!.notifyDataSetChanged()
                }
            }
        }

        data?.let { itData ->
            itData.highLights?.isNotEmpty()?.let {
                if (it) {
                    highlights.addAll(itData.highLights as ArrayList<String>)
                    rvHigh.adapter!!.notifyDataSetChanged()
                }
            }
        }

        // Saved media are appended after the placeholder created in setItemsAdapter, keeping the
        // add button at index 0.
        data?.tripImages!!.indices.forEach {
            uploadImages.add(
                UploadImageResult(
                    data?.tripImages!![it]?.thumbnail, data?.tripImages!![it]?.thumbnail300,
                    data?.tripImages!![it]?.mediaType, data?.tripImages!![it]?.original
                )
            )
        }
    }
    private var data: TripData? = null
    /**
     * The first step's model JSON, read from the "tripData" argument, becomes the base that Save
     * and Next complete.
     */
    private fun getDataFromBack() {
        val gson = Gson()
        createTripModel = gson.fromJson(arguments?.getString("tripData", ""), CreateTripBackend::class.java)
    }

    private fun clickEvents() {
        imagePicker.setImagePickerListener(this)
        tvAdd.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvNext.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvAddPlace.setOnClickListener(this)
        tvAddNot.setOnClickListener(this)
        tvAddHigh.setOnClickListener(this)
        tvPlace.setOnClickListener(this)
    }

    /**
     * setItemsAdapter must run before setImagesAdapter, because it resets uploadImages to just the
     * placeholder that the images adapter is built on.
     */
    private fun init(view: View) {
        presenter.attachView(this)
        // Registers this fragment as the receiver for transcoding results.
        getTranscodedVideo = this
        loadingBox = LoadingDialog(view.context)
        getSampledImage = GetSampledImage()
        imagePicker = ImagePicker(this)
        setHighlightAdapter()
        setItemsAdapter()
        setItemsNotAdapter()
        setPlacesAdapter()
        setImagesAdapter()
    }

    /**
     * Clears highlights before binding. The other item lists are not cleared here.
     */
    private fun setHighlightAdapter() {
        highlights.clear()
        rvHigh.layoutManager = LinearLayoutManager(activity)
        rvHigh.adapter = ItemAdapter(activity, highlights)
    }

    /**
     * Besides binding the included items list, this resets uploadImages to a single placeholder
     * entry.
     */
    private fun setItemsAdapter() {
        //create dummy add button
        uploadImages.clear()
        uploadImages.add(UploadImageResult())
        rvItems.layoutManager = LinearLayoutManager(activity)
        rvItems.adapter = ItemAdapter(activity, itemList)
    }

    private fun setItemsNotAdapter() {
        rvItemsNot.layoutManager = LinearLayoutManager(activity)
        rvItemsNot.adapter = ItemAdapter(activity, itemListNot)
    }

    private fun setPlacesAdapter() {
        rvPlaces.layoutManager = LinearLayoutManager(activity)
        rvPlaces.adapter = ItemAdapter(activity, placeList)
    }

    /**
     * The images adapter gets only a click callback for the add button. Selecting media goes
     * through the permission check and then the attachment sheet.
     */
    private fun setImagesAdapter() {
        rvImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

            rvImages.adapter = ImagesAdapter(
                context, uploadImages,
                object : ImagesAdapter.OnItemClickListener {
                    override fun onItemClick() {
                        // A size of 6 means the placeholder plus five media, so a sixth upload is
                        // refused with a message.
                        if (uploadImages.size == 6) {
                            view?.showSnack(getString(R.string.add_five_items))
                        } else {
                            checkPermissionStatus()
                        }
                    }

                })

    }

    /**
     * Handles the screen buttons and also tvImage, tvVideo and tvCancell, which live in the bottom
     * sheet wired in showAttachmentDialog.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Save needs validateOk and an active network. It copies every input into the model,
            // including empty lists, and sets isFree to true before calling the API.
            R.id.tvSave -> {
                if (validateOk()) {
                    //save data and check
                    if (isNetworkActive(tvSave.context)) {
                        etDescription.text.toString().apply {
                            createTripModel.description = this
                            createTripModel.welcomeMessage = etWelMsg.text.toString().trim()
                            createTripModel.isFree = true
                            createTripModel.specialNotes = etSpecialNotes.text.toString().trim()
                            createTripModel.regTermsAndCondition = etCondition.text.toString().trim()
                            // subList(1, size) skips the placeholder. It is a view backed by
                            // uploadImages rather than a separate list. With only the placeholder,
                            // tripImages keeps the value it had from the first step or the saved
                            // data.
                            if (uploadImages.size > 1) {
                                createTripModel.tripImages = uploadImages.subList(1, uploadImages.size)
                            }
                            createTripModel.placeIncluded = placeList
                            createTripModel.notIncluded = itemListNot
                            createTripModel.highLights = highlights
                            createTripModel.itemsIncluded = itemList
                            if (trip_id.isNotEmpty()) {
                                createTripModel.tripId = trip_id
                            }
                        }
                        // The choice between edit and create depends only on the
                        // "isEditFromPublish" argument, not on isEdit.
                        if (arguments?.containsKey("isEditFromPublish") == true) {
                            presenter.apiEditTrip(createTripModel)
                        } else {
                            presenter.apiCreateTrip(createTripModel)
                        }
                    } else {
                        view?.showSnack(R.string.network_error)
                    }
                }
            }
            R.id.tvNext -> {
                if (validateOk()) {
                    // Called here to fill createTripModel from the inputs; the Bundle it returns
                    // is not used on this path.
                    getBundle()
                    createTripModel.isFree = true
                    // With no context or no network, Next does nothing and shows no message.
                    context?.let { if(isNetworkActive(it)) presenter.apiCreateTrip(createTripModel) }
                }
            }
            R.id.tvCancel -> {
                activity?.finish()
            }
            // The three add buttons share one rule: the trimmed text is added only if it is
            // non-empty and not already in the list. The input is cleared only after a successful
            // add; a duplicate shows a message and keeps the text.
            R.id.tvAdd -> {
                etAddItem.requestFocus()
                if (etAddItem.text.toString().trim().isNotEmpty()) {
                    if (!itemList.contains(etAddItem.text.toString().trim())) {
                        itemList.add(etAddItem.text.toString().trim())
                        rvItems.adapter!!.notifyDataSetChanged()
                        etAddItem.setText("")
                    } else {
                        view?.showSnack(getString(R.string.error_already_added))
                    }
                }
            }
            R.id.tvAddNot -> {
                etAddItemNot.requestFocus()
                if (etAddItemNot.text.toString().trim().isNotEmpty()) {
                    if (!itemListNot.contains(etAddItemNot.text.toString().trim())) {
                        itemListNot.add(etAddItemNot.text.toString().trim())
                        rvItemsNot.adapter!!.notifyDataSetChanged()
                        etAddItemNot.setText("")
                    } else {
                        view?.showSnack(getString(R.string.error_already_added))
                    }
                }
            }
            R.id.tvAddHigh -> {
                etAddHigh.requestFocus()
                if (etAddHigh.text.toString().trim().isNotEmpty()) {
                    if (!highlights.contains(etAddHigh.text.toString().trim())) {
                        highlights.add(etAddHigh.text.toString().trim())
                        rvHigh.adapter!!.notifyDataSetChanged()
                        etAddHigh.setText("")
                    } else {
                        view?.showSnack(getString(R.string.error_already_added))
                    }
                }
            }
            R.id.tvPlace -> {
                showPlacePicker()
            }
            // Unlike the other lists, a duplicate place is dropped silently and the place field is
            // cleared either way.
            R.id.tvAddPlace -> {
                if (tvPlace.text.toString().trim().isNotEmpty()) {
                    if (!placeList.contains(tvPlace.text.toString().trim())) {
                        placeList.add(tvPlace.text.toString().trim())
                        rvPlaces.adapter!!.notifyDataSetChanged()
                    }
                    tvPlace.text = ""
                }
            }
            // Dismisses the sheet after opening the next chooser, so the two can appear briefly
            // together.
            R.id.tvVideo -> {
                showVideoOptions()
                dialog?.dismiss()
            }
            R.id.tvImage -> {
                imagePicker.showImagePicker()
                dialog?.dismiss()
            }
            R.id.tvCancell -> {
                dialog?.dismiss()
            }
        }
    }

    /**
     * Set only by setDataFromBack. It decides what apiSuccessCreate does and whether getBundle
     * passes the saved data on.
     */
    private var isEdit = false
    /**
     * Fills createTripModel from the inputs the same way Save does, except that lists are written
     * only when non-empty and isFree is not touched. It then serialises the model into a Bundle
     * under "tripData".
     */
    private fun getBundle(): Bundle {
        etDescription.text.toString().apply {
            createTripModel.description = this
            createTripModel.welcomeMessage = etWelMsg.text.toString().trim()
            createTripModel.specialNotes = etSpecialNotes.text.toString().trim()
            createTripModel.regTermsAndCondition = etCondition.text.toString().trim()
            if (uploadImages.size > 1) {
                createTripModel.tripImages = uploadImages.subList(1, uploadImages.size)
            }
            if (placeList.isNotEmpty())
                createTripModel.placeIncluded = placeList
            if (itemListNot.isNotEmpty())
                createTripModel.notIncluded = itemListNot
            if (itemList.isNotEmpty())
                createTripModel.itemsIncluded = itemList
            if (highlights.isNotEmpty())
                createTripModel.highLights = highlights
        }
        val bundle = Bundle()
        bundle.putString("tripData", Gson().toJson(createTripModel))
            // When editing, the saved trip is passed on twice: as the original "tripSavedData"
            // string and as TripData JSON under "isEdit".
            if (isEdit){
                bundle.putString("tripSavedData", arguments?.getString("tripSavedData"))
                bundle.putString("isEdit", Gson().toJson(data))
            }
        return bundle
    }

    /**
     * Checks run in order and only the first failure is shown. Description and welcome message are
     * trimmed before checking, so input made only of whitespace fails.
     */
    private fun validateOk(): Boolean {
        when {
            etDescription.text.toString().trim().isEmpty() -> {
                view?.showSnack(R.string.error_empty_desc)
                return false
            }

            // A size below 2 means only the placeholder is present, so at least one uploaded photo
            // or video is required.
            uploadImages.size < 2 -> {
                view?.showSnack(getString(R.string.error_image_list))
                return false
            }

            etWelMsg.text.toString().trim().isEmpty() -> {
                view?.showSnack(R.string.error_empty_wel_msg)
                return false
            }

            else -> return true
        }
    }


    /**
     * The picked place comes back through onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE
     * and is written into tvPlace. If Play services are missing or need repair, the exception is
     * only printed and no picker opens.
     */
    private fun showPlacePicker() {
        val builder = PlacePicker.IntentBuilder()
        try {
            startActivityForResult(builder.build(activity!!), PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    /**
     * Both paths request the same permission with request code 20; onRequestPermissionsResult
     * opens the sheet once permission is granted. When permission is already granted, the sheet
     * opens at once.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    20
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    20
                )
            }
        } else {
            showAttachmentDialog()
        }
    }

    private fun showAttachmentDialog() {
        // A new sheet is created on every call and stored in dialog, so onClick dismisses the most
        // recent one.
        dialog = BottomSheetDialog(context!!)
        val sheetView = layoutInflater.inflate(R.layout.dialog_bottom, null)
        dialog?.setContentView(sheetView)
        val tvImage = dialog?.findViewById<TextView>(R.id.tvImage)
        val tvVideo = dialog?.findViewById<TextView>(R.id.tvVideo)
        val tvCancel = dialog?.findViewById<TextView>(R.id.tvCancell)

        tvImage?.setOnClickListener(this)
        tvVideo?.setOnClickListener(this)
        tvCancel?.setOnClickListener(this)
        dialog?.show()
    }

    /**
     * The entries in R.array.options are handled by position: 0 opens a gallery picker for mp4
     * video, 1 starts camera recording into a new file, 2 closes the chooser. Any exception while
     * building the dialog is only printed.
     */
    private fun showVideoOptions() {
        try {
            val options = resources.getStringArray(R.array.options)

            val builder = AlertDialog.Builder(context!!)
            builder.setItems(options, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (which == 0) {
                        val i =
                            Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        i.type = "video/mp4"
                        startActivityForResult(i, AppConstants.VIDEO_REQUEST_CODE_GALLERY)
                    } else if (which == 1) {
                        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        // The file must be assigned before getOutputMediaFileUri(), which
                        // dereferences videoFile with !!. getOutputMediaFile returns null if the
                        // directory cannot be created, and then no recording is started.
                        videoFile = getOutputMediaFile() ?: return
                        fileUri = getOutputMediaFileUri()
                        // EXTRA_DURATION_LIMIT is in seconds, so the camera stops recording after
                        // 20 seconds.
                        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
                        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                        takeVideoIntent.putExtra("android.intent.extra.focus", 1)
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                        startActivityForResult(
                            takeVideoIntent,
                            AppConstants.VIDEO_REQUEST_CODE_CAMERA
                        )
                    } else if (which == 2) {
                        dialog.dismiss()
                    }
                }
            })

            val alert = builder.create()
            alert.show()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * Builds a content URI for videoFile through FileProvider so the camera app can write to it.
     * The authority string must match a provider declared in the manifest.
     */
    fun getOutputMediaFileUri(): Uri {
        return FileProvider.getUriForFile(
            context!!,
            "com.norrilia.provider",
            videoFile!!
        )
    }

    /**
     * Returns a path in a subfolder of the public Pictures directory, creating the folder if
     * needed; null means the folder could not be created. The file itself is not created here.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), "GrintafyVideos")

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }
        // Create a media file name
        val timeStamp = SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.getDefault()
        ).format(Date())
        // The timestamp has one-second resolution, so two recordings started in the same second
        // get the same name.
        return File(
            mediaStorageDir.path + File.separator +
                    "VID_" + timeStamp + ".mp4"
        )
    }

    /**
     * Saves a video thumbnail as a JPEG at quality 100 and returns its file. A write error is only
     * printed, and the file is still returned.
     */
    private fun saveImageToExternalStoragePic(finalBitmap: Bitmap): File? {
        val root = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .toString()
        val myDir = File(root + "/Grintafy")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val generator = Random()
        var n = 10000
        // nextInt(10000) gives 0 to 9999, so the name is between Image-0.jpg and Image-9999.jpg. A
        // name already on disk is deleted first and then reused.
        n = generator.nextInt(n)
        val fname = "Image-$n.jpg"
        val file = File(myDir, fname)
        if (file.exists()) file.delete()
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }


    /**
     * Every result is first passed to imagePicker, which handles its own request codes. The rest
     * is handled only when the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                val place = PlaceAutocomplete.getPlace(activity!!, data)

                tvPlace.text = place.name.toString()

            } else if (requestCode == AppConstants.VIDEO_REQUEST_CODE_CAMERA) {
                    // For a recording, the video is read from videoFile, where the camera wrote
                    // it. The thumbnail saved into imageFile is later sent with the video in the
                    // same upload.
                    val bMap: Bitmap? = ThumbnailUtils.createVideoThumbnail(
                        videoFile!!.absolutePath,
                        Thumbnails.MINI_KIND
                    )
                    // Without a thumbnail the recording is not uploaded.
                    imageFile = saveImageToExternalStoragePic(bMap ?: return)
                    val videoPath = videoFile!!.absolutePath
                    checkLength(videoPath)
                    // Only videos under 61000 ms are accepted. For example, 60500 ms passes and
                    // 61000 ms shows the duration error. Accepted videos go to compress only when
                    // the network is active.
                    if (timeInMillisec < 61000) {
                        val viewContext = view?.context
                        if (viewContext != null && isNetworkActive(viewContext)) {
                            videoFile = (File(videoPath))
                            compress(videoPath)
                        } else
                            view?.showSnack(R.string.network_error)
                    } else {
                        view?.showSnack(getString(R.string.error_video_duration))
                    }
                } else if (requestCode == AppConstants.VIDEO_REQUEST_CODE_GALLERY) {
                if (data == null)
                    return

                // The gallery returns a content URI, which is turned into a file path for the
                // thumbnail, the duration check and the upload. Without a path or a thumbnail the
                // video is not uploaded.
                val path: String? = GetVideoPathUtils.getPath(activity!!, data.data) ?: return
                // Any failure to get a thumbnail ends the handling here, before a duration check
                // or upload.
                val bMap: Bitmap = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND) ?: return
                imageFile = saveImageToExternalStoragePic(bMap)
                val videoPath: String? = path
                checkLength(videoPath)
                if (timeInMillisec < 61000) {
                    val viewContext = view?.context
                    if (viewContext != null && isNetworkActive(viewContext)) {
                        videoFile = (File(videoPath!!))
                        compress(videoPath)
                    } else
                        view?.showSnack(R.string.network_error)
                } else {
                    view?.showSnack(getString(R.string.error_video_duration))
                }
            }
        }
    }

    /**
     * Reads the duration metadata and stores it in timeInMillisec. Any failure, such as an
     * unreadable file, is printed and leaves the field unchanged, and the retriever is only
     * released on success.
     */
    private fun checkLength(videoPath: String?) {
        if (videoPath != null) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(activity, Uri.fromFile(File(videoPath)))
                val time =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                timeInMillisec = time.toLong()

                retriever.release()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Integer division turns bytes into KB. For example, 15,000,000 bytes gives 14648 KB, which is
     * above 10240 and goes to transcoding. 8,000,000 bytes gives 7812 KB and is uploaded directly.
     * Both paths need imageFile to already hold the thumbnail.
     */
    fun compress(path: String) {
        val f = File(path)
        val originalFileSizeInBytes = f.length()
        val originalFileSizeInKb = originalFileSizeInBytes / 1024

        if (originalFileSizeInKb > 10240) {
            //videoFile  > 10MB
            val transcodingClass = TranscodingClass(activity)
            transcodingClass.setFile(path)
            val progressDialog = ProgressDialog(activity)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setMessage(getString(R.string.processing))
            progressDialog.setCancelable(false)
            progressDialog.max = 100
            progressDialog.progress = 0
            progressDialog.isIndeterminate = false
            progressDialog.show()
            // The non-cancelable dialog, with a 0 to 100 range, is handed to the transcoder to
            // report progress. The upload continues in getTranscoded.
            transcodingClass.startTranscode(progressDialog)

        } else {
            // Sets isVideo before the request so that apiSuccessImage labels the result "Video".
            // The thumbnail and the video go as two parts of one multipart request.
            isVideo = true
            val parts: HashMap<String, RequestBody> = HashMap()

                parts.put(
                    RetrofitUtils.imageToRequestBodyKey("imageToUpload", imageFile!!.name),
                    RetrofitUtils.imageToRequestBody(imageFile!!)
                )

                parts.put(
                    RetrofitUtils.imageToRequestBodyKey(
                        "videoToUpload", File(path).name),
                    RetrofitUtils.imageToRequestBody(File(path))
                )
            presenter.apiUploadImage(parts)
        }
    }

    private var isVideo = false

    /**
     * Called when a transcode ends. Only a pass uploads the thumbnail plus the transcoded file. A
     * failure, or no network at that moment, ends here without any message.
     */
    override fun getTranscoded(fileVideo: String?, isPass: Boolean?) {
        // Assumes isPass is never null.
        if (isPass!!) {
            isVideo = true
            val parts: HashMap<String, RequestBody> = HashMap()

                parts.put(
                    RetrofitUtils.imageToRequestBodyKey("imageToUpload", imageFile!!.name),
                    RetrofitUtils.imageToRequestBody(imageFile!!)
                )

            parts.put(
                RetrofitUtils.imageToRequestBodyKey("videoToUpload", File(fileVideo).name),
                RetrofitUtils.imageToRequestBody(File(fileVideo))
            )

            if (isNetworkActive(tvAddPlace.context)) {
                presenter.apiUploadImage(parts)
            }
        }
    }


    /**
     * Only request code 20 is handled. A grant opens the sheet and a denial shows the storage
     * permission message. An empty result array, which can happen when the request is interrupted,
     * also opens the sheet.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            20 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAttachmentDialog()
                } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    view?.context?.showMessageOKCancel(activity!!.getString(R.string.storage_permission))
                } else {
                    showAttachmentDialog()
                }
                return
            }
        }
    }

    /**
     * Images are downsampled into the external cache directory with 800 as the target size. When
     * that directory is unavailable, the original file goes straight to onImageSampled.
     */
    override fun onImageSelectedFromPicker(imageFile: File?) {
        imageFile?.let { file ->
            val internalPath = activity?.externalCacheDir?.absolutePath
            if (internalPath != null) {
                getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                getSampledImage.sampleImage(file.absolutePath, internalPath, 800)
            } else
                onImageSampled(file)
        }
    }

    /**
     * Holds the thumbnail of the current video. It is set in onActivityResult and read by compress
     * and getTranscoded. The parameter of onImageSampled shadows it.
     */
    private var imageFile: File? = null

    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            val options = BitmapFactory.Options()
            // inJustDecodeBounds fills only outWidth and outHeight, so the width check costs no
            // pixel decoding.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(it.absolutePath, options)
            // Images narrower than 800 pixels are rejected and not uploaded.
            if (options.outWidth < 800)
                view?.showSnack(getString(R.string.error_image_width))
            else {
                // isVideo is shared by image and video uploads. apiSuccessImage reads it when the
                // response arrives, so the label follows the most recently started upload.
                isVideo = false
                // upload data to server //hit at api
                val parts: HashMap<String, RequestBody> = HashMap()
                parts.put(
                    RetrofitUtils.imageToRequestBodyKey("imageToUpload", it.name),
                    RetrofitUtils.imageToRequestBody(it)
                )
                view?.context?.let { viewContext ->
                    if (isNetworkActive(viewContext))
                        presenter.apiUploadImage(parts)
                }
            }

        }
    }

    /**
     * Labels the result from isVideo, then inserts it at index 1, right after the add button. The
     * newest media therefore appear first. A null result makes `data!!` throw.
     */
    override fun apiSuccessImage(data: UploadImageResult?) {
        if (isVideo) {
            data?.mediaType = "Video"
        } else {
            data?.mediaType = "Image"
        }
        uploadImages.add(1, data!!)
        rvImages.adapter!!.notifyDataSetChanged()

    }

    /**
     * When editing, a "refreshCheckList" broadcast is sent through the activity and the activity
     * finishes. For a new trip, CheckListFragment is added on top of this screen with the new
     * trip's _id under "id" and kept on the back stack, so Back returns here.
     */
    override fun apiSuccessCreate(data: Data?) {
            if (isEdit){
                activity?.sendBroadcast(Intent("refreshCheckList"))
                activity?.finish()
            }else {
                //go to checklist fragment
                fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in, R.anim.slide_out,
                        R.anim.slide_left_in, R.anim.slide_out_right
                    )
                    ?.add(R.id.frameLayout, CheckListFragment().apply {
                        arguments = Bundle().apply {
                            putString("id", data?._id)
                        }
                    })
                    ?.addToBackStack(null)
                    ?.commit()
            }
    }

    override fun apiSuccessEdit(data: Data?) {
        Toast.makeText(context, getString(R.string.msg_updated), Toast.LENGTH_SHORT).show()
        // Unlike apiSuccessCreate, this uses LocalBroadcastManager, so only receivers registered
        // with it get "refreshTrips".
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("refreshTrips"))
        activity?.finish()
    }
    /**
     * loadingBox is created in init, so a call before onViewCreated does nothing.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    /**
     * Error body display is delegated to the activity extension, with this view as the anchor for
     * the message.
     */
    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    /**
     * Detaching here keeps later presenter callbacks from reaching a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }
}
