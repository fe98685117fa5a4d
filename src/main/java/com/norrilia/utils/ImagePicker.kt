/*
 * Offers a three-choice dialog and starts either the camera or the gallery picker for a result
 * through the fragment. The listener receives a File once the host forwards its onActivityResult
 * here. A camera shot is written straight to a new cache file, and that file is remembered in
 * cameraFile between the start and the result. A gallery pick comes back as a content Uri, which
 * copyToCache copies into its own new cache file. The host must call setImagePickerListener and
 * forward its fragment's results, or nothing is delivered.
 */
package com.norrilia.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import java.io.File

/**
 * Lets the user take a photo or pick one from the gallery; the picked image arrives as a file.
 */
class ImagePicker(private val fragment: Fragment) {
    private var listener: ImagePickerListener? = null
    /**
     * Set by openCamera just before the capture starts, and read only when the CAMERA result comes
     * back.
     */
    private var cameraFile: File? = null

    interface ImagePickerListener {
        fun onImageSelectedFromPicker(imageFile: File?)
    }

    fun setImagePickerListener(listener: ImagePickerListener) {
        this.listener = listener
    }

    fun showImagePicker() {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
                .setItems(arrayOf("Camera", "Gallery", "Cancel")) { dialog, which ->
                    when (which) {
                        0 -> openCamera()
                        1 -> fragment.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), GALLERY)
                        else -> dialog.dismiss()
                    }
                }.show()
    }

    private fun openCamera() {
        val context = fragment.context ?: return
        // The external cache is used when it exists, otherwise the internal one; the millisecond
        // timestamp gives each shot its own name.
        val file = File(context.externalCacheDir ?: context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        // The authority is the package name plus ".provider", so the manifest's FileProvider must
        // declare that authority; the write grant lets the camera app fill the file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        fragment.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks are ignored, and so are results with other request codes, since those
        // belong to the host's own requests.
        if (resultCode != Activity.RESULT_OK || (requestCode != CAMERA && requestCode != GALLERY)) return
        if (requestCode == CAMERA) listener?.onImageSelectedFromPicker(cameraFile)
        else data?.data?.let { listener?.onImageSelectedFromPicker(copyToCache(it)) }
    }

    private fun copyToCache(uri: Uri): File? {
        val context = fragment.context ?: return null
        val file = File(context.externalCacheDir ?: context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
        // When the resolver gives no stream, null is returned before the output file is ever
        // opened; otherwise both streams are closed by use, even if the copy throws.
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
        return file
    }

    companion object {
        private const val CAMERA = 201
        private const val GALLERY = 202
    }
}
