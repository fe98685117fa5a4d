/*
 * Sign-in runs on two threads. On the main thread the WebView client watches for the callback URL,
 * and a worker thread posts the code to the token address. Every listener call is posted back
 * through a main-looper Handler. The listener must be set before authorize, because each result
 * calls it directly.
 */
package com.norrilia.instagram;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Instagram sign-in: authorize() opens the authorize page in a dialog; when the page sends the
 * WebView to the callback URL with a code, the code is exchanged for an access token, which is
 * stored through InstagramSession before the listener's onSuccess runs. Both addresses come from
 * the system properties norrilia.instagramAuthUrl and norrilia.instagramTokenUrl.
 */
public class InstagramApp {

    /**
     * Read once when the class loads; the property overrides the default address.
     */
    private static final String AUTH_URL =
            System.getProperty("norrilia.instagramAuthUrl", "https://api.instagram.com/oauth/authorize/");
    private static final String TOKEN_URL =
            System.getProperty("norrilia.instagramTokenUrl", "https://api.instagram.com/oauth/access_token");

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;
    private final InstagramSession session;
    /**
     * Posts listener calls to the main thread, since both fail and success can be reached from the
     * token thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OAuthAuthenticationListener listener;

    public interface OAuthAuthenticationListener {
        void onSuccess();

        void onFail(String error);
    }

    public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
        this.session = new InstagramSession(context);
    }

    public void setListener(OAuthAuthenticationListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the sign-in dialog. The result arrives through the listener, on the main thread.
     */
    public void authorize() {
        // Query values are percent-encoded, so a ':' or '/' in the callback becomes %3A or %2F.
        String url = AUTH_URL + "?client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(callbackUrl) + "&response_type=code";
        final Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL that doesn't start with the callback loads normally inside the dialog.
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                // The dialog closes on any callback, whether it carries a code or an error.
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                if (code != null) {
                    getAccessToken(code);
                } else {
                    String error = uri.getQueryParameter("error_description");
                    // error_description is preferred; with neither parameter present, onFail
                    // receives null.
                    fail(error != null ? error : uri.getQueryParameter("error"));
                }
                // Returning true keeps the WebView from loading the callback URL itself.
                return true;
            }
        });
        dialog.setContentView(webView);
        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * Exchanges the code for the access token off the main thread.
     */
    private void getAccessToken(final String code) {
        // OkHttp's execute blocks, so the exchange runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody body = new FormBody.Builder()
                        .add("client_id", clientId)
                        .add("client_secret", clientSecret)
                        .add("grant_type", "authorization_code")
                        .add("redirect_uri", callbackUrl)
                        .add("code", code)
                        .build();
                Request request = new Request.Builder().url(TOKEN_URL).post(body).build();
                // try-with-resources closes the response on every path, including the early
                // return.
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // The body is parsed before the status check so that an error reply can supply
                    // error_message; a body that isn't JSON throws and reaches the catch.
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        // A 400 reply without error_message reports "HTTP 400".
                        fail(json.optString("error_message", "HTTP " + response.code()));
                        return;
                    }
                    // A missing user, id or token throws and ends in fail; a missing username or
                    // full name is stored as an empty string.
                    JSONObject user = json.getJSONObject("user");
                    session.storeAccessToken(json.getString("access_token"), user.getString("id"),
                            user.optString("username"), user.optString("full_name"), null);
                    // The token is stored before onSuccess is posted, so the listener can read it
                    // from the session.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (Exception e) {
                    // The message may be null, and onFail then receives null.
                    fail(e.getMessage());
                }
            }
        }).start();
    }

    private void fail(final String error) {
        // Posted rather than called, because fail runs on the token thread as well as the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(error);
            }
        });
    }

    /**
     * Signs out: clears the stored token and id.
     */
    public void resetAccessToken() {
        session.resetAccessToken();
    }
}
