/*
 * Each subclass picks its one screen through fragmentFor, keyed by the "check" extra; onCreate
 * puts that fragment in R.id.frameLayout on the first creation only and closes the activity when
 * the key is unknown. Activity and permission results whose request code has a zero upper half
 * also go to every attached fragment. finish ends with the slide animation unless a subclass
 * replaces it.
 */
package com.norrilia.base

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.norrilia.R
import com.norrilia.ui.WebViewCommonFragment
import com.norrilia.ui.home.chat.chatonetoone.ChatOneToOneFragment
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.ui.home.createtrip.setuppayment.SetUpPaymentFragment
import com.norrilia.ui.home.createtrip.stepone.CreateTripStepOneFragment
import com.norrilia.ui.home.hometrip.TripListingFragment
import com.norrilia.ui.home.myprofile.contactus.ContactUsFragment
import com.norrilia.ui.home.myprofile.mytrips.MyTripsFragment
import com.norrilia.ui.home.myprofile.mytrips.edittrip.EditTripStepOneFragment
import com.norrilia.ui.home.myprofile.participating.ParticipatingFragment
import com.norrilia.ui.home.myprofile.payments.PaymentsFragment
import com.norrilia.ui.home.myprofile.receipt.ReceiptFragment
import com.norrilia.ui.home.myprofile.review.ReviewsFragment
import com.norrilia.ui.home.myprofile.settings.reportproblem.ReportFragment
import com.norrilia.ui.home.myprofile.topinvites.TopInvitesFragment
import com.norrilia.ui.imageviewer.ImageViewerFragment
import com.norrilia.ui.tripdetail.TripDetailFragment

/**
 * Hosts the screen that the "check" extra names, with the intent's extras as its arguments.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // On recreation the fragment manager restores the fragment already in the frame, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing or unknown key, for example "profileDetail" sent to this class, yields
            // null, and the activity finishes without showing anything.
            val fragment = fragmentFor(intent.getStringExtra("check")) ?: return finish()
            // The fragment gets every extra, "check" included.
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit()
        }
    }

    /**
     * A subclass override replaces this whole table rather than adding to it.
     */
    protected open fun fragmentFor(check: String?): Fragment? = when (check) {
        "tripDetail" -> TripDetailFragment()
        "tripListing" -> TripListingFragment()
        "chatScreen" -> ChatOneToOneFragment()
        "imageViewer" -> ImageViewerFragment()
        "cardListing" -> CardListingFragment()
        "checkList" -> CheckListFragment()
        "createTrip" -> CreateTripStepOneFragment()
        "editTrip" -> EditTripStepOneFragment()
        "price" -> SetUpPaymentFragment()
        "myTrips" -> MyTripsFragment()
        "participating" -> ParticipatingFragment()
        "tripInvites" -> TopInvitesFragment()
        "payments" -> PaymentsFragment()
        "receipt" -> ReceiptFragment()
        "reviews" -> ReviewsFragment()
        "report" -> ReportFragment()
        "contact" -> ContactUsFragment()
        "webview" -> WebViewCommonFragment()
        else -> null
    }

    /** Results of requests that the activity itself started go to every fragment. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 shr 16 is 0, so code 100 goes to each fragment; 0x10064 shr 16 is 1, so that code is
        // left to the super call alone.
        if (requestCode shr 16 == 0) supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results use the same filter as onActivityResult.
        if (requestCode shr 16 == 0) supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the closing uses the slide pair; a later call, as in a
        // subclass, replaces it.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }
}
