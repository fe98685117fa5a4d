/*
 * Lets a user set a guest count and, depending on the trip, pick hotel rooms or accommodation
 * packages, then builds a booking and opens CheckoutFragment. onViewCreated wires the click
 * listeners and then calls setData, which parses the "tripData" argument into TripData, chooses
 * packageType and the list adapter, and reads the guest maximum. Plus and minus clicks go through
 * setValue; in hotel mode each change also resets the saved selection in PrefsManager and clears
 * every room flag. Checkout runs validateOk, fills a BookATrip according to packageType, and
 * passes it as JSON to CheckoutFragment. The shared and private panels only change styling and
 * record the choice in check.
 */
package com.norrilia.ui.tripdetail.choosepackage

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.payment.BookingDatatTrip
import com.norrilia.model.payment.RoomDataTrip
import com.norrilia.model.tripdetail.AccomodationPackage
import com.norrilia.model.tripdetail.PackagesData
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.home.createtrip.packagelist.PackageListAdapter
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.showSnack
import kotlinx.android.synthetic.main.fragment_choose_package.*

class ChoosePackageFragment: Fragment(), View.OnClickListener {


    // 0 until a panel is tapped, then 1 for the shared panel and 2 for the private one.
    private var check = 0

    // Null until setData runs; most methods force-unwrap it, so they depend on setData having run
    // first.
    private var data: TripData? = null

    // Assigned only when packageType is "2", so code that reads it, such as setSelected, needs
    // hotel mode.
    private lateinit var adapter: ChoosePackageAdapter

    // Copy of the trip's accommodation packages; the entry at the "position" argument starts
    // selected, and getSelectedItemList reads the selected flags.
    private var accomodationPackage: ArrayList<AccomodationPackage> = ArrayList()

    private lateinit var adapterAcc: PackageListAdapter

    // Numeric text from remainingPeoplesToJoin; each plus or minus click parses it with toInt, so
    // non-numeric text throws.
    private var maxCount = ""

    // "1": nothing to choose, "2": hotel rooms, "3": accommodation packages
    private var packageType = ""



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_choose_package, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickEvents()
        setData()
    }

    // Reads the shown count, treating empty text as 0, then raises it up to value or lowers it to
    // no less than 1. With value 3 and count 3, plus leaves 3; count 1 with minus stays 1; empty
    // text with minus becomes "0".
    private fun setValue(textView: TextView, plusMinus: Boolean, value: Int) {

        var count = if (textView.text.toString().isEmpty()) 0 else textView.text.toString().toInt()


        if (plusMinus) {

            if (count < value)
                count += 1
        } else {

            if (count > 1)
                count -= 1
        }

        if (packageType == "2"){

            // a new guest count invalidates any room selection
            PrefsManager.get().save("SelectCount",count)
            PrefsManager.get().save("SelectMaxCount",value)
            PrefsManager.get().save("accomodateCount",0)
            PrefsManager.get().save("price",0f)
            // Clearing every room in every package means validateOk fails until the user picks a
            // room again.
            data?.packages!!.forEach {
                it.rooms!!.forEach {
                    it.isSelected = false
                }
            }
            rvPackages.adapter.notifyDataSetChanged()
        }

        // The text is written after the prefs reset, so the field and the saved "SelectCount"
        // agree.
        textView.text = count.toString()
    }

    private fun setClickEvents(){

        llShared.setOnClickListener(this)
        llPrivate.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvCheckout.setOnClickListener(this)
        ivPlus.setOnClickListener(this)
        ivMinus.setOnClickListener(this)
    }

    // Both lists empty gives "1"; only accommodation empty gives "2" with hotel rooms; otherwise
    // "3", so accommodation packages win even when hotel packages also exist.
    private fun setData(){


        val gson = Gson()
        data = gson.fromJson(arguments!!.getString("tripData"), TripData::class.java)

        // The force-unwrapped isEmpty results throw if either list is null.
        if (data?.packages?.isEmpty()!! && data?.accomodationPackage?.isEmpty()!!){
            tvSelectRoom.visibility = View.GONE
            packageType = "1"
        } else {

            rvPackages.layoutManager = LinearLayoutManager(activity)
            if (data?.accomodationPackage?.isEmpty() == true) {
                adapter = ChoosePackageAdapter(activity, data?.packages as ArrayList<PackagesData>, view)
                rvPackages.adapter = adapter
                packageType = "2"
            }else {

                packageType = "3"
                accomodationPackage.clear()
                accomodationPackage.addAll(data?.accomodationPackage as java.util.ArrayList<AccomodationPackage>)
                // "position" defaults to 0; an index past the end of the list throws.
                accomodationPackage[arguments!!.getInt("position", 0)].selected = true
                adapterAcc = PackageListAdapter(context, accomodationPackage, "3")
                rvPackages.adapter = adapterAcc
            }
        }

        // Must be non-null, because the plus and minus handlers parse it.
        maxCount = data?.remainingPeoplesToJoin!!
        // Simulated minus click on setup: the guest field opens holding "1", so the count stays 1.
        // It never raises the count.
        ivMinus.performClick()
    }

    private fun setSelected(){
        adapter.setSelected(true)
    }

    override fun onClick(v: View?) {
        when(v?.id){

            R.id.tvCancel ->{
                activity?.onBackPressed()
            }
            R.id.tvCheckout ->{
                // In mode "1", noOfPeople is the only booking detail; in mode "3" the selected
                // packages are also tagged with the guest count.
                if (validateOk()) {
                    val bookintrip = BookATrip()
                    bookintrip.tripId = data?._id
                    // Throws if the guest field is empty; it opens holding "1".
                    bookintrip.noOfPeople = tvGuest.text.toString().toInt()
                    when(packageType){

                        "2" ->{
                            bookintrip.bookingData = getBookingDataForHotels()
                        }

                        "3" -> {
                            bookintrip.accomodationPackage.addAll(getSelectedItemList())
                        }
                    }
                    val checkoutFragment = CheckoutFragment()
                    val bundle = Bundle()
                    // The raw tripData string is forwarded, not data re-serialized, so
                    // CheckoutFragment sees the original JSON.
                    bundle.putString("tripData", arguments!!.getString("tripData"))
                    bundle.putInt("count", tvGuest.text.toString().toInt())
                    bundle.putString("packageType", packageType)
                    bundle.putString("bookingData",Gson().toJson(bookintrip))
                    checkoutFragment.arguments = bundle
                    // add plus addToBackStack keeps this fragment underneath, so back returns here
                    // with the current selections.
                    fragmentManager?.beginTransaction()
                            ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                    R.anim.slide_left_in, R.anim.slide_out_right)
                            ?.add(R.id.frameLayout, checkoutFragment)
                            ?.addToBackStack(null)
                            ?.commit()
                }
            }

            R.id.ivPlus ->{
                setValue(tvGuest,true,maxCount.toInt())
            }
            R.id.ivMinus ->{
                // Minus is skipped when the field shows "0"; empty text would make toInt throw.
                if (tvGuest.text.toString().toInt() != 0)
                setValue(tvGuest,false,maxCount.toInt())
            }

            // Both panels are reset first, so only the tapped one stays highlighted.
            R.id.llShared ->{
                deselectFragment()
                check = 1
                changeState(llShared,tvDesOne,tvTitleOne)
            }
            R.id.llPrivate ->{
                deselectFragment()
                check = 2
                changeState(llPrivate,tvDesTwo,tvTitleTwo)
            }
        }
    }

    // Walks every room of every package but keeps only selected ones, each in its own
    // BookingDatatTrip that carries the package dates and hotel id. With roomPrice 50,
    // remainingPeople 2 and roomBooked 1, totalAmount is 100 and cost is 50 × 1 + 2 × 50 = 150.
    private fun getBookingDataForHotels() : List<BookingDatatTrip>{
        val list = arrayListOf<BookingDatatTrip>()
        data?.packages!!.forEach { packageItem ->

            packageItem.rooms!!.forEach { room ->
                val newData = BookingDatatTrip()
                var totalPrice = 0f
                newData.bookFrom = packageItem.startDate
                newData.bookTo = packageItem.endDate
                newData.hotelId = packageItem.hotelId?._id
                        if (room.isSelected){

                            val newRoom = RoomDataTrip()
                            val integer = room.roomPrice?.times(room.remainingPeople)
                             totalPrice += integer!!

                            newRoom.roomId = room.roomId
                            newRoom.price = room.roomPrice!!.toFloat()
                            newRoom.accomodateCount = room.accomodateCount!!
                            newRoom.isPrivate = room.isPrivate
                            newRoom.isExtraMattress = false
                            newRoom.remainingPeople = room.remainingPeople
                            newRoom.bedBooked = room.roomBooked
                            newRoom.cost = room.roomPrice?.times(newRoom.bedBooked)?.plus(room.remainingPeople * room.roomPrice!!)
                            newData.rooms.add(newRoom)
                            // The entry is added before totalAmount is set, but the list holds the
                            // same object, so the later assignment still shows.
                            list.add(newData)
                        }

                newData.totalAmount = totalPrice
            }

        }


        return list
    }

    // Sets qty to the guest count on each selected package; these are the same objects held in
    // accomodationPackage and shown by adapterAcc.
    private fun getSelectedItemList(): ArrayList<AccomodationPackage> {
        val list = arrayListOf<AccomodationPackage>()
        var i = 0
        while (i < accomodationPackage.size){

            if (accomodationPackage[i].selected == true){
                accomodationPackage[i].qty = tvGuest.text.toString().toInt()
                list.add(accomodationPackage[i])
            }
            i++

        }
        return list

    }

    // An empty packageType, as before setData runs, returns false.
    private fun validateOk() = when(packageType){

        "1" ->{
            true
        }
        "2" ->{
            var isOk = false
            data?.packages!!.forEach { packageItem ->

                packageItem.rooms!!.forEach {
                    if (it.isSelected) {
                        isOk = true
                        // Returning from the inner lambda skips only that room, so the loops keep
                        // running, but isOk stays true once set.
                        return@forEach
                    }
                }
            }
            if (!isOk)
                view?.showSnack("Choose package first.")
            isOk
        }
        "3" ->{
            true
        }
        else ->{
            false
        }
    }

    // Restores both panels to grey with muted text, whichever one was highlighted.
    private fun deselectFragment() {
        llShared.setBackgroundResource(R.drawable.drawable_background_grey)
        tvDesOne.setTextColor(ContextCompat.getColor(context!!, R.color.black_40))
        tvTitleOne.setTextColor(ContextCompat.getColor(context!!, R.color.black_55))
        llPrivate.setBackgroundResource(R.drawable.drawable_background_grey)
        tvDesTwo.setTextColor(ContextCompat.getColor(context!!, R.color.black_40))
        tvTitleTwo.setTextColor(ContextCompat.getColor(context!!, R.color.black_55))
    }

    // Gives one panel the purple background and the app color on its title and description.
    private fun changeState(layout: LinearLayout, tvDes: TextView, tvTitle: TextView) {
        layout.setBackgroundResource(R.drawable.drawble_purple_background)
        tvDes.setTextColor(ContextCompat.getColor(context!!, R.color.appColor))
        tvTitle.setTextColor(ContextCompat.getColor(context!!, R.color.appColor))
    }
}
