package com.norrilia.instagram;

import android.content.Context;

import com.norrilia.utils.PrefsManager;

/**
 * The context argument is not used; all state lives in PrefsManager under the keys "access_token"
 * and "instagram_id".
 */
public class InstagramSession {
    public InstagramSession(Context context) {
    }

    /**
     * store user auth token and id
     *
     * @param accessToken
     * @param id
     * @param username
     * @param name
     * @param count
     */
    public void storeAccessToken(String accessToken, String id, String username, String name, String count) {
        // The username, name and count arguments are accepted but never stored.
        PrefsManager.Companion.get().save("access_token", accessToken);
        PrefsManager.Companion.get().save("instagram_id", id);
    }

    /**
     * store user auth token
     *
     * @param accessToken
     */
    public void storeAccessToken(String accessToken) {
        PrefsManager.Companion.get().save("access_token", accessToken);
    }

    /**
     * reset user auth token
     */
    public void resetAccessToken() {
        // Clearing stores empty strings rather than removing the keys, so the getters return ""
        // both after a reset and before any login.
        PrefsManager.Companion.get().save("access_token", "");
        PrefsManager.Companion.get().save("instagram_id", "");
    }

    /**
     * @return user's id
     */
    public String getId() {
        return PrefsManager.Companion.get().getString("instagram_id", "");
    }

    /**
     * @return user's auth token
     */
    public String getAccessToken() {
        return PrefsManager.Companion.get().getString("access_token", "");
    }
}
