/*
 * Shows a trip checkout screen: it reads the trip and booking JSON from the fragment arguments,
 * computes a total price by package type, and lets the user pick full payment or a deposit.
 * onViewCreated runs the setup steps in a fixed order, and the selected option is kept in flag.
 * The prices shown in tvPriceOne, tvPriceTwo and tvBasePrice are later parsed back into the
 * BookATrip. On checkout, an empty tvBasePrice sends a zero-amount booking straight through
 * CardListingPresenter. Otherwise the booking is serialized and handed to a CardListingFragment
 * that is pushed onto the back stack.
 */
package com.norrilia.ui.tripdetail.choosepackage

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.cardlisting.CardListingData
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.setuppayment.CardListingContract
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.ui.home.createtrip.setuppayment.CardListingPresenter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlin.math.ceil

import okhttp3.ResponseBody

class CheckoutFragment : Fragment(), View.OnClickListener, CardListingContract.View {
    private var loadingBox: LoadingDialog? = null
    private var bookintrip: BookATrip? = null
    /**
     * Attached to this view in init; results come back through the CardListingContract.View
     * callbacks below.
     */
    private var cardListingPresenter = CardListingPresenter()
    /**
     * True means full payment is selected and false means deposit. Only clicks on rlFull or
     * rlDeposit set it, and checkout reads it.
     */
    private var flag: Boolean = false


    private var data: TripData? = null
    private var adapter: GuestListAdapter? = null
    override fun apiSuccessPending(data: FollowData?) {

    }

    /**
     * Total for all guests, computed in setRecyclerView; it stays null when the trip data or its
     * price is missing.
     */
    private var price: Float? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_checkout, container, false)
    }

    /**
     * The order matters. Listeners must be set before setRecyclerView calls performClick, or the
     * click never reaches onClick. bookintrip must be parsed before setRecyclerView, because
     * package types 2 and 3 read it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setClickEvents()
        getDataFromBack()
        setRecyclerView()
    }

    private fun init(view: View) {
        // context!! throws if the fragment is not attached.
        loadingBox = LoadingDialog(context!!)
        cardListingPresenter.attachView(this)
    }

    private fun getDataFromBack() {
        // If the "bookingData" key is absent, getString returns null and Gson.fromJson leaves
        // bookintrip null.
        bookintrip = Gson().fromJson(arguments!!.getString("bookingData"), BookATrip::class.java)
    }

    @SuppressLint("SetTextI18n")
    private fun setRecyclerView() {
        data = Gson().fromJson(
            arguments!!.getString("tripData"),
            TripData::class.java
        )

        // The base total is the per-person price times the guest count, for example 100 × 3 = 300.
        // The count defaults to 0, so a missing count yields 0. The when below may overwrite this
        // value.
        price = data?.price?.times(arguments!!.getInt("count", 0))
        when(arguments?.getString("packageType")){
            "1"->{
                price = data?.price?.times(arguments!!.getInt("count",0))
            }
            "2"->{
                // Type 2 adds the room cost from the booking, for example 100 × 2 guests + 150 in
                // rooms = 350.
                price = data?.price?.let { it * arguments!!.getInt("count", 0) + getPriceFromPackages() }
            }

            "3"->{
                // Type 3 adds the first accommodation package's price per guest, for example 100 ×
                // 2 + 50 × 2 = 300. This requires at least one package with a price.
                price = data?.price?.let { it * arguments!!.getInt("count",0) + bookintrip?.accomodationPackage?.get(0)?.price!! * arguments!!.getInt("count",0) }
            }
        }
        when{
            // The deposit option is shown only when both the payment mode and the down-payment
            // flag agree. performClick selects it through onClick, which sets flag to false and
            // fills tvBasePrice.
            data?.paymentMode == "Downpayment" && data?.isDownPayment == true -> {
                view!!.findViewById<RelativeLayout>(R.id.rlDeposit).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.rlDeposit).performClick()
                val percentage = (data?.downPaymentPercent)?.toDouble()?.div(100)
                // ceil returns a Double, so with 25 percent of 350 the result is 87.5 rounded up
                // to 88.0, shown as "$88.0".
                val amount = ceil(price!!.toDouble().times(percentage!!))
                view!!.findViewById<TextView>(R.id.tvPriceOne).text ="$"+ amount

                // A message is written only for 2 or 3 milestones; any other count leaves the
                // layout's own text.
                if (data?.mileStonesNo == 2){
                    view!!.findViewById<TextView>(R.id.tvMsgOne).text ="Pay in "+ data?.mileStonesNo +
                            " milestones $" + amount +" for now then remaining amount 30 days before the trip starts"
                }else if(data?.mileStonesNo == 3){
                    view!!.findViewById<TextView>(R.id.tvMsgOne).text ="Pay in "+ data?.mileStonesNo +
                            " milestones $" + amount +" for now then remaining amount in division of 40% and 60% , 30 days before the trip starts"
                }


            }
            // toInt truncates, so a total below 1, such as 0.5, also counts as free. Clearing
            // tvBasePrice is what makes checkout take the free-booking path; no option is clicked
            // here, so flag stays false.
            price?.toInt() == 0 -> {
                view!!.findViewById<TextView>(R.id.tvNetTitle).text = ""
                view!!.findViewById<TextView>(R.id.tvBasePrice).text = ""
                view!!.findViewById<RelativeLayout>(R.id.rlDeposit).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.rlPromo).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvHavePromo).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.rlFull).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tvPayType).visibility = View.GONE
            }
            else -> {
                // Selecting full payment through onClick sets flag to true and writes the total
                // into tvBasePrice.
                view!!.findViewById<RelativeLayout>(R.id.rlFull).performClick()
                view!!.findViewById<RelativeLayout>(R.id.rlDeposit).visibility = View.GONE
            }

        }
        // Checkout reads this text back as the total amount, so it must stay "$" followed by a
        // number.
        view!!.findViewById<TextView>(R.id.tvPriceTwo).text ="$"+ price

        view!!.findViewById<RecyclerView>(R.id.rvGuest).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvGuest).isNestedScrollingEnabled = false
         // One row is created per guest. validateOk and checkout read those rows by index.
         adapter = GuestListAdapter(context,arguments!!.getInt("count", 0))
        view!!.findViewById<RecyclerView>(R.id.rvGuest).adapter = adapter

    }

    /**
     * Sums the room costs across all booking entries. A private room is charged for
     * remainingPeople plus bedBooked, a shared room only for bedBooked. For example, private at 40
     * with 1 + 2 people gives 120, and shared at 30 with 2 beds gives 60, for 180 in all.
     * bookingData must be non-null.
     */
    private fun getPriceFromPackages(): Float {
        var price = 0f
        for(i in bookintrip!!.bookingData!!.indices){
            for (k in bookintrip!!.bookingData!![i].rooms.indices){
                if(bookintrip!!.bookingData!![i].rooms[k].isPrivate){
                    price+=bookintrip!!.bookingData!![i].rooms[k].price*(bookintrip!!.bookingData!![i].rooms[k].remainingPeople!!+bookintrip!!.bookingData!![i].rooms[k].bedBooked)
                }else{
                    price+=bookintrip!!.bookingData!![i].rooms[k].price*(bookintrip!!.bookingData!![i].rooms[k].bedBooked)
                }
            }
        }
        return price
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccess(data: List<CardListingData>?) {

    }

    override fun apiSuccessPackage(data: Leader?) {
    }

    /**
     * This fragment calls this only from the free-booking path. It shows a toast, then closes the
     * whole activity with a slide animation.
     */
    override fun apiSuccessBook(data: FollowData?) {
        Toast.makeText(context,getString(R.string.text_book),Toast.LENGTH_SHORT).show()
    activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right);
    }

    private fun setClickEvents() {
        view!!.findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rlDeposit).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rlFull).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rlCheckout).setOnClickListener(this)

    }

    /**
     * Resets both option cards to unselected styling; changeState then highlights the chosen one.
     */
    private fun deselectFragment() {
        view!!.findViewById<RelativeLayout>(R.id.rlDeposit)
            .setBackgroundResource(R.drawable.drawable_background_grey)
        view!!.findViewById<TextView>(R.id.tvTitleOne)
            .setTextColor(ContextCompat.getColor(context!!, R.color.black_55))
        view!!.findViewById<TextView>(R.id.tvMsgOne)
            .setTextColor(ContextCompat.getColor(context!!, R.color.black_40))
        view!!.findViewById<TextView>(R.id.tvPriceOne)
            .setTextColor(ContextCompat.getColor(context!!, R.color.color616161))

        view!!.findViewById<RelativeLayout>(R.id.rlFull)
            .setBackgroundResource(R.drawable.drawable_background_grey)
        view!!.findViewById<TextView>(R.id.tvDesTwo)
            .setTextColor(ContextCompat.getColor(context!!, R.color.black_40))
        view!!.findViewById<TextView>(R.id.tvPriceTwo)
            .setTextColor(ContextCompat.getColor(context!!, R.color.color616161))
        view!!.findViewById<TextView>(R.id.tvTitleTwo)
            .setTextColor(ContextCompat.getColor(context!!, R.color.black_55))
    }

    private fun changeState(
        layout: RelativeLayout, tvDes: TextView,
        tvTitle: TextView, tvPrice: TextView
    ) {
        layout.setBackgroundResource(R.drawable.drawble_purple_background)
        tvDes.setTextColor(ContextCompat.getColor(context!!, R.color.black_55))
        tvTitle.setTextColor(ContextCompat.getColor(context!!, R.color.color2122121))
        tvPrice.setTextColor(ContextCompat.getColor(context!!, R.color.color2122121))

    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.rlDeposit -> {
                flag = false
                deselectFragment()
                changeState(
                    view!!.findViewById(R.id.rlDeposit),
                    view!!.findViewById(R.id.tvMsgOne),
                    view!!.findViewById(R.id.tvTitleOne),
                    view!!.findViewById(R.id.tvPriceOne)
                )
                // The deposit amount is computed again for tvBasePrice. This requires
                // downPaymentPercent and price to be non-null, or the !! throws.
                val percentage = (data?.downPaymentPercent)?.toDouble()?.div(100)
                val amount = ceil(percentage!!.times(price!!.toDouble()))
                view!!.findViewById<TextView>(R.id.tvBasePrice).text ="$"+  amount



            }
            R.id.rlFull -> {
                flag = true
                deselectFragment()
                changeState(
                    view!!.findViewById(R.id.rlFull),
                    view!!.findViewById(R.id.tvDesTwo),
                    view!!.findViewById(R.id.tvTitleTwo),
                    view!!.findViewById(R.id.tvPriceTwo)
                )
                view!!.findViewById<TextView>(R.id.tvBasePrice).text ="$"+  price



            }
            R.id.rlCheckout -> {
                if (validateOk()) {
                    // Collects one name per guest, in order. validateOk has already checked that
                    // none is blank.
                    val list = java.util.ArrayList<String>()
                    for (i in 0 until arguments!!.getInt("count", 0)){
                        list.add(adapter!!.getName(i)!!)
                    }
                    bookintrip?.names = list

                    // An empty tvBasePrice occurs only after the zero-price branch in
                    // setRecyclerView.
                    if (view!!.findViewById<TextView>(R.id.tvBasePrice).text.isEmpty()) {
                        if (view!!.findViewById<TextView>(R.id.tvBasePrice)?.context?.isNetworkActive() == true) {
                            // A free booking is sent with all amounts and installments zeroed. It
                            // needs an active network, otherwise only a snackbar is shown.
                            bookintrip?.paymentMode = "Full"
                            bookintrip?.downPayPerc = 0
                            bookintrip?.installmentsNo =0
                            bookintrip?.amount = 0f
                            bookintrip?.totalAmount = 0f
                            cardListingPresenter.apiBookPackage(bookintrip!!)
                        } else {
                            view?.showSnack(R.string.network_error)
                        }
                    } else {
                        bookintrip?.paymentMode = if (flag) "Full" else "Downpayment"
                        if (arguments?.getString("packageType").equals("2")){

                        }
                        val fragment = CardListingFragment()
                        val bundle = Bundle()
                        if (!flag){
                            // The amounts are parsed from the displayed text after removing "$",
                            // so "$88.0" becomes 88.0. tvPriceOne holds a number only when the
                            // deposit branch has filled it.
                            bookintrip?.amount = view!!.findViewById<TextView>(R.id.tvPriceOne).text.toString().removePrefix("$").toFloat()
                            bookintrip?.totalAmount = view!!.findViewById<TextView>(R.id.tvPriceTwo).text.toString().removePrefix("$").toFloat()
                            bookintrip?.downPayPerc = data?.downPaymentPercent
                            bookintrip?.installmentsNo =data?.mileStonesNo
                            bundle.putString("amount",view!!.findViewById<TextView>(R.id.tvPriceOne).text.toString().removePrefix("$"))
                        }else{
                            bookintrip?.amount = view!!.findViewById<TextView>(R.id.tvPriceTwo).text.toString().removePrefix("$").toFloat()
                            bookintrip?.totalAmount = view!!.findViewById<TextView>(R.id.tvPriceTwo).text.toString().removePrefix("$").toFloat()
                            bookintrip?.downPayPerc = 0
                            bookintrip?.installmentsNo =0
                            bundle.putString("amount",view!!.findViewById<TextView>(R.id.tvPriceTwo).text.toString().removePrefix("$"))
                        }
                        // The updated booking goes on under the same "bookingData" key, along with
                        // the amount the next screen charges.
                        bundle.putString("bookingData",Gson().toJson(bookintrip))
                        fragment.arguments = bundle
                        // add, not replace, keeps this checkout underneath, so pressing back
                        // returns to it.
                        fragmentManager?.beginTransaction()
                            ?.setCustomAnimations(
                                R.anim.slide_in, R.anim.slide_out,
                                R.anim.slide_left_in, R.anim.slide_out_right
                            )
                            ?.add(R.id.frameLayout, fragment)
                            ?.addToBackStack(null)
                            ?.commit()
                    }
                }
            }

            R.id.tvCancel -> {
                activity?.onBackPressed()
            }

        }
    }
    /**
     * Checks the guest rows in order and stops at the first blank one. The snackbar gives its
     * 1-based position, for example "Please enter 2 guest name". The local flag hides the field of
     * the same name.
     */
    private fun validateOk(): Boolean {
        var flag = true
            for (i in 0 until (view!!.findViewById<RecyclerView>(R.id.rvGuest).adapter as GuestListAdapter).list.size){
                if((view!!.findViewById<RecyclerView>(R.id.rvGuest).adapter as GuestListAdapter).list[i].text.toString().trim().isEmpty()){
                    view?.showSnack("Please enter ${i+1} guest name")
                    flag = false
                    break
                }
            }
        return flag
    }
}
