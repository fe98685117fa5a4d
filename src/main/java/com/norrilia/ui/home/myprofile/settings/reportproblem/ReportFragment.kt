/*
 * Screen where the user describes a problem, can attach a picture, and submits a report. Tapping
 * the image area checks storage permission and then opens the picker. The picked file is
 * downsampled into the external cache, previewed, and uploaded at once through the presenter. A
 * successful upload is kept in uploadImage and, on submit, added to the report as JSON. Presenter
 * results come back through the ReportContract.View callbacks, which show the loader, errors, or a
 * toast before navigating back.
 */
package com.norrilia.ui.home.myprofile.settings.reportproblem

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSomeWWerror

import java.io.File
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_report.*

import okhttp3.RequestBody
import okhttp3.ResponseBody

class ReportFragment : Fragment(), ReportContract.View, ImagePicker.ImagePickerListener,
    View.OnClickListener, GetSampledImage.OnImageSampledListener {

    /**
     * Created with the fragment and attached to it in init, so network results are delivered to
     * this view.
     */
    private val presenter = ReportPresenter()
    private var loadingBox: LoadingDialog? = null
    private lateinit var imagePicker: ImagePicker
    private lateinit var getSampledImage: GetSampledImage
    /**
     * Holds the most recent successful upload and is null until one arrives; while it is null the
     * report is sent with no image entry.
     */
    private var uploadImage: UploadImageResult? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolBar()
        // init must run before clickEvents, because clickEvents uses the lateinit imagePicker that
        // init assigns.
        init(view)
        clickEvents()
    }

    private fun init(view: View) {
        imagePicker = ImagePicker(this)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        getSampledImage = GetSampledImage()
    }

    private fun clickEvents() {
        imagePicker.setImagePickerListener(this)
        rlImage.setOnClickListener(this)
        tvSubmit.setOnClickListener(this)
    }

    /**
     * Callback from ImagePicker; a null file is ignored, so cancelling the pick changes nothing.
     */
    override fun onImageSelectedFromPicker(imageFile: File?) {
        imageFile?.let {
            val externalCacheDir = activity?.externalCacheDir?.absolutePath
            // When externalCacheDir is null, the elvis branch passes the unsampled file straight
            // to onImageSampled.
            externalCacheDir?.let {
                // A new sampler is made for each pick and this fragment is registered as its
                // listener, so the sampled file arrives in onImageSampled.
                getSampledImage = GetSampledImage()
                getSampledImage.setListener(this@ReportFragment)
                getSampledImage.sampleImage(imageFile.absolutePath, it, 800)
            } ?: onImageSampled(imageFile)
        }
    }

    private fun setToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Updates the preview and then uploads right away. With no network the preview still changes,
     * but nothing is sent and uploadImage keeps its previous value.
     */
    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            Glide.with(this).load(it).into(ivLeaderImage)
            val map: HashMap<String, RequestBody> = HashMap()
            // The multipart key is built from the field name imageToUpload and the file name.
            map[RetrofitUtils.imageToRequestBodyKey("imageToUpload", it.name)] =
                RetrofitUtils.imageToRequestBody(it)
            if (isNetworkActive(ivLeaderImage.context)) {
                presenter.apiUploadImage(map)
            }
        }
    }


    /**
     * Only stored here; it is read when the report is submitted.
     */
    override fun apiSuccessImage(data: UploadImageResult?) {
        uploadImage = data!!
    }

    override fun onClick(clickedView: android.view.View?) {
        when (clickedView?.id) {
            R.id.rlImage -> {
                checkPermissionStatus()
            }
            // The form map is built only after both text fields pass validateOk.
            R.id.tvSubmit -> {
                if (validateOk()) {
                    val map = HashMap<String, String>()
                    // The description text is sent under the email key and the problem text under
                    // the subject key.
                    map["email"] = etDescription.text.toString().trim()
                    map["subject"] = etProblem.text.toString().trim()
                    // An image entry is added only after an upload has succeeded.
                    if (uploadImage!=null){
                        // The original and the thumbnail are wrapped in TripImage and serialized
                        // into one JSON string.
                        map["image"] = Gson().toJson(TripImage(uploadImage?.original,uploadImage?.thumbnail))
                    }

                    // There is no network check here, unlike the image upload; offline failures go
                    // to apiFaliure.
                    presenter.apiReport(map)

                }
            }
        }
    }


    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's storage
     * request.
     */
    private val imagePermissionCode = 20

    /**
     * Opens the picker at once if write-storage permission is already granted; otherwise it asks,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    imagePermissionCode
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    imagePermissionCode
                )
            }
        } else {
            imagePicker.showImagePicker()

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Only imagePermissionCode is handled; results for any other request code are ignored.
        when (requestCode) {
            imagePermissionCode -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imagePicker.showImagePicker()
                } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The explanation dialog is shown only while the fragment still has a context.
                    context?.let {
                        showMessageOKCancel(
                            it,
                            getString(R.string.storage_permission)
                        )
                    }
                } else {
                    // Reached when grantResults is empty, so a cancelled request still opens the
                    // picker.
                    imagePicker.showImagePicker()
                }
                return
            }

        }
    }


    /**
     * Forwards every activity result to imagePicker unfiltered, leaving request-code matching to
     * it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun showLoader(isLoading: Boolean) {
        // Does nothing when loadingBox is null.
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        // The generic error is shown only while the fragment has a view.
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        context?.let { displayApiError(it, errorBody, view) }
    }

    override fun apiSuccess() {
        // Confirms the report, then leaves the screen.
        Toast.makeText(context, getString(R.string.msg_reported), Toast.LENGTH_SHORT).show()
        activity?.onBackPressed()
    }

    /**
     * The problem field is checked before the description, so when both are blank only the problem
     * field gets the error and focus.
     */
    private fun validateOk(): Boolean {
        when {
            etProblem.text.toString().trim().isEmpty() -> {
                etProblem.error = getString(R.string.error_enter_problem)
                etProblem.requestFocus()
                return false
            }
            etDescription.text.toString().trim().isEmpty() -> {
                etDescription.error = getString(R.string.error_enter_des)
                etDescription.requestFocus()
                return false
            }
        }
        return true
    }

}
