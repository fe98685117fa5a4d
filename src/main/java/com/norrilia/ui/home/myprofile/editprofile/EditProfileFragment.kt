/*
 * Shows a profile edit form filled from the user record cached in PrefsManager, checks the edited
 * fields, and sends them as a string map through EditProfilePresenter. A picked photo goes from
 * ImagePicker to GetSampledImage, which downsamples it into the external cache, and is then
 * uploaded if the network is active. The presenter's apiSuccessImage keeps that result in
 * uploadImage, and the next update request embeds it as a JSON TripImage. The presenter is
 * attached in onViewCreated and detached in onDestroy. After a successful update the new record
 * replaces the cached one, an "updateUserData" broadcast is sent and the screen closes.
 */
package com.norrilia.ui.home.myprofile.editprofile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.File

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import okhttp3.RequestBody
import okhttp3.ResponseBody

class EditProfileFragment : Fragment(), View.OnClickListener, EditProfileContract.View,
    ImagePicker.ImagePickerListener, GetSampledImage.OnImageSampledListener {

    /**
     * Created with the fragment but only usable between attachView in onViewCreated and detachView
     * in onDestroy.
     */
    private val presenter = EditProfilePresenter()
    private lateinit var imagePicker: ImagePicker
    private lateinit var getSampledImage: GetSampledImage
    /**
     * Nullable, so a showLoader call made before onViewCreated does nothing instead of failing.
     */
    private var loadingBox: LoadingDialog? = null
    private var userData: UserData? = null
    /**
     * Stays null until an image upload succeeds. While it is null the update request has no
     * profilePicURL key, so the stored picture is not part of that request.
     */
    private var uploadImage: UploadImageResult? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        imagePicker = ImagePicker(this)
        getSampledImage = GetSampledImage()
        loadingBox = LoadingDialog(view.context)
        setToolbar()
        setData(view)
        clickEvents()
    }

    private fun clickEvents() {
        imagePicker.setImagePickerListener(this)
        rlImage.setOnClickListener(this)
        tvUpdate.setOnClickListener(this)
    }

    private fun setData(view: View) {
        // The cached record may be missing, so every read below is null-safe.
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        // Loads the original-size picture as a circle, and shows the ring drawable if the load
        // fails.
        Glide.with(view.context).load(userData?.profilePicURL?.original).apply(
            RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)
        ).into(ivImage)
        etName.setText(userData?.fullName)
        etEmail.setText(userData?.email)
        etCity.setText(userData?.city)
        etHomeTown.setText(userData?.homeTown)
        etBio.setText(userData?.bio)
        etNumber.setText(userData?.mobileNo)
        if (!userData?.countryCode.isNullOrEmpty()) {
            // The stored code keeps its plus sign, so "+91" becomes 91 before it is handed to the
            // country picker.
            ccp.setCountryForPhoneCode(userData?.countryCode?.removePrefix("+")?.toInt()!!)
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with code 20, which onRequestPermissionsResult matches. Both
     * rationale branches make the same request. Only an already granted permission opens the
     * picker directly.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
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
            imagePicker.showImagePicker()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            20 -> {
                // Granted opens the picker and denied shows the storage message. An empty
                // grantResults array skips both checks and still opens the picker through the
                // final else.
                if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    imagePicker.showImagePicker()
                } else if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_DENIED))
                    view?.context?.let {
                        it.showMessageOKCancel(
                            activity!!.getString(R.string.storage_permission)
                        )
                    }
                else {
                    imagePicker.showImagePicker()
                }
            }
        }
    }


    override fun onClick(clickedView: View?) {
        when (clickedView?.id) {
            R.id.rlImage ->
                checkPermissionStatus()
            R.id.tvUpdate ->
                if (validateOk()) {
                    if (tvUpdate.context.isNetworkActive()) {
                        // Every field is trimmed and sent even when empty, so a cleared optional
                        // field goes to the server as "".
                        val param = HashMap<String, String>()
                        param["fullName"] = etName.text.toString().trim()
                        param["email"] = etEmail.text.toString().trim()
                        param["city"] = etCity.text.toString().trim()
                        param["homeTown"] = etHomeTown.text.toString().trim()
                        param["bio"] = etBio.text.toString().trim()
                        param["mobileNo"] = etNumber.text.toString().trim()
                        // Sent with its plus sign, for example "+91", the same form that setData
                        // strips when it reads the value back.
                        param["countryCode"] = ccp.selectedCountryCodeWithPlus
                        if (uploadImage != null) {
                            param["profilePicURL"] =
                                Gson().toJson(
                                    TripImage(
                                        uploadImage?.original,
                                        uploadImage?.thumbnail
                                    )
                                )
                        }
                        presenter.apiEditProfile(param)
                    } else {
                        view?.showSnack(R.string.network_error)
                    }
                }
        }
    }

    /**
     * Checks the rules in order, and the first one that fails sets its error on that field,
     * focuses it and returns false. Name is required. Email and number are optional but must be
     * valid when filled in. The number must be digits with at least one nonzero digit, must not
     * start with 0, and must be at least 6 characters. Example: "012345" passes the regex but
     * fails the leading-zero rule, "12345" fails the length rule, and "123456" passes.
     */
    private fun validateOk(): Boolean {
        when {
            etName.text.toString().trim().isEmpty() -> {
                etName.error = getString(R.string.error_empty_name)
                etName.requestFocus()
                return false
            }
            etEmail.text.toString().trim().isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString().trim()).matches() -> {
                etEmail.error = getString(R.string.email_validation_msg)
                etEmail.requestFocus()
                return false
            }
            etNumber.text.toString().length > 0 && !etNumber.text.toString().trim()
                .matches("[0]*[1-9][0-9]*".toRegex()) -> {
                etNumber.requestFocus()
                etNumber.error = getString(R.string.eror_valid_number)
                return false
            }
            etNumber.text.toString().startsWith("0") -> {
                etNumber.requestFocus()
                etNumber.error = getString(R.string.eror_valid_number)
                return false
            }
            etNumber.text.toString().trim().length < 6 && etNumber.text.toString().length > 0 -> {
                etNumber.requestFocus()
                etNumber.error = getString(R.string.length_msg)
                return false
            }
        }
        return true
    }

    /**
     * Every activity result goes to imagePicker, and this method does no request-code check of its
     * own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    private fun setToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    /**
     * The record is saved before the broadcast, so the cache already holds the new data when the
     * broadcast goes out.
     */
    override fun apiSuccess(data: UserData?) {
        view?.showSnack(getString(R.string.msg_updated_profile))
        PrefsManager.get().save(AppConstants.USER_DATA, data)
        activity?.sendBroadcast(Intent("updateUserData"))
        activity?.onBackPressed()
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
        // Kept for the next update request. The !! makes a null result throw here.
        this.uploadImage = data!!
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun onImageSelectedFromPicker(imageFile: File?) {
        if (imageFile != null) {
            // Downsample into the external cache when it is available, otherwise use the file as is
            activity?.externalCacheDir?.absolutePath?.let {
                // A fresh sampler is created for each pick, and this fragment registers as its
                // listener, so onImageSampled receives the sampled file.
                getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                getSampledImage.sampleImage(imageFile.absolutePath, it, 800)
            } ?: onImageSampled(imageFile)

        }
    }

    /**
     * Reached from the sampler or directly with the original file when there is no external cache.
     */
    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            // The preview changes right away, before any upload result arrives.
            Glide.with(tvUpdate.context).load(imageFile)
                .apply(RequestOptions.circleCropTransform())
                .into(ivImage)
            val map = HashMap<String, RequestBody>()
            // The multipart key is built from the field name "imageToUpload" and the file name.
            map[RetrofitUtils.imageToRequestBodyKey(
                "imageToUpload",
                imageFile.name
            )] = RetrofitUtils.imageToRequestBody(imageFile)
            // With no network the upload is skipped without a message. uploadImage then keeps its
            // earlier value, so a later update does not carry this photo.
            if (tvUpdate.context.isNetworkActive())
                presenter.apiUploadImage(map)
        }
    }

}
