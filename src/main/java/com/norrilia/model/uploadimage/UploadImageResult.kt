/*
 * Links and media type for an uploaded image; every field is var, so each can change after
 * construction.
 */
package com.norrilia.model.uploadimage

data class UploadImageResult(var thumbnail: String? = null,
                             var thumbnail300: String? = null,
                             var mediaType: String? = null,
                             var original: String? = null)
