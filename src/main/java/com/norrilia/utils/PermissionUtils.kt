/*
 * Permission-flow dialog helpers gathered in a singleton object. showAppSettingsDialog shows a
 * non-cancelable dialog with the given message. Its positive button opens this app's system
 * details settings page, and its negative button only dismisses the dialog.
 */
package com.norrilia.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.webkit.PermissionRequest

import com.norrilia.R

object PermissionUtils {

    fun showRationalDialog(context: Context, @StringRes messageResId: Int, request: PermissionRequest) {
    }

    fun showAppSettingsDialog(context: Context, @StringRes messageResId: Int) {
        AlertDialog.Builder(context)
                .setPositiveButton(R.string.button_open_settings, { dialog, which ->
                    val intent = Intent()
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.data = Uri.fromParts("package", context.packageName, null);
                    // Launches with plain startActivity, so no result comes back, unlike the
                    // request-code launch in Context.showMessageOKCancel.
                    context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, { dialog, which ->
                    dialog.dismiss()
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show()
    }
}
