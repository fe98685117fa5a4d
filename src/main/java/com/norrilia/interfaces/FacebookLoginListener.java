/*
 * Callback interface for a Facebook login: success, cancellation or error, plus a fetched profile
 * JSON with its Graph response.
 */
package com.norrilia.interfaces;

import com.facebook.FacebookException;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public interface FacebookLoginListener {

    void onFbLoginSuccess();

    void onGetprofileSuccess(JSONObject object, GraphResponse response);

    void onFbLoginCancel();

    void onFbLoginError(FacebookException exception);

}
