/*
 * Lists the user's saved cards and pays with the card flagged as default, for one of three flows
 * picked from the arguments bundle: booking a trip from "bookingData" JSON, paying a pending
 * amount from "pendingPayment", or adding a package from "packageData" JSON. When the view is
 * created, the fragment attaches the presenter and asks it for the cards, then wires the toolbar,
 * the clicks and the list, and reads the arguments. The presenter reports back through the View
 * callbacks. The pay click sends the flow's request, and each success callback shows a toast and
 * closes the activity.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import com.norrilia.utils.requireView
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.backend.PayPendingPayment
import com.norrilia.model.cardlisting.CardListingData
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.pickhotels.hotelpayment.PaymentHotelFragment
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class CardListingFragment : Fragment(), CardListingContract.View {
    private var loadingBox: LoadingDialog? = null
    private var cardListingPresenter: CardListingPresenter = CardListingPresenter()
    /**
     * The adapter gets this same list instance, and apiSuccess only clears and refills it, so the
     * list must not be reassigned or the adapter stops seeing updates.
     */
    private val cardListing = arrayListOf<CardListingData>()
    /**
     * Holds a default object until getDataFromBack replaces it. That happens only when neither
     * "bookingData" nor "pendingPayment" is present.
     */
    private var packageData: UploadPackageMain = UploadPackageMain()
    private var data: BookATrip? = null
    /**
     * Filled from the arguments in the pending flow, and its cardId is set only when Pay is
     * pressed.
     */
    private var payPending: PayPendingPayment = PayPendingPayment()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_card_listing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setToolbar()
        clickEvents()
        // The adapter set here is the one apiSuccess notifies. It is reached through a safe call,
        // so a notify before it is set is simply skipped.
        setRecyclerView()
        getDataFromBack()
    }

    private fun setToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun getDataFromBack() {
        // Key precedence is "bookingData", then "pendingPayment", then package. The Pay click
        // tests the keys in the same order, so both must change together. arguments!! throws if
        // the fragment was created without arguments.
        if (arguments!!.containsKey("bookingData")) {
            val gson = Gson()
            data = gson.fromJson(
                arguments?.getString("bookingData", ""),
                BookATrip::class.java
            )
            requireView().findViewById<TextView>(R.id.tvPay).text =
                arguments!!.getString("amount", "")
        } else if (arguments!!.containsKey("pendingPayment")) {
            payPending.apply {
                amount = arguments?.getString("pendingPayment", "")
                // Only "type" picks which id is copied. For example, type "AddPackage" with tripId
                // "t1" sets tripId to "t1" and leaves bookingId unset. Any other type sets only
                // the amount.
                if (arguments != null && arguments?.getString("type", "") == "BookTrip")
                    bookingId = arguments?.getString("bookingId", "")
                else if (arguments != null && arguments?.getString(
                        "type",
                        ""
                    ) == "AddPackage"
                )
                    tripId = arguments?.getString("tripId", "")
            }
        } else {
            val gson = Gson()
            packageData = gson.fromJson(
                arguments?.getString("packageData", ""),
                UploadPackageMain::class.java
            )
        }
    }

    private fun setRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvCardList).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvCardList).adapter =
            CardAdapter(context, cardListing, requireView())
    }

    /**
     * This is the add-package success callback. apiSuccessPending and apiSuccessBook below do the
     * same for the other two flows, differing only in the toast text.
     */
    override fun apiSuccessPackage(data: Leader?) {
        Toast.makeText(context, getString(R.string.text_created), Toast.LENGTH_SHORT).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }

    override fun apiSuccessPending(data: FollowData?) {
        Toast.makeText(context, getString(R.string.text_paid), Toast.LENGTH_SHORT).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }

    /**
     * Replaces the list in place, treating null as empty. An empty result hides Pay and shows the
     * no-data text instead of notifying the adapter.
     */
    override fun apiSuccess(data: List<CardListingData>?) {
        cardListing.clear()
        cardListing.addAll(data.orEmpty())

        if (cardListing.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvPay).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvCardList).adapter?.notifyDataSetChanged()
        } else {
            requireView().findViewById<TextView>(R.id.tvPay).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
    }

    private fun clickEvents() {
        // Opens the add-card screen over frameLayout and adds it to the back stack, so Back
        // returns to this list.
        requireView().findViewById<TextView>(R.id.tvCard).setOnClickListener {
            fragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                ?.replace(R.id.frameLayout, PaymentHotelFragment())?.addToBackStack(null)?.commit()
        }
        requireView().findViewById<TextView>(R.id.tvPay).setOnClickListener {
            if (context?.isNetworkActive() == true) {
                when {
                    arguments!!.containsKey("bookingData") -> {
                        // The !! on accomodationPackage and bookingData throws if the parsed
                        // booking lacks those lists.
                        data?.cardId = getSelectedCard()
                        // Reset package selection and room pricing before booking
                        data?.accomodationPackage!!.forEachIndexed { index, _ ->
                            data?.accomodationPackage!![index].selected = null
                        }
                        // Clears each room's price and remainingPeople across every booking entry
                        // before the request is sent.
                        data?.bookingData!!.forEachIndexed { bookingIndex, _ ->
                            data?.bookingData!![bookingIndex].rooms.forEachIndexed { roomIndex, _ ->
                                data?.bookingData!![bookingIndex].rooms[roomIndex].price = null
                                data?.bookingData!![bookingIndex].rooms[roomIndex].remainingPeople = null
                            }
                        }
                        cardListingPresenter.apiBookPackage(data!!)
                    }
                    arguments!!.containsKey("pendingPayment") -> {
                        payPending.cardId = getSelectedCard()
                        cardListingPresenter.apiPayPending(payPending)
                    }
                    else -> {
                        packageData.cardId = getSelectedCard()
                        cardListingPresenter.apiAddPackage(packageData)
                    }
                }
            } else
                view?.showSnack(R.string.network_error)
        }
    }

    /**
     * Returns the _id of the first card whose defaultStatus is true, or "" if none is. For
     * example, cards [A false, B true, C true] yield B's id. The callers still send their request
     * when the result is "".
     */
    private fun getSelectedCard(): String {
        var cardID = ""
        for (index in cardListing.indices) {
            if (cardListing[index].defaultStatus == true) {
                cardID = cardListing[index]._id!!
                break
            }
        }
        return cardID
    }

    private fun init(view: View) {
        // Built before any presenter call, so showLoader can toggle it. Until then, the safe call
        // in showLoader does nothing.
        loadingBox = LoadingDialog(context!!)
        cardListingPresenter.attachView(this)
        // When offline, no cards are requested and the list stays empty, so Pay keeps whatever
        // visibility the layout gives it.
        if (view.context.isNetworkActive())
            cardListingPresenter.apiGetAllCards()
        else {
            view.showSnack(R.string.network_error)
        }
    }

    override fun apiSuccessBook(data: FollowData?) {
        Toast.makeText(
            context, getString(R.string.text_book), Toast.LENGTH_SHORT
        ).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // init attaches it again with the next view.
        cardListingPresenter.detachView()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.loading = isLoading
    }

    /**
     * Covers failures with no response body. HTTP errors with a body go to apiError, which hands
     * the body to displayApiError.
     */
    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }
}
