/*
 * Lets the user build an accommodation package from a name, a description, a whole-number price
 * and at least one uploaded image, then hands it to the previous screen as an EventBus post.
 * Adding an image runs as a chain: a tap on the adapter's add tile checks storage permission,
 * ImagePicker returns a file, GetSampledImage writes a smaller copy into the external cache, and
 * the presenter uploads it and calls apiSuccessImage. Results build up in uploadImages, a list the
 * RecyclerView adapter shares, so each change is followed by notifyDataSetChanged. When a JSON
 * package arrives in the "data" argument, the form is prefilled for editing.
 */
package com.norrilia.ui.home.createtrip.addownpackage

import com.norrilia.utils.requireView
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.tripdetail.AccomodationPackage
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
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.File

import kotlinx.android.synthetic.main.fragment_add_custom_package.*

import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class AddOwnPackageFragment : Fragment(), AddOwnPackageContract.View,
        GetSampledImage.OnImageSampledListener, ImagePicker.ImagePickerListener {

    /**
     * Shared with ImagesAdapter; index 0 holds an empty UploadImageResult for the add tile, and
     * uploaded or prefilled images follow it.
     */
    private val uploadImages = ArrayList<UploadImageResult>()
    private lateinit var getSampledImage: GetSampledImage
    private var loadingBox: LoadingDialog? = null
    private lateinit var imagePicker: ImagePicker
    private val presenter = AddOwnPresenter()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_custom_package, container, false)
    }

    /**
     * Order matters: init attaches the presenter, and setImagesAdapter clears the list, seeds the
     * placeholder and installs the adapter before getDataFromBack appends images and notifies that
     * adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setToolBar()
        clickEvents()
        setImagesAdapter()
        getDataFromBack()
    }

    /**
     * Parses the "data" argument as an AccomodationPackage and fills the three fields; images are
     * appended after the placeholder, so a package with two images gives a list of size 3.
     */
    private fun getDataFromBack() {
        if (arguments != null && arguments!!.containsKey("data")) {
            val gson = Gson()
            val data = gson.fromJson<AccomodationPackage>(arguments!!.getString("data"), AccomodationPackage::class.java)
            requireView().findViewById<EditText>(R.id.etPackageName).setText(data.name)
            requireView().findViewById<EditText>(R.id.etDescription).setText(data.desc)
            requireView().findViewById<EditText>(R.id.etPrice).setText(data.price.toString())
            data.image!!.indices.forEach {
                uploadImages.add(UploadImageResult(data.image!![it].thumbnail, original = data.image!![it].original))
            }
            val rvImages = requireView().findViewById<RecyclerView>(R.id.rvImages)
            rvImages.adapter!!.notifyDataSetChanged()
        }
    }

    private fun clickEvents() {
        requireView().findViewById<TextView>(R.id.tvSave).setOnClickListener {
            if (validateOk()) {
                // With [placeholder, A, B] the range 1 until 3 copies only A and B, as thumbnail
                // and original pairs.
                val data = AccomodationPackage()
                val images = ArrayList<ProfilePicURL>()
                // index 0 is the "add image" placeholder
                (1 until uploadImages.size).mapTo(images) { ProfilePicURL(uploadImages[it].thumbnail, uploadImages[it].original) }
                data.image = images
                data.name = etPackageName.text.toString().trim()
                data.desc = etDescription.text.toString().trim()
                // validateOk has checked that the text is a whole number in Int range.
                data.price = etPrice.text.toString().trim().toInt()
                // The result leaves as an EventBus event, not a return value, so whatever
                // subscriber takes AccomodationPackage receives it before the keyboard is hidden
                // and the fragment is popped.
                EventBus.getDefault().post(data)
                view?.let { hideKeyboard(it, context!!) }
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Clears the list, so it must run before anything adds images; the add tile refuses at size 6,
     * five images plus the placeholder, and otherwise starts the permission check.
     */
    private fun setImagesAdapter() {
        uploadImages.clear()
        uploadImages.add(UploadImageResult())
        val rvImages = requireView().findViewById<RecyclerView>(R.id.rvImages)
        rvImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvImages.adapter = ImagesAdapter(context, uploadImages, object : ImagesAdapter.OnItemClickListener {
            override fun onItemClick() {
                if (uploadImages.size == 6) {
                    view?.let { showSnack(it, getString(R.string.add_five_items)) }
                } else {
                    checkPermissionStatus()
                }
            }
        })
    }

    /**
     * Checks fields in order and shows a snackbar for the first failure only. Price must pass
     * toIntOrNull, so "12" is accepted while "12.5", an empty field or a number beyond Int range
     * fail; a size below 2 means the list holds only the placeholder.
     */
    private fun validateOk(): Boolean {
        if (etPackageName.text.toString().trim().isEmpty()) {
            view?.let { showSnack(it, R.string.error_empty_name) }
            return false
        }
        if (etDescription.text.toString().trim().isEmpty()) {
            view?.let { showSnack(it, R.string.error_empty_descs) }
            return false
        }
        if (etPrice.text.toString().trim().toIntOrNull() == null) {
            view?.let { showSnack(it, R.string.error_empty_price) }
            return false
        }
        if (uploadImages.size < 2) {
            view?.let { showSnack(it, getString(R.string.error_image)) }
            return false
        }

        return true
    }

    /**
     * The picker's listener is this fragment, so a picked file arrives in
     * onImageSelectedFromPicker; its activity results come in through onActivityResult below.
     */
    private fun init(view: View) {
        presenter.attachView(this)
        imagePicker = ImagePicker(this)
        getSampledImage = GetSampledImage()
        loadingBox = LoadingDialog(view.context)
        imagePicker.setImagePickerListener(this)
    }

    private fun setToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
    }

    /**
     * Granted opens the picker and denied shows an explanation dialog; any other outcome, such as
     * an empty grant array, also opens the picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_WRITE_EXTERNAL_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.showImagePicker()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                view?.context?.let { showMessageOKCancel(it, activity!!.getString(R.string.storage_permission)) }
            } else {
                imagePicker.showImagePicker()
            }
        }
    }

    /**
     * When the permission is missing, the answer comes back in onRequestPermissionsResult under
     * REQUEST_WRITE_EXTERNAL_PERMISSION.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_PERMISSION)
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_PERMISSION)
            }
        } else {
            imagePicker.showImagePicker()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Tags the result as an image and inserts it right after the placeholder, so the newest upload
     * shows first: [P, A] becomes [P, B, A].
     */
    override fun apiSuccessImage(data: UploadImageResult?) {
        data?.mediaType = "Image"
        uploadImages.add(1, data!!)
        requireView().findViewById<RecyclerView>(R.id.rvImages)?.adapter?.notifyDataSetChanged()
    }


    /**
     * A null file is ignored. With an external cache directory, a fresh GetSampledImage writes a
     * sampled copy there and calls onImageSampled when done; without one, the original file goes
     * straight to onImageSampled.
     */
    override fun onImageSelectedFromPicker(imageFile: File?) {
        if (imageFile != null) {
            val imageDirectory = activity?.externalCacheDir?.absolutePath
            if (imageDirectory != null) {
                getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                getSampledImage.sampleImage(imageFile.absolutePath, imageDirectory, 800)
            } else {
                onImageSampled(imageFile)
            }
        }
    }

    /**
     * Builds a one-entry multipart map keyed by the file name and uploads it only when the view
     * exists and the network is active; otherwise the image is dropped without a message.
     */
    override fun onImageSampled(imageFile: File?) {
        if (imageFile != null) {
            val map = HashMap<String, RequestBody>()
            val name = imageFile.name
            map[RetrofitUtils.imageToRequestBodyKey("imageToUpload", name)] = RetrofitUtils.imageToRequestBody(imageFile)
            if (view != null && view!!.context != null && view!!.context.isNetworkActive()) {
                presenter.apiUploadImage(map)
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; any other request code is ignored there.
         */
        private const val REQUEST_WRITE_EXTERNAL_PERMISSION = 20
    }
}
