/*
 * Wraps Facebook sign-in for one fragment. The constructor registers this instance's
 * CallbackManager with the shared LoginManager. performLogin opens the SDK login from the
 * fragment, and the host must forward its onActivityResult here so the registered callback fires.
 * After a successful login, getUserProfile and getFriends use the current access token and answer
 * asynchronously. Listeners that are not yet set when an answer arrives simply miss it.
 */
package com.norrilia.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.norrilia.interfaces.FacebookLoginListener
import com.norrilia.interfaces.OnGetFbFriendsListener

/**
 * Facebook sign-in through the SDK's LoginManager, then the user's profile and friends through the
 * Graph API; the answers go to the listeners.
 */
class FacebookLogin(private val activity: Activity?, private val fragment: Fragment) {
    /**
     * Only fed through onActivityResult. Without that forwarding, no login callback fires.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private var loginListener: FacebookLoginListener? = null
    private var friendsListener: OnGetFbFriendsListener? = null

    init {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                loginListener?.onFbLoginSuccess()
            }

            override fun onCancel() {
                loginListener?.onFbLoginCancel()
            }

            override fun onError(error: FacebookException?) {
                loginListener?.onFbLoginError(error)
            }
        })
    }

    fun setFacebookLoginListener(listener: FacebookLoginListener) {
        loginListener = listener
    }

    fun setOnGetFbFriendsListener(listener: OnGetFbFriendsListener) {
        friendsListener = listener
    }

    fun performLogin() {
        // The login result returns through the fragment's onActivityResult and must be passed to
        // this class's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(fragment, listOf("public_profile", "email", "user_friends"))
    }

    fun getUserProfile() {
        val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { data, response ->
            if (response?.error != null) loginListener?.onFbLoginError(response.error.exception)
            else loginListener?.onGetprofileSuccess(data, response)
        }
        // Limits the /me response to these three fields.
        request.parameters = Bundle().apply { putString("fields", "id,name,email") }
        request.executeAsync()
    }

    fun getFriends() {
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken()) { friends, _ ->
            val ids = ArrayList<String>()
            // A null friends array gives zero ids, and the listener is still called with an empty
            // list.
            for (i in 0 until (friends?.length() ?: 0)) ids.add(friends.getJSONObject(i).getString("id"))
            friendsListener?.onGetFbFriends(ids)
        }.executeAsync()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
