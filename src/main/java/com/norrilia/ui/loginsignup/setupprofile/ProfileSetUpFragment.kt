/*
 * Collects a new user's profile (name, email, optional city and picture, and either a password or
 * a Facebook id) and submits it through ProfileSetUpPresenter, which answers through the
 * ProfileSetUpContract.View methods below. A picked photo is previewed at once and uploaded
 * straight away. The UploadImageResult from that upload, or one built from the sign-up arguments,
 * is what the profile request later sends as profilePicURL. The presenter is attached in
 * onViewCreated and detached in onDestroy. On success the session values go into PrefsManager and
 * the user moves on to HomeActivity or back to the caller.
 */
package com.norrilia.ui.loginsignup.setupprofile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.HomeActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import java.io.File
import java.util.HashMap
import okhttp3.RequestBody
import okhttp3.ResponseBody

class ProfileSetUpFragment : Fragment(), View.OnClickListener, ImagePicker.ImagePickerListener,
    ProfileSetUpContract.View {
    /**
     * Created in onViewCreated from the view's context; while it is still null, showLoader does
     * nothing.
     */
    private var loadingBox: LoadingDialog? = null
    private val presenter = ProfileSetUpPresenter()
    private lateinit var imagePicker: ImagePicker
    /**
     * Holds the last finished upload or the prefilled Facebook picture. When non-null it is sent
     * as profilePicURL, and it stays null if no picture was ever chosen or supplied.
     */
    private var uploadImage: UploadImageResult? = null
    /**
     * Set once by setDataFromBack; it switches both validation and the request body between the
     * password field and facebookId.
     */
    private var isFB = false
    private var facebookId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before the click handlers below are set, since those handlers lead to presenter
        // requests.
        presenter.attachView(this)
        // The picker is built on this fragment, so its results come back through onActivityResult
        // below.
        imagePicker = ImagePicker(this)
        loadingBox = LoadingDialog(view.context)
        setToolBar()
        setClickEvents()
        setDataFromBack()
    }

    private fun setToolBar() {
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    // Prefills the form for a Facebook sign-up; the password fields are hidden in that case.
    private fun setDataFromBack() {
        // Any other type, including missing arguments, leaves the screen as a plain email and
        // password sign-up.
        if (arguments?.getString("type", "") == "FB") {
            isFB = true
            // A fresh result object, so the supplied picture is sent as profilePicURL even if no
            // new photo is picked; a later upload replaces it through apiSuccessImage.
            uploadImage = UploadImageResult()
            view!!.findViewById<TextView>(R.id.tvPass).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.rlPassword).visibility = View.GONE
            Glide.with(view!!.findViewById<TextView>(R.id.tvFinish).context)
                .load(arguments?.getString("image", ""))
                .apply(RequestOptions.circleCropTransform())
                .into(view!!.findViewById<ImageView>(R.id.ivImage))
            view!!.findViewById<EditText>(R.id.etName)
                .setText(arguments?.getString("name", ""))
            view!!.findViewById<EditText>(R.id.etEmail)
                .setText(arguments?.getString("email", ""))
            // The email field is locked only when the sign-up supplied one. An empty email stays
            // editable, because validateOk requires one.
            if (!arguments?.getString("email", "").isNullOrEmpty()){
                view!!.findViewById<EditText>(R.id.etEmail).isEnabled = false
            }
            facebookId = arguments?.getString("facebookId", "").toString()
            uploadImage!!.thumbnail = arguments?.getString("image", "")
            // The thumbnail is the image argument as given, while the original is a larger picture
            // of about 600 by 720, requested from the Graph service by the Facebook id.
            uploadImage!!.original = "http://graph.facebook.com/${arguments?.getString("facebookId", "")}/picture?height=720&width=600"
        } else {
            isFB = false
        }
    }

    private fun setClickEvents() {
        imagePicker.setImagePickerListener(this)
        view!!.findViewById<TextView>(R.id.tvFinish).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rlImage).setOnClickListener(this)
        // Checked means visible: masking is removed and the label switches to the hide text.
        // Unchecked puts a PasswordTransformationMethod back and shows the show text.
        view!!.findViewById<CheckBox>(R.id.cbPassword).setOnClickListener {
            val checkbox = view!!.findViewById<CheckBox>(R.id.cbPassword)
            val password = view!!.findViewById<EditText>(R.id.etPassword)
            if (!checkbox.isChecked) {
                checkbox.text = getString(R.string.show)
                password.transformationMethod = PasswordTransformationMethod()
            } else {
                checkbox.text = getString(R.string.hide)
                password.transformationMethod = null
            }
        }
    }

    /**
     * Opens the picker directly when storage write access is already granted. Otherwise it asks
     * with request code 20, and onRequestPermissionsResult opens the picker once access is
     * granted.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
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
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only code 20, this fragment's storage request, is handled; results for other codes are
        // ignored.
        if (requestCode == 20) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.showImagePicker()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // On denial a dialog explains why storage access is needed. view?.let skips the
                // dialog if the view is already gone.
                view?.let {
                    showMessageOKCancel(
                        it.context,
                        activity!!.getString(R.string.storage_permission)
                    )
                }
            } else {
                imagePicker.showImagePicker()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is passed to the picker, which reports a chosen file through
        // onImageSelectedFromPicker.
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rlImage -> checkPermissionStatus()
            R.id.tvFinish -> {
                // Validation runs before the network check, so field errors still show while
                // offline.
                if (validateOk()) {
                    if (isNetworkActive(view!!.findViewById<TextView>(R.id.tvFinish).context)) {
                        // The request body holds fullName, deviceToken and deviceType, then either
                        // facebookId or password, then optional keys only when they have values.
                        // For example, a Facebook sign-up with a blank city sends no city key.
                        val map = HashMap<String, String>()
                        map["fullName"] = view!!.findViewById<EditText>(R.id.etName).text.toString().trim()
                        map["deviceToken"] =
                            PrefsManager.get().getString("deviceToken", "")
                        map["deviceType"] = "ANDROID"
                        if (isFB) {
                            map["facebookId"] = facebookId
                        } else {
                            map["password"] =
                                view!!.findViewById<EditText>(R.id.etPassword).text.toString().trim()
                        }
                        if (uploadImage != null) {
                            // The map holds only strings, so the picture goes as JSON text of a
                            // TripImage built from the original and thumbnail URLs.
                            map["profilePicURL"] = Gson().toJson(
                                TripImage(uploadImage?.original, uploadImage?.thumbnail)
                            )
                        }
                        // validateOk has already rejected a blank email, so in practice this key
                        // is always sent.
                        if (view!!.findViewById<EditText>(R.id.etEmail).text.toString().trim()
                                .isNotEmpty()
                        ) {
                            map["email"] = view!!.findViewById<EditText>(R.id.etEmail).text.toString().trim()
                        }
                        if (view!!.findViewById<EditText>(R.id.etCity).text.toString().trim()
                                .isNotEmpty()
                        ) {
                            map["city"] = view!!.findViewById<EditText>(R.id.etCity).text.toString().trim()
                        }
                        presenter.apiProfileSetUp(map)
                    } else {
                        this.view?.showSnack(R.string.network_error)
                    }
                }
            }
        }
    }

    /**
     * Checks in order: name, email present, email format, then the password only when isFB is
     * false. The first failure sets an error on its field, focuses that field and returns false,
     * so only one error shows at a time.
     */
    private fun validateOk(): Boolean {

        if (view!!.findViewById<EditText>(R.id.etName).text.toString().trim()
                .isEmpty()
        ) {
            view!!.findViewById<EditText>(R.id.etName)
                .error = getString(R.string.error_empty_name)
            view!!.findViewById<EditText>(R.id.etName).requestFocus()
            return false
        }
        if (view!!.findViewById<EditText>(R.id.etEmail).text.toString().trim()
                .isEmpty()
        ) {
            view!!.findViewById<EditText>(R.id.etEmail)
                .error = getString(R.string.please_enter_your_email_addr)
            view!!.findViewById<EditText>(R.id.etEmail).requestFocus()
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(view!!.findViewById<EditText>(R.id.etEmail).text.toString().trim())
                .matches()
        ) {
            view!!.findViewById<EditText>(R.id.etEmail)
                .error = getString(R.string.email_validation_msg)
            view!!.findViewById<EditText>(R.id.etEmail).requestFocus()
            return false
        }
        if (!isFB) {
            if (view!!.findViewById<EditText>(R.id.etPassword).text.toString().trim()
                    .isEmpty()
            ) {
                view!!.findViewById<EditText>(R.id.etPassword)
                    .error = activity!!.getString(R.string.please_enter_password)
                view!!.findViewById<EditText>(R.id.etPassword).requestFocus()
                return false
            }
            // Length is counted after trimming, so "  abc12  " counts 5 and fails. A 6-character
            // password passes, 15 passes and 16 fails.
            if (view!!.findViewById<EditText>(R.id.etPassword).text.toString().trim()
                    .length !in 6..15
            ) {
                view!!.findViewById<EditText>(R.id.etPassword)
                    .error = activity!!.getString(R.string.short_password)
                view!!.findViewById<EditText>(R.id.etPassword).requestFocus()
                return false
            }
        }
        return true
    }

    /**
     * The preview appears before the upload finishes; uploadImage changes only when
     * apiSuccessImage arrives.
     */
    override fun onImageSelectedFromPicker(imageFile: File?) {
        if (imageFile != null) {
            Glide.with(view!!.findViewById<TextView>(R.id.tvFinish).context).load(imageFile)
                .apply(RequestOptions.circleCropTransform())
                .into(view!!.findViewById<ImageView>(R.id.ivImage))
            val map = HashMap<String, RequestBody>()
            // RetrofitUtils builds the multipart part key from the field name imageToUpload and
            // the file name.
            map[RetrofitUtils.imageToRequestBodyKey("imageToUpload", imageFile.name)] =
                RetrofitUtils.imageToRequestBody(imageFile)
            // When offline the image is previewed but not uploaded, so uploadImage keeps its
            // earlier value and the profile request carries the older picture or none.
            if (isNetworkActive(view!!.findViewById<TextView>(R.id.tvFinish).context)) {
                presenter.apiUploadImage(map)
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody,view)
    }

    override fun apiSuccess(data: UserData?) {
        // The access token is stored with a "bearer " prefix, and the login status is set to 1
        // before the user data is saved.
        PrefsManager.get().save(AppConstants.APP_TOKEN, "bearer ${data?.accessToken}")
        PrefsManager.get().save(AppConstants.LOGIN_STATUS, 1)
        PrefsManager.get().save(AppConstants.USER_DATA, data)
        // The Stripe flag is saved as false whenever data is null.
        PrefsManager.get().save(
            AppConstants.STRIPE_STATUS,
            data != null && data.stripeVerified
        )
        // With an isGuest argument, only the host activity is closed, returning to the caller now
        // logged in. Otherwise HomeActivity starts and finishAffinity closes the sign-up
        // activities beneath it.
        if (arguments?.containsKey("isGuest") == true) {
            activity?.finish()
        } else {
            startActivity(Intent(context, HomeActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            activity?.finishAffinity()
        }
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
        // Replaces any prefilled picture with the uploaded one, which the next profile request
        // sends as profilePicURL.
        uploadImage = data!!
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attachView in onViewCreated.
        presenter.detachView()
    }
}
