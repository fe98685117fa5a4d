/*
 * Adds or edits one trip leader and reports the result to the leader list. onCreate wires a
 * view-less PickerFragment to this activity's ImagePicker, fills the fields when editing and sets
 * up Save, which checks the fields and the network before calling apiAddLeader. A picked photo is
 * first sampled into the external cache, then uploaded. The upload's result goes into `image`,
 * which apiAddLeader later reads. A new photo is therefore only part of the save once its upload
 * has succeeded. The same LoadingDialog covers both the upload and the save call.
 */
package com.norrilia.ui.home.createtrip.leader

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.backend.LeaderAdd
import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.ProfilePicURL
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.RetrofitUtils
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.File

import kotlinx.android.synthetic.main.activity_add_leader.*

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds a leader to the trip given by the "id" extra, or edits one when "isEdit" is present (then
 * "idData" is the leader's id and "name", "pro", "des" and "image" its current values). The saved
 * leader is sent in the "refreshLeader" broadcast under "leaderData" and the screen closes.
 */
class AddLeaderActivity : AppCompatActivity(), ImagePicker.ImagePickerListener,
        GetSampledImage.OnImageSampledListener {

    /**
     * Created in onCreate, before any request can start, and shown by both the upload and the save
     * request.
     */
    private var loadingBox: LoadingDialog? = null
    /**
     * The leader's photo: the current one when editing, then whatever was uploaded last.
     */
    private var image: ProfilePicURL? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_leader)
        loadingBox = LoadingDialog(this)
        // The listener is set on every creation, so a picker fragment found again by its tag
        // reports to this activity instance.
        pickerFragment().imagePicker.setImagePickerListener(this)
        setData()
        toolbar.setNavigationOnClickListener { onBackPressed() }
        ivImage.setOnClickListener { pickerFragment().imagePicker.showImagePicker() }
        tvSave.setOnClickListener {
            // Nothing is sent unless validation passes first and the network check passes second.
            if (validateOk()) {
                if (isNetworkActive()) apiAddLeader() else tvSave.showSnack(R.string.network_error)
            }
        }
    }

    /**
     * ImagePicker starts its requests from a fragment, so a fragment without a view is kept in
     * this activity for it.
     */
    private fun pickerFragment(): PickerFragment {
        // Reusing the fragment stored under PICKER_TAG keeps one picker per activity, including
        // one the FragmentManager restored after recreation.
        val found = supportFragmentManager.findFragmentByTag(PICKER_TAG) as PickerFragment?
        if (found != null) return found
        val fragment = PickerFragment()
        // commitNow attaches the fragment before returning, so the caller can start the picker
        // from it straight away.
        supportFragmentManager.beginTransaction().add(fragment, PICKER_TAG).commitNow()
        return fragment
    }

    private fun setData() {
        // Only the presence of "isEdit" is checked, not its value.
        if (intent.hasExtra("isEdit")) {
            etName.setText(intent.getStringExtra("name"))
            etProfession.setText(intent.getStringExtra("pro"))
            etDescription.setText(intent.getStringExtra("des"))
            // When there is no "image" extra, Gson returns null. `image` then stays null and the
            // save sends no photo unless one is uploaded.
            image = Gson().fromJson(intent.getStringExtra("image"), ProfilePicURL::class.java)
            Glide.with(this).load(image?.thumbnail).into(ivImage)
        }
    }

    /**
     * The checks run in order: name, then profession, then description. Only the first blank
     * field, where whitespace alone counts as blank, gets the message and focus.
     */
    private fun validateOk(): Boolean {
        when {
            etName.text.toString().trim().isEmpty() -> {
                tvSave.showSnack(R.string.error_empty_name)
                etName.requestFocus()
                return false
            }
            etProfession.text.toString().trim().isEmpty() -> {
                tvSave.showSnack(R.string.error_empty_profession)
                etProfession.requestFocus()
                return false
            }
            etDescription.text.toString().trim().isEmpty() -> {
                tvSave.showSnack(R.string.error_enter_des)
                etDescription.requestFocus()
                return false
            }
        }
        return true
    }

    private fun apiAddLeader() {
        val leaderAdd = LeaderAdd()
        leaderAdd.tripId = intent.getStringExtra("id")
        // Only an edit names the leader; without an id the backend adds a new one.
        leaderAdd.leaderId = intent.getStringExtra("idData")
        leaderAdd.name = etName.text.toString().trim()
        leaderAdd.profession = etProfession.text.toString().trim()
        leaderAdd.desc = etDescription.text.toString().trim()
        // With no photo current or uploaded, `image` is null and the request carries no image.
        leaderAdd.image = image?.let { TripImage(it.original, it.thumbnail) }

        // Both callbacks hide the loader before doing anything else.
        loadingBox?.setLoading(true)
        // When no token is stored, an empty string is sent.
        RetrofitClient.getApi().apiAddLeader(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), leaderAdd)
                .enqueue(object : Callback<DeleteData> {
                    override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                        loadingBox?.setLoading(false)
                        if (response.isSuccessful) {
                            // The list screen matches the leader by _id: the backend's id for a
                            // new leader, the edited leader's own id otherwise.
                            val leader = Leader(
                                    image = image,
                                    _id = response.body()?.data?._id ?: leaderAdd.leaderId,
                                    desc = leaderAdd.desc,
                                    profession = leaderAdd.profession,
                                    name = leaderAdd.name)
                            // A local broadcast reaches only receivers registered through
                            // LocalBroadcastManager in this app. The leader travels as a JSON
                            // string.
                            LocalBroadcastManager.getInstance(this@AddLeaderActivity)
                                    .sendBroadcast(Intent("refreshLeader").putExtra("leaderData", Gson().toJson(leader)))
                            // The screen closes only on success. After an error it stays open with
                            // the entered values, so Save can be tried again.
                            finish()
                        } else {
                            displayApiError(response.errorBody(), tvSave)
                        }
                    }

                    override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                        loadingBox?.setLoading(false)
                        tvSave.showSomeWWerror()
                    }
                })
    }

    /**
     * A null file is ignored. When there is no external cache directory, the picked file goes to
     * onImageSampled and is uploaded unsampled.
     */
    override fun onImageSelectedFromPicker(imageFile: File?) {
        imageFile?.let {
            val imageDirectory = externalCacheDir?.absolutePath
            if (imageDirectory != null) {
                val getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                // The sampled copy is written into the external cache. The listener's
                // onImageSampled then continues with the upload.
                getSampledImage.sampleImage(it.absolutePath, imageDirectory, 800)
            } else {
                onImageSampled(it)
            }
        }
    }

    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            // When offline, the picked photo is dropped and has to be picked again.
            if (!isNetworkActive()) {
                tvSave.showSnack(R.string.network_error)
                return
            }
            val params: HashMap<String, RequestBody> = HashMap()
            // The file is sent as one multipart part under the "imageToUpload" field, carrying its
            // own file name.
            params[RetrofitUtils.imageToRequestBodyKey("imageToUpload", it.name)] = RetrofitUtils.imageToRequestBody(it)
            loadingBox?.setLoading(true)
            RetrofitClient.getApi().apiUploadImage(params).enqueue(object : Callback<UploadImage> {
                override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
                    loadingBox?.setLoading(false)
                    if (response.isSuccessful) {
                        val data = response.body()?.data
                        // `image` is replaced only on success, so a failed upload keeps the
                        // previous photo for the save.
                        image = ProfilePicURL(data?.thumbnail, data?.original)
                        Glide.with(this@AddLeaderActivity).load(data?.thumbnail).into(ivImage)
                    } else {
                        displayApiError(response.errorBody(), tvSave)
                    }
                }

                override fun onFailure(call: Call<UploadImage>?, t: Throwable?) {
                    loadingBox?.setLoading(false)
                    tvSave.showSomeWWerror()
                }
            })
        }
    }

    /**
     * Holds the ImagePicker and passes the picker's results on to it.
     */
    class PickerFragment : Fragment() {
        /**
         * The picker is built around this fragment, which starts its requests and receives the
         * results.
         */
        val imagePicker = ImagePicker(this)

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Every result is passed on after the framework's own handling.
            imagePicker.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * The tag under which pickerFragment stores and finds the picker fragment.
         */
        private const val PICKER_TAG = "imagePicker"
    }
}
