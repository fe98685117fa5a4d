/*
 * A trip-setup checklist screen for one existing trip. On view creation it attaches the presenter
 * and asks for the trip detail, using the "id" argument. apiSuccess then stores the returned
 * TripData and ticks one checkbox per completed step. Each row tap opens the editor for that step,
 * either as a back-stacked fragment in R.id.frameLayout or as a BaseActivity launch, and passes
 * the stored data as Gson JSON. A "refreshCheckList" broadcast repeats the detail request, and a
 * successful publish or package request ends the host activity.
 */
package com.norrilia.ui.home.createtrip.checklist

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.faq.FAQListFragment
import com.norrilia.ui.home.createtrip.itinerary.ItineraryFragment
import com.norrilia.ui.home.createtrip.leader.LeaderListFragment
import com.norrilia.ui.home.createtrip.packagelist.PackageListFragment
import com.norrilia.ui.home.createtrip.pickhotels.PickHotelsFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.parseDate
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.dialog_package.*
import kotlinx.android.synthetic.main.fragment_check_list.*

import okhttp3.ResponseBody

/**
 * Acts as the presenter's view. The presenter answers asynchronously through showLoader,
 * apiSuccess, apiSuccessPublish, apiSuccessPackage, apiError and apiFaliure.
 */
class CheckListFragment : Fragment(), CheckListContract.View, View.OnClickListener {
    /**
     * Created with the fragment and attached in init, before any request is sent. It is detached
     * in onDestroy so later callbacks do not reach a dead fragment.
     */
    private val presenter = CheckListPresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * Null until init swaps in an empty TripData, then replaced by whatever apiSuccess receives. A
     * tap before the detail arrives therefore sends an empty trip with a null _id.
     */
    private var data: TripData? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_check_list, container, false)
    }

    /**
     * Reached after the "no package" choice sends an empty accommodation list. The argument is
     * ignored, and the screen closes by finishing the whole host activity.
     */
    override fun apiSuccessPackage(data: Leader?) {
        Toast.makeText(context, getString(R.string.msg_package_added), Toast.LENGTH_SHORT).show()
        activity?.finish()
    }

    /**
     * With STRIPE_STATUS stored as true, the activity just finishes. Otherwise it finishes only
     * when both package lists are empty and the price is exactly 0f. For example, empty lists with
     * price 50f, or any non-empty list, show the dialog instead.
     */
    override fun apiSuccessPublish(data: Leader?) {
        if (PrefsManager.get().getBoolean(AppConstants.STRIPE_STATUS, false)) {
            Toast.makeText(context, getString(R.string.msg_published), Toast.LENGTH_SHORT).show()
            activity?.finish()
        } else {
            // The !! throws if data or its accommodation list is null, so this path expects a
            // fully loaded trip.
            if (this.data?.accomodationPackage!!.isEmpty()) {
                if (this.data?.packages?.isEmpty()!!) {
                    if (this.data?.price == 0f) {
                        Toast.makeText(context, getString(R.string.msg_published), Toast.LENGTH_SHORT).show()
                        activity?.finish()
                    } else {
                        showDialog()
                    }
                } else {
                    showDialog()
                }
            } else {
                showDialog()
            }
        }

        // This runs after either branch. finish() only schedules the activity's end, so the
        // "refreshTrips" broadcast is still sent locally every time a publish succeeds.
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("refreshTrips"))
    }

    /**
     * Yes opens BaseActivity as a web view keyed by "stripUrl" and then finishes. No only
     * finishes, so both answers close the host activity.
     */
    private fun showDialog() {
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setMessage(getString(R.string.strip_message_again))
        alertDialog.setPositiveButton(getString(R.string.option_yes)) { dialog, _ ->
            startActivity(
                Intent(
                    context,
                    BaseActivity::class.java
                )
                    .putExtra("check", "webview").putExtra("key", "stripUrl")
            )
            activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            activity?.finish()
            dialog.cancel()
        }
        alertDialog.setNegativeButton(getString(R.string.option_no)) { dialog, _ ->
            dialog.cancel()
            activity?.finish()
        }
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick one of
        // the two buttons.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run before the request below so the presenter is attached and loadingBox
        // exists when showLoader is called back.
        init(view)
        setToolbar()
        clickEvents()
        if (isNetworkActive(view.context)) {
            val map = HashMap<String, String>()
            // arguments!! throws if the fragment was created without arguments. A missing "id" key
            // sends an empty tripId.
            map["tripId"] = arguments!!.getString("id", "")
            presenter.apiTripDetail((map))

        } else {
            showSnack(view, R.string.network_error)
        }
    }

    private fun clickEvents() {
        rlLeader.setOnClickListener(this)
        rlFAQ.setOnClickListener(this)
        tvPublishTrip.setOnClickListener(this)
        rlPice.setOnClickListener(this)
        rlIteneries.setOnClickListener(this)
        rlPackages.setOnClickListener(this)
        rlBasic.setOnClickListener(this)
    }

    /**
     * Returns true when the start is the same instant as, or later than, the end. Both strings are
     * parsed with the same format.
     */
    fun compareDates(startTime: String, endTime: String, inputFormat: String): Boolean {
        val dateCompareOne: Date = parseDate(startTime, inputFormat)
        val dateCompareTwo: Date = parseDate(endTime, inputFormat)
        return (dateCompareOne.time >= dateCompareTwo.time)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Publishing needs only the basic, detail and package boxes ticked. The itinerary,
            // leader and FAQ boxes are not checked here.
            R.id.tvPublishTrip -> {
                if (cbBasic.isChecked && cbDetail.isChecked && cbPackage.isChecked) {
                    // Both dates are first rendered as "MMMM dd, yyyy", which drops the time of
                    // day, so the comparison works per day. A publishDate of today at 08:00
                    // checked at 15:00 gives equal strings, so publishing proceeds. A publishDate
                    // of yesterday fails and shows the start-date snackbar.
                    if (!compareDates(
                            getFormatFromDate(
                                getDateFromFormat(
                                    data?.publishDate!!,
                                    AppConstants.DATE_FORMAT_BACKEND
                                ),
                                "MMMM dd, yyyy"
                            ),
                            getFormatFromDate(
                                Date(),
                                "MMMM dd, yyyy"
                            ),
                            "MMMM dd, yyyy"
                        )
                    ) {
                        view?.let { showSnack(it, R.string.error_trip_start_date) }
                        return
                    }
                    if (this.data?.accomodationPackage!!.isEmpty()) {
                        if (this.data?.packages?.isEmpty()!!) {
                            if (this.data?.price == 0f) {
                                presenter.apiPublishTrip(
                                    TripData(
                                        tripId = data?._id
                                    )
                                )
                                return
                            }
                        }
                    }
                    // The request carries only the trip id. Whether to finish or show the payout
                    // prompt is decided afterwards in apiSuccessPublish, from the stored data.
                    presenter.apiPublishTrip(
                        TripData(
                            tripId = data?._id
                        )
                    )
                } else {
                    view?.let { showSnack(it, R.string.to_publish_trip_you_need_to_add_basic_info_trip_price_and_package) }
                }
            }

            // Leaders are handed over as JSON. Gson writes the text "null" if data.leaders is
            // null. The four animations are enter, exit, pop-enter and pop-exit, so back reverses
            // the slide.
            R.id.rlLeader -> {
                val leaderListFragment = LeaderListFragment()
                val bundle = Bundle()
                bundle.putString("id", data?._id)
                val gson = Gson()
                bundle.putString("leaderList", gson.toJson(data?.leaders))
                leaderListFragment.arguments = bundle
                fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                    ?.replace(R.id.frameLayout, leaderListFragment)?.addToBackStack(null)
                    ?.commit()
            }

            // Same transaction pattern as leaders, but with the FAQ list under "faqList".
            R.id.rlFAQ -> {

                val faqListFragment = FAQListFragment()
                val bundle = Bundle()
                bundle.putString("id", data?._id)
                val gson = Gson()
                bundle.putString("faqList", gson.toJson(data?.faq))
                faqListFragment.arguments = bundle
                fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                    ?.replace(R.id.frameLayout, faqListFragment)?.addToBackStack(null)
                    ?.commit()

            }

            // Copies a subset of trip fields into CreateTripBackend for the price editor and also
            // sends the full trip as "tripSavedData". filterNotNull drops null entries from
            // notIncluded, and isEdit true marks it as an edit of an existing trip.
            R.id.rlPice -> {
                val createTripBackend = CreateTripBackend()
                createTripBackend.title = data?.title
                createTripBackend.paymentMode = data?.paymentMode
                createTripBackend.isPrivate = data?.isPrivate
                createTripBackend.notIncluded = data?.notIncluded?.filterNotNull()
                createTripBackend.regTermsAndCondition = data?.regTermsAndCondition
                createTripBackend.specialNotes = data?.specialNotes
                createTripBackend.welcomeMessage = data?.welcomeMessage
                createTripBackend.category = data?.category
                createTripBackend.startDate = data?.startDate
                createTripBackend.travellersInfo = data?.travellersInfo
                createTripBackend.price = data?.price
                createTripBackend.placeIncluded = data?.placeIncluded
                startActivity(
                    Intent(
                        context,
                        BaseActivity::class.java
                    ).putExtra("check", "price").putExtra("tripData", Gson().toJson(createTripBackend))
                        .putExtra(
                            "tripSavedData",
                            Gson().toJson(data)
                        ).putExtra("id", data?._id).putExtra("isEdit", true)
                )
            }

            // The itinerary editor receives both the itinerary list alone and the whole trip JSON.
            R.id.rlIteneries -> {
                val itineraryFragment = ItineraryFragment()
                val bundle = Bundle()
                bundle.putString("id", data?._id)
                val gson = Gson()
                bundle.putString("itineraryList", gson.toJson(data?.itinerary))
                bundle.putString("tripData", Gson().toJson(data))
                itineraryFragment.arguments = bundle
                fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                    ?.replace(R.id.frameLayout, itineraryFragment)?.addToBackStack(null)
                    ?.commit()
            }

            R.id.rlPackages -> {
                showPackageChoice()
            }

            // The basic-info editor gets the full trip JSON plus its id. Any change comes back
            // here through the "refreshCheckList" broadcast.
            R.id.rlBasic -> {
                startActivity(
                    Intent(
                        context,
                        BaseActivity::class.java
                    ).putExtra("check", "createTrip").putExtra("tripData", Gson().toJson(data))
                        .putExtra("id", data?._id)
                )
            }
        }
    }

    /**
     * Submitting with no radio button selected matches no branch, so nothing happens and the
     * dialog stays open.
     */
    private fun showPackageChoice() {
        val dialog = Dialog(context, R.style.CustomDialog)
        dialog.setContentView(R.layout.dialog_package)
        dialog.show()
        dialog.tvSubmit.setOnClickListener {
            when (dialog.radioGroup.checkedRadioButtonId) {
                R.id.rbOwn -> {
                    dialog.dismiss()
                    val packageListFragment = PackageListFragment()
                    val bundle = Bundle()
                    // The own-package editor gets only the trip id, while the hotel picker below
                    // gets the whole trip JSON instead.
                    bundle.putString("id", data?._id)
                    packageListFragment.arguments = bundle
                    fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(
                            R.anim.slide_in,
                            R.anim.slide_out,
                            R.anim.slide_left_in,
                            R.anim.slide_out_right
                        )
                        ?.replace(R.id.frameLayout, packageListFragment)?.addToBackStack(null)
                        ?.commit()
                }

                R.id.rbHotel -> {
                    dialog.dismiss()
                    val pickHotelsFragment = PickHotelsFragment()
                    val bundle = Bundle()
                    bundle.putString("tripData", Gson().toJson(data))
                    pickHotelsFragment.arguments = bundle
                    fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(
                            R.anim.slide_in,
                            R.anim.slide_out,
                            R.anim.slide_left_in,
                            R.anim.slide_out_right
                        )
                        ?.replace(R.id.frameLayout, pickHotelsFragment)?.addToBackStack(null)
                        ?.commit()
                }

                R.id.rbNo -> {
                    // An empty accommodation list records "no package". The reply arrives in
                    // apiSuccessPackage, which closes the activity.
                    presenter.apiAddPackage(
                        TripData(
                            tripId = data?._id,
                            accomodationPackage = ArrayList()
                        )
                    )
                    dialog.dismiss()
                }
            }
        }
    }

    private fun setToolbar() {
        // Delegates to the activity, so back first pops any fragment this screen pushed.
        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }
    }

    private fun init(view: View) {
        // Starts from an empty TripData so taps before the detail loads see null fields rather
        // than a null object.
        data = TripData()
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
    }

    /**
     * Basic, itinerary, payment and package boxes are only ever set to true, so a refresh never
     * unticks them. Leaders and FAQ are assigned both ways.
     */
    override fun apiSuccess(data: TripData?) {
        this.data = data
        tvName.text = data?.title
        if (data?.isBasicInfoAdded == true) {
            cbBasic.isChecked = true
        }
        if (data?.itineraryAdded == true) {
            cbIteneries.isChecked = true
        }
        if (data?.paymentAdded == true) {
            cbDetail.isChecked = true
        }
        if (data?.packageAdded == true) {
            // Once a package exists the row is disabled, so the package choice dialog cannot be
            // reopened.
            rlPackages.isEnabled = false
            cbPackage.isChecked = true
        }
        cbLeaders.isChecked = data?.leadersAdded == true
        cbFAQ.isChecked = data?.faqAdded == true
    }

    /**
     * Repeats the initial detail request. The view checks matter because the receiver stays
     * registered after onDestroyView, when view is null.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (view != null && view!!.context != null && isNetworkActive(view!!.context)) {
                val map = HashMap<String, String>()
                map["tripId"] = arguments!!.getString("id", "")
                presenter.apiTripDetail((map))

            } else {
                if (view != null) {
                    showSnack(view!!, R.string.network_error)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered on the activity for "refreshCheckList" and kept through onStop, so refreshes
        // also arrive while the screen is stopped.
        activity?.registerReceiver(broadcastReceiver, IntentFilter("refreshCheckList"))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered before the presenter is detached, so no broadcast can start a request
        // without an attached view.
        activity?.unregisterReceiver(broadcastReceiver)
        presenter.detachView()
    }
}
