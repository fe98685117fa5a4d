/*
 * Opens as a title-less dialog: onViewCreated attaches the presenter, builds the image picker and
 * fills the fields from the stop, then wires the buttons. A picked image passes through
 * GetSampledImage, is uploaded by FoursquarePresenter and lands in uploadImages, which the
 * horizontal ImagesAdapter shows. The tick builds a new DivisionList from the fields and the list,
 * hands it to the listener and closes. Cancel closes with nothing sent.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.foursquare.MainPojo
import com.norrilia.model.tripdetail.ProfilePicURL
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.ImagesAdapter
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.dialog_add_venue.*

import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Edits one itinerary stop: its time, its note and its images. The stop arrives as JSON in the
 * "dataToEdit" argument, and the edited copy goes back through OnItineraryEditListener.
 */
class EditActivityDialogFragment : DialogFragment(), FoursquareContract.View,
        ImagePicker.ImagePickerListener, GetSampledImage.OnImageSampledListener {

    /**
     * Receives a new DivisionList, not the one parsed from the argument.
     */
    interface OnItineraryEditListener {
        fun onItineraryEdited(divisionList: DivisionList)
    }

    /**
     * If no listener is set, the tick still closes the dialog and the edit is lost.
     */
    private var listener: OnItineraryEditListener? = null
    private val presenter = FoursquarePresenter()
    /**
     * Built in onViewCreated; onActivityResult forwards to it.
     */
    private lateinit var imagePicker: ImagePicker
    private var loadingBox: LoadingDialog? = null
    /**
     * The stop as parsed from "dataToEdit"; it is null when the argument is missing, which leaves
     * the fields empty.
     */
    private var data: DivisionList? = null
    /**
     * Slot 0 is the placeholder for the "add image" tile, as ImagesAdapter expects. The stop's
     * images sit from index 1 onward.
     */
    private val uploadImages = ArrayList<UploadImageResult>()

    fun setListener(listener: OnItineraryEditListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style applies before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_add_venue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        imagePicker = ImagePicker(this)
        imagePicker.setImagePickerListener(this)
        setData()
        clickEvents()
    }

    private fun setData() {
        data = Gson().fromJson(arguments?.getString("dataToEdit"), DivisionList::class.java)
        tvTime.text = data?.time
        etNote.setText(data?.description)
        // Cleared first because setData runs on every view creation, and the placeholder must stay
        // at index 0.
        uploadImages.clear()
        uploadImages.add(UploadImageResult())
        // Existing images come in after the placeholder, each marked "Image".
        data?.image?.forEach {
            uploadImages.add(UploadImageResult(thumbnail = it.thumbnail, original = it.original, mediaType = "Image"))
        }
        rvImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvImages.adapter = ImagesAdapter(context, uploadImages, object : ImagesAdapter.OnItemClickListener {
            override fun onItemClick() {
                // Six entries are the placeholder plus five images, the most a stop can hold.
                if (uploadImages.size == 6) {
                    rvImages.showSnack(getString(R.string.add_five_items))
                } else {
                    imagePicker.showImagePicker()
                }
            }
        })
    }

    private fun clickEvents() {
        tvTime.setOnClickListener { showTimePicker(tvTime) }
        ivCancel.setOnClickListener {
            it.hideKeyboard(it.context)
            dismiss()
        }
        ivTick.setOnClickListener {
            // Checks run in order: a blank note is reported before a missing time.
            if (etNote.text.toString().trim().isEmpty()) {
                Toast.makeText(context, getString(R.string.error_note), Toast.LENGTH_SHORT).show()
            } else if (tvTime.text.toString().isEmpty()) {
                Toast.makeText(context, getString(R.string.error_time), Toast.LENGTH_SHORT).show()
            } else {
                // Venue and transport fields are carried over unchanged; only time, note and
                // images are edited here.
                val edited = DivisionList()
                edited.venue = data?.venue
                // A null flag counts as false.
                edited.isTransport = data?.isTransport == true
                edited.transMode = data?.transMode
                edited.time = tvTime.text.toString()
                edited.description = etNote.text.toString().trim()
                // Starting at 1 skips the placeholder: with three entries, indexes 1 and 2 become
                // the stop's two images.
                for (i in 1 until uploadImages.size) {
                    edited.image.add(ProfilePicURL(uploadImages[i].thumbnail, uploadImages[i].original))
                }
                listener?.onItineraryEdited(edited)
                it.hideKeyboard(it.context)
                dismiss()
            }
        }
    }

    private fun showTimePicker(tvTime: TextView) {
        val calendar = Calendar.getInstance()
        // The picker starts at the current time, not the stop's, and shows a 12-hour clock, but
        // the label is written in 24-hour form: 2:05 PM becomes "14:05".
        val timePicker = TimePickerDialog(context,
                TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                    tvTime.text = String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute)
                },
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        timePicker.setTitle(getString(R.string.select_timee))
        timePicker.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker's request results reach ImagePicker only through this forward.
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onImageSelectedFromPicker(imageFile: File?) {
        imageFile?.let {
            // The picked image is sampled into the external cache; without one the original is
            // uploaded.
            val imageDirectory = activity?.externalCacheDir?.absolutePath
            if (imageDirectory != null) {
                val getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                // The sampled file comes back through onImageSampled.
                getSampledImage.sampleImage(it.absolutePath, imageDirectory, 800)
            } else {
                onImageSampled(it)
            }
        }
    }

    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            val params: HashMap<String, RequestBody> = HashMap()
            // One multipart part, keyed from "imageToUpload" and the file's name.
            params[RetrofitUtils.imageToRequestBodyKey("imageToUpload", it.name)] = RetrofitUtils.imageToRequestBody(it)
            val viewContext = view?.context
            // When offline, or once the view is gone, nothing is uploaded and the picked image is
            // dropped.
            if (viewContext != null && viewContext.isNetworkActive()) {
                presenter.apiUploadImage(params)
            } else {
                view?.showSnack(R.string.network_error)
            }
        }
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
        data?.mediaType = "Image"
        // The newest upload goes right after the placeholder.
        uploadImages.add(1, data!!)
        // Inserting at index 1 puts uploads newest first: after uploading A and then B, the list
        // reads placeholder, B, A, then the stop's earlier images. The safe calls skip the refresh
        // when the view is gone, but the list still keeps the upload.
        rvImages?.adapter?.notifyDataSetChanged()
    }

    override fun apiSuccess(data: MainPojo?) {
    }

    override fun showLoader(isLoading: Boolean) {
        // The presenter's loader drives the non-cancellable LoadingDialog.
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, a late upload reply never reaches the closed dialog.
        presenter.detachView()
    }
}
