/*
 * Shows a trip's invite screen with three choices: invite by mobile, invite by searching users, or
 * invite by e-mail. The first two push a child fragment into R.id.frameLayout and pass along the
 * "tripId" argument. E-mail first shortens a Firebase dynamic link for the trip, then builds the
 * invitation text into the shared link field, and only then opens an e-mail chooser through
 * sendEmail. Any OnBackPress listener set by the host is called when this fragment is destroyed.
 */
package com.norrilia.ui.tripdetail.invitePeople

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.tripdetail.invitePeople.searchuser.SearchUserFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.showSnack
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class InviteFragment() : Fragment(), View.OnClickListener {

    private var loadingBox: LoadingDialog? = null
    private var user: UserData? = null
    /**
     * Holds the full invitation text, not just the URL; it stays empty until a short link
     * succeeds, and sendEmail reads it.
     */
    private var link: String = ""

    interface OnBackPress {
        fun pressClick()
    }

    /**
     * Holds only one listener, so a later setListnear call replaces the earlier one; it is invoked
     * only from onDestroy.
     */
    private var listner: OnBackPress? = null
    fun setListnear(performBack: OnBackPress) {
        this.listner = performBack
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both fields are filled here, before any click handler that reads them can run.
        loadingBox = LoadingDialog(view.context)
        // user stays null if the preferences hold no stored UserData.
        user = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        setToolbar()
        setClickEvents()

    }

    /**
     * Uses the fragment's view, which is non-null only once onCreateView has returned, so this
     * must be called from onViewCreated or later.
     */
    private fun setClickEvents() {
        view.findViewById<TextView>(R.id.tvInviteMobile).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvInviteUser).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvInviteEmail).setOnClickListener(this)
    }

    private fun setToolbar() {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity!!.onBackPressed()
        }
    }


    /**
     * Clicks from any other view id are ignored; arguments!! throws if the fragment was created
     * without arguments.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvInviteEmail -> {
                generateDeepLink()
            }
            R.id.tvInviteUser -> {
                val frag = SearchUserFragment()
                val arg = Bundle()
                arg.putString("tripId", arguments!!.getString("tripId", ""))
                frag.arguments = arg
                // add rather than replace keeps this screen underneath, and addToBackStack lets
                // Back pop the child. The four animations are enter, exit, pop-enter and pop-exit.
                activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.setCustomAnimations(
                                R.anim.slide_in,
                                R.anim.slide_out,
                                R.anim.slide_left_in,
                                R.anim.slide_out_right
                        )
                        ?.add(R.id.frameLayout, frag)
                        ?.addToBackStack(null)
                        ?.commit()

            }
            R.id.tvInviteMobile -> {
                val frag = InvitePeopleFragment()
                val arg = Bundle()
                arg.putString("tripId", arguments!!.getString("tripId", ""))
                frag.arguments = arg
                activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.setCustomAnimations(
                                R.anim.slide_in,
                                R.anim.slide_out,
                                R.anim.slide_left_in,
                                R.anim.slide_out_right
                        )
                        ?.add(R.id.frameLayout, frag)
                        ?.addToBackStack(null)
                        ?.commit()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells the host that this screen has gone, whether it left through the toolbar, Back or
        // any other route.
        listner?.pressClick()
    }


    private fun generateDeepLink() {

        // Long dynamic link for the trip, shortened below and then shared by e-mail
        val msg = "https://invite.tripapp.example/?link=https://www.tripapp.example?tripId=" +
                "${arguments!!.getString("tripId", "")}" +
                "&apn=com.norrilia&" +
                "ibi=com.Norrilia&" +
                "dfl=com.norrilia.app://"

        // The dialog is hidden again in the callback whether or not shortening succeeded.
        loadingBox?.setLoading(true)

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(msg))
                .buildShortDynamicLink()
                .addOnCompleteListener { task ->
                    loadingBox?.setLoading(false)
                    // Nothing is built or sent once the user has left this screen.
                    view ?: return@addOnCompleteListener
                    // On success, the text is nine parts joined by single spaces: name, trip
                    // label, trip name, go label, address, start label, date, explore label, short
                    // link.
                    if (task.isSuccessful) {

                        // tripDate arrives in AppConstants.DATE_FORMAT_BACKEND and is rewritten as
                        // full month name, day and year before it is joined in.
                        link = this@InviteFragment.user?.fullName + " " +
                                this@InviteFragment.getString(R.string.text_trip) + " " +
                                this@InviteFragment.arguments!!.getString("tripName", "") + " " +
                                this@InviteFragment.getString(R.string.txt_go) + " " +
                                this@InviteFragment.arguments!!.getString("tripAddress", "") + " " +
                                this@InviteFragment.getString(R.string.text_start) + " " +
                                this@InviteFragment.arguments!!.getString("tripDate", "")
                                .getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND)
                                .getFormatFromDate("MMMM dd, yyyy") + " " +
                                this@InviteFragment.getString(R.string.explore) + " " +
                                task.result.shortLink
                        this@InviteFragment.sendEmail()
                    } else {
                        // On failure no e-mail opens and only a generic error snackbar is shown.
                        view?.showSnack(R.string.sww_error)
                    }
                }
    }


    private fun sendEmail() {
        // ACTION_SENDTO with an empty mailto: address limits the chooser to e-mail apps and leaves
        // the recipient for the user to enter.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this@InviteFragment.user?.fullName + " " + "has invited you to a trip on Takeoff")
        emailIntent.putExtra(Intent.EXTRA_TEXT, link)
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

}
