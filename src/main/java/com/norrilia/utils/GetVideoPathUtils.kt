package com.norrilia.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns the Uri that a video picker returns into a file path on the device.
 */
object GetVideoPathUtils {

    /**
     * A file Uri gives its own path. A document from the media or external-storage provider, or a
     * plain content Uri, is looked up in the provider. Returns null when no path can be found.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id has the form "type:rest", for example "video:42" or
            // "primary:Movies/clip.mp4".
            val split = DocumentsContract.getDocumentId(uri).split(":")
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(split[0], ignoreCase = true))
                        // Only the primary volume resolves to a path; other volumes return null.
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    else null
                "com.android.providers.downloads.documents" ->
                    getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), split.last().toLong()), null, null)
                "com.android.providers.media.documents" -> {
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    // The second part of the id is the row's _id in that media table.
                    getDataColumn(context, contentUri, "_id=?", arrayOf(split[1]))
                }
                else -> null
            }
        }
        // Any other content Uri is queried as it is.
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        }
        return null
    }

    /**
     * Reads the provider's "_data" column, which holds the file path, from the first matching row.
     */
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        val column = MediaStore.MediaColumns.DATA
        // A null cursor gives null, and use closes the cursor on every path.
        context.contentResolver.query(uri, arrayOf(column), selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                // "_data" column.
                return cursor.getString(cursor.getColumnIndexOrThrow(column))
            }
        }
        return null
    }
}
