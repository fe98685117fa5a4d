package com.norrilia.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes an image at the smallest power-of-two scale that keeps both sides at least `size`
 * pixels, writes it as a JPEG into the given folder and hands the file to the listener.
 */
class GetSampledImage {
    private var listener: OnImageSampledListener? = null

    interface OnImageSampledListener {
        fun onImageSampled(imageFile: File?)
    }

    fun setListener(listener: OnImageSampledListener) {
        this.listener = listener
    }

    fun sampleImage(srcPath: String, outDir: String, size: Int) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This pass reads only the image size and decodes no pixels.
        BitmapFactory.decodeFile(srcPath, options)
        var sample = 1
        // For example, a 4000x3000 image with size 1000 gives sample 2 (2000x1500). Sample 4 would
        // give 1000x750, which is below 1000.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(srcPath, options)
        // The listener gets null when the file cannot be decoded.
        if (bitmap == null) {
            listener?.onImageSampled(null)
            return
        }
        // The timestamp in the name keeps repeated calls from overwriting one another.
        val file = File(outDir, "sampled_${System.currentTimeMillis()}.jpg")
        // The image is written as a JPEG at quality 90, and use closes the stream even if compress
        // throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        listener?.onImageSampled(file)
    }
}
