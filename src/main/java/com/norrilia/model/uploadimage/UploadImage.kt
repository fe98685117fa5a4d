/*
 * Wraps one image upload result with a message and status code.
 */
package com.norrilia.model.uploadimage

data class UploadImage(val data: UploadImageResult? = null,
                       val message: String? = null,
                       val statusCode: Int? = null)
