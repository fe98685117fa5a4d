package com.norrilia.utils

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

object RetrofitUtils {

    /** The @PartMap key that makes Retrofit send the part as a file: field; filename="name". */
    fun imageToRequestBodyKey(field: String, fileName: String): String = "$field\"; filename=\"$fileName"

    fun imageToRequestBody(file: File): RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
}
