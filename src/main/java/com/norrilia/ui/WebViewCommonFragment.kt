/*
 * Shows a web page chosen by the "key" argument. For privacy and terms it loads the passed "link",
 * and for stripUrl it builds a Stripe account URL from the stored user id. onViewCreated reads
 * user data, sets up the back toolbar and the title, then setWebClient loads the URL with a
 * loading dialog shown until the page finishes. The web client keeps navigation inside the WebView
 * and closes the screen when the Stripe connect redirect for this user is reached.
 */
package com.norrilia.ui

import com.norrilia.utils.requireView
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

class WebViewCommonFragment : Fragment() {
    private var loadingBox: LoadingDialog? = null
    private var userData: UserData? = null
    private var url: String = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview_common, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingBox = LoadingDialog(view.context)
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        setToolBar()
        // The fragment must be created with arguments; an unmatched key leaves url at its initial
        // value and still loads it.
        when (arguments!!.getString("key")) {
            "privacy" -> {
                requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.privacy_policy)
                url = arguments!!.getString("link")
            }
            "terms" -> {
                requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.terms_and_condition)
                url = arguments!!.getString("link")
            }
            "stripUrl" ->{
                requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.configure_stripe_account)
                // User data is read before this branch because its id is appended here and
                // compared again in onPageFinished.
                url = AppConstants.STRIPE_URL_LIVE + userData?._id
            }
        }
        setWebClient()
    }

    private fun setWebClient() {
        // Shown before loading starts; MyWebViewClient.onPageFinished hides it.
        loadingBox?.setLoading(true)
        requireView().findViewById<WebView>(R.id.wvUrl).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.wvUrl).settings.builtInZoomControls = true
        requireView().findViewById<WebView>(R.id.wvUrl).settings.loadWithOverviewMode = true
        requireView().findViewById<WebView>(R.id.wvUrl).webViewClient = MyWebViewClient()
        requireView().findViewById<WebView>(R.id.wvUrl).loadUrl(url)
    }

    private fun setToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_dark)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private inner class MyWebViewClient : WebViewClient() {

        /**
         * Loading the URL in this view and returning true keeps links inside the WebView instead
         * of handing them to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            loadingBox?.setLoading(false)
            // Leave the screen once the Stripe connect flow redirects back to the backend for this user
            if (url.contains(System.getProperty("norrilia.baseUrl", "https://api.tripservice.example/") + "user/stripeConnect?state=${userData?._id}&scope=read_write&code=")) {
                activity?.onBackPressed()
            }
        }
    }
}
