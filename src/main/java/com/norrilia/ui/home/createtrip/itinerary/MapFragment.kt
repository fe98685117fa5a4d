/*
 * Lets the user choose a pickup venue for an itinerary, either by moving a map or by searching for
 * a place, then add a time, a note and uploaded images, and posts the result as a DivisionList on
 * the EventBus before leaving the screen. Every camera move turns the map centre into an address
 * in tvText, and a search result moves the camera and writes the same field. Tapping rlPickUp
 * opens the venue dialog only while that field holds text. Images pass from ImagePicker through a
 * storage permission check, optional downsampling and upload by EditProfilePresenter. Each upload
 * result lands in uploadImages, a list that is also shown by the dialog's adapter.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.tripdetail.ProfilePicURL
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.ImagesAdapter
import com.norrilia.ui.home.myprofile.editprofile.EditProfileContract
import com.norrilia.ui.home.myprofile.editprofile.EditProfilePresenter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import com.norrilia.utils.GetSampledImage
import com.norrilia.utils.ImagePicker
import com.norrilia.utils.RetrofitUtils

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

/**
 * Acts as the presenter's view, as the image sampler's listener and as the picker's listener, so
 * the results of all three come back to this fragment.
 */
class MapFragment : Fragment(), EditProfileContract.View, GetSampledImage.OnImageSampledListener,
        ImagePicker.ImagePickerListener {
    private lateinit var imagePicker: ImagePicker
    private lateinit var getSampledImage: GetSampledImage
    /**
     * Created in init, and only used to show or hide the presenter's loading state.
     */
    private var loadingBox: LoadingDialog? = null
    /**
     * Holds the dialog that is open now, so that apiSuccessImage can refresh its image list after
     * an upload finishes.
     */
    private var dialog: Dialog? = null
    /**
     * Stays null until onMapReady runs, so moveCameraToPlace does nothing if it is called before
     * the map is ready.
     */
    var mGoogleMap: GoogleMap? = null
    /**
     * The request code for the place search, checked in onActivityResult after the image picker
     * has seen the result.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    /**
     * Shared with ImagesAdapter in the dialog, so adding to this list and calling
     * notifyDataSetChanged is enough to update the list on screen.
     */
    private val uploadImages = ArrayList<UploadImageResult>()
    private val presenter = EditProfilePresenter()
    /**
     * Profile data results are ignored, because this screen only uses the image upload part of the
     * contract.
     */
    override fun apiSuccess(data: UserData?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    /**
     * The order matters: init must run before clickEvents, because clickEvents calls imagePicker,
     * and that lateinit field would throw if it were not set yet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMapView(savedInstanceState)
        init(view)
        clickEvents()
        // The fragment and its list outlive its view, so the list is reset to just the empty
        // placeholder each time the view is created again.
        uploadImages.clear()
        uploadImages.add(UploadImageResult())
        setToolBar()
    }

    private fun clickEvents() {
        imagePicker.setImagePickerListener(this)
        view!!.findViewById<TextView>(R.id.tvText).setOnClickListener {
            setPlacePicker()
        }

        view!!.findViewById<RelativeLayout>(R.id.rlPickUp).setOnClickListener {
            // Empty text means no address has been found yet, because a failed geocode clears this
            // field.
            if (view!!.findViewById<TextView>(R.id.tvText).text.toString().isNotEmpty())
                showDialog() else
                Toast.makeText(context,
                        getString(R.string.error_invalid_pickup), Toast.LENGTH_LONG).show()
        }
    }

    private fun init(view: View) {
        presenter.attachView(this)
        imagePicker = ImagePicker(this)
        getSampledImage = GetSampledImage()
        loadingBox = LoadingDialog(view.context)
    }

    /**
     * Request code 20 is matched in onRequestPermissionsResult. If storage access is already
     * granted, the picker opens at once.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 20)
            } else {
                requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 20)
            }
        } else {
            imagePicker.showImagePicker()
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

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            20 -> {
                when {
                    // A grant opens the picker. A denial shows the storage explanation dialog
                    // instead.
                    grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                        imagePicker.showImagePicker()
                    }
                    grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_DENIED -> {
                        view?.let { showMessageOKCancel(it.context, requireActivity().
                                getString(R.string.storage_permission)) }
                    }
                    else -> {
                        imagePicker.showImagePicker()
                    }
                }
            }
        }
    }

    /**
     * Inserting at index 1 keeps the placeholder first and puts the newest upload right after it.
     * If the dialog is already closed, its lookup returns null and nothing is refreshed.
     */
    override fun apiSuccessImage(data: UploadImageResult?) {
        data?.mediaType = "Image"
        uploadImages.add(1, data!!)
        dialog?.findViewById<RecyclerView>(R.id.rvImages)?.adapter?.notifyDataSetChanged()
    }

    override fun onImageSelectedFromPicker(imageFile: File?) {
        imageFile?.let {
            val imageDirectory = activity?.externalCacheDir?.absolutePath

            // Without an external cache directory there is nowhere to write a sampled copy, so the
            // original file is uploaded as it is.
            if (imageDirectory != null) {
                getSampledImage = GetSampledImage()
                getSampledImage.setListener(this)
                // The sampled file comes back through onImageSampled, because this fragment is set
                // as the listener of the new sampler.
                getSampledImage.sampleImage(imageFile.absolutePath, imageDirectory, 800)
            } else {
                onImageSampled(imageFile)
            }
        }
    }

    override fun onImageSampled(imageFile: File?) {
        imageFile?.let {
            val params: HashMap<String, RequestBody> = HashMap()
            // The form key is built from the field name imageToUpload and the file's name, and is
            // paired with the file body.
            params[RetrofitUtils.imageToRequestBodyKey("imageToUpload",
                    imageFile.name)] = RetrofitUtils.imageToRequestBody(imageFile)
            view?.let {
                // An upload only starts while the view is attached and the network is active.
                // Otherwise no upload is started here.
                if (it.context != null && isNetworkActive(it.context)) {
                    presenter.apiUploadImage(params)
                }
            }
        }
    }

    private fun showDialog() {
        // A new dialog is built on every tap and replaces the stored reference, while uploadImages
        // keeps earlier uploads, so reopening shows them again.
        dialog = Dialog(context, R.style.CustomDialog)
        dialog?.setContentView(R.layout.dialog_add_venue)
        dialog?.setCancelable(false)
        val ivTick = dialog?.findViewById<ImageView>(R.id.ivTick)
        val etNote = dialog?.findViewById<EditText>(R.id.etNote)
        val ivCancel = dialog?.findViewById<ImageView>(R.id.ivCancel)
        val tvTime = dialog?.findViewById<TextView>(R.id.tvTime)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.findViewById<RecyclerView>(R.id.rvImages)?.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false)
        dialog?.findViewById<RecyclerView>(R.id.rvImages)?.adapter = ImagesAdapter(context,
                uploadImages, object : ImagesAdapter.OnItemClickListener {
            override fun onItemClick() {
                // Six entries means the placeholder plus five images, so the add tile shows the
                // limit message instead of the picker.
                if (uploadImages.size == 6)
                    view?.let { showSnack(it, getString(R.string.add_five_items)) } else {
                    checkPermissionStatus()
                }
            }
        })
        dialog?.show()
        tvTime?.setOnClickListener {
            showTimePicker(tvTime)
        }
        ivTick?.setOnClickListener {
            // The note is checked before the time, so only the first missing field is reported.
            if (etNote?.text.toString().trim().isEmpty()) {
                Toast.makeText(context,
                        context?.getString(R.string.error_note), Toast.LENGTH_SHORT).show()
            } else if (tvTime?.text.toString().isEmpty()) {
                Toast.makeText(context,
                        context?.getString(R.string.error_time), Toast.LENGTH_SHORT).show()
            } else {
                // The venue comes from the map screen's address field, not from the dialog itself.
                val data = DivisionList()
                data.venue = view!!.findViewById<TextView>(R.id.tvText).text.toString()
                data.time = tvTime?.text.toString()
                val image: ArrayList<ProfilePicURL> = ArrayList()
                // index 0 holds the "add image" placeholder
                for (i in 1 until uploadImages.size) {
                    image.add(ProfilePicURL(uploadImages[i].thumbnail, uploadImages[i].original))
                }
                data.image.addAll(image)
                data.description = etNote?.text.toString().trim()
                // Every subscriber to DivisionList on the default bus receives the venue. Then the
                // keyboard is hidden, the dialog is closed and the screen is left through the
                // activity's back handling.
                EventBus.getDefault().post(data)
                ivCancel?.let { hideKeyboard(it, requireContext()) }
                dialog?.dismiss()
                (context as AppCompatActivity).onBackPressed()
            }
        }
        // Cancelling closes the dialog without posting anything. Uploaded images stay in
        // uploadImages.
        ivCancel?.setOnClickListener {
            ivCancel.let {
                hideKeyboard(it, requireContext())
            }
            dialog?.dismiss()
        }
    }

    /**
     * The picker opens at the current time on a 12-hour dial, but the text is always written in
     * 24-hour form: for example, 7:05 PM becomes "19:05".
     */
    private fun showTimePicker(tvTime: TextView) {
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        val mTimePicker = TimePickerDialog(context,
                TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                    tvTime.text = String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute)
                },
                hour, minute, false)
        mTimePicker.setTitle(context?.getString(R.string.select_timee))
        mTimePicker.show()
    }

    private fun setToolBar() {
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * This MapView is driven by hand. It gets onCreate and onResume as soon as the view exists,
     * instead of following the fragment's own onResume.
     */
    private fun setMapView(savedInstanceState: Bundle?) {
        view!!.findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        view!!.findViewById<MapView>(R.id.mapView).onResume()
        try {
            // Initialising the maps library before the map is used lets CameraUpdateFactory be
            // called later. A failure here is only logged.
            MapsInitializer.initialize(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        view!!.findViewById<MapView>(R.id.mapView).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                // The map is stored so that moveCameraToPlace can animate it after a place search.
                mGoogleMap = googleMap
                googleMap?.let {
                    // Turning on the my-location layer needs location permission, which the
                    // itinerary asks for; without it the layer stays off.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                        googleMap.isMyLocationEnabled = true
                }

                // Each camera change looks up the new centre point, so panning keeps tvText in
                // step with the middle of the map.
                googleMap.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                    override fun onCameraChange(cameraPosition: CameraPosition) {
                        getAddressFromLatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
                    }

                })

            }
        })
    }

    /**
     * Geocoder.getFromLocation is a blocking call and runs on whatever thread calls this method.
     * At most one result is requested, and only its first address line is shown. A failed lookup
     * (no network, no geocoder service) counts as no result.
     */
    fun getAddressFromLatLng(latitude: Double, longitude: Double) {
        val geocoder = Geocoder(this.context, Locale.getDefault())
        val addresses = try {
            geocoder.getFromLocation(
                    latitude, longitude,
                    1).orEmpty()
        } catch (e: IOException) {
            emptyList<Address>()
        }
        if (!addresses.isEmpty()) {

            // Only the first address line is shown, for example a street line, without the rest of
            // the address.
            val address = addresses[0].getAddressLine(0)
            view!!.findViewById<TextView>(R.id.tvText).text = address

        } else {
            // Clearing the text on an empty or failed result makes the pickup check in clickEvents
            // fail until an address is found.
            view!!.findViewById<TextView>(R.id.tvText).text = ""
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the image picker first, so picker results and place search results
        // share this one callback.
        imagePicker.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(context, data)
                val latLng = place.latLng
                // Moving the camera also fires the camera listener, whose geocoded line can later
                // replace the address set below.
                moveCameraToPlace(latLng)
                view!!.findViewById<TextView>(R.id.tvText).text = place.address
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(context, data)
            }
        }
    }

    private fun moveCameraToPlace(latLng: LatLng) {

        // The bounds contain a single point, so the camera centres on the chosen place, with 14
        // pixels of padding.
        val builder = LatLngBounds.Builder()
        builder.include(latLng)
        val bounds = builder.build()
        val padding = 14
        mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
    }

    /**
     * The search opens as an overlay, and its result comes back to onActivityResult under
     * PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    private fun setPlacePicker() {
        try {
            val intent = Intent(PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(activity))
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView is hosted by hand, so it is released by hand with its view.
        view!!.findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

}
