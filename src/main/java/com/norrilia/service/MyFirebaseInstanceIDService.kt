/*
 * Handles Firebase instance-ID token refreshes: when a non-empty token arrives it is passed to
 * apiUpdateDeviceToken and saved in preferences under "deviceToken".
 */
package com.norrilia.service

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.norrilia.utils.PrefsManager

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        // A null token throws here rather than being skipped, so the check below only filters out
        // an empty string.
        val refreshedToken = FirebaseInstanceId.getInstance().token ?: throw NullPointerException()

        if (refreshedToken.isNotEmpty()) {
            Log.e(TAG, "Refreshed token received")
            apiUpdateDeviceToken(refreshedToken)
            PrefsManager.get().save("deviceToken", refreshedToken)
        }

    }

    private fun apiUpdateDeviceToken(refreshedToken: String?) {

    }

    companion object {
        private var TAG = "MyFirebaseIIDService"
    }
}
