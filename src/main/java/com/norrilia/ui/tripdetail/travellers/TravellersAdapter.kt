/*
 * Lists the travellers who booked a trip, one row each with name, photo, guest count, guest names
 * and hotel bookings. Each row offers chat, which opens BaseActivity in chat mode for the booker.
 * When creator is true, a row also offers cancelling: a dialog asks for a reason, then the row
 * calls the cancel-joinee API itself. A successful cancel removes the booking from the shared
 * going list, and errors are shown on the passed-in view.
 */
package com.norrilia.ui.tripdetail.travellers

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.LikePojo
import com.norrilia.model.tripdetail.TravellerDetail
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.tripdetail.TripHotelAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravellersAdapter(val context: Context?, val going: List<TravellerDetail>?, val creator: Boolean?, val view: View?) :RecyclerView.Adapter<TravellersAdapter.ViewHolder>()
{
    /**
     * Built once in init, so context must not be null when the adapter is created, and every row's
     * request toggles this same dialog.
     */
    var loadingBox : LoadingDialog?=null
    init {
        loadingBox= LoadingDialog(context!!)
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_travellers, parent, false))
    }
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(going!![position])
    }
    override fun getItemCount(): Int {
        return going!!.size
    }
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)
    {
        init {
            // adapterPosition is read at click time, so chat opens for whoever occupies the row
            // now, even after earlier rows were removed.
            itemView?.findViewById<ImageView>(R.id.ivChat)?.setOnClickListener {   itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check","chatScreen").putExtra("userId",going!![adapterPosition].bookedBy._id).putExtra("lastSeen",going[adapterPosition].bookedBy.lastSeen).putExtra("userName",going[adapterPosition].bookedBy.fullName));(itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)  }
            itemView?.findViewById<ImageView>(R.id.ivCancelTrip)?.setOnClickListener {   val dialog = Dialog(context, R.style.CustomDialog)
                dialog.setContentView(R.layout.dialog_cancelation_reason)
                // Preselecting rbOne means submit always finds a checked button, so the default
                // reason is medical.
                dialog.findViewById<RadioGroup>(R.id.radioGroup).check(R.id.rbOne)
                dialog.findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
                    var reason=""
                    // Maps the checked button to the reason sent to the API: rbOne to medical,
                    // rbTwo to overdue, rbThree to other.
                    when(dialog.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId){
                        R.id.rbOne-> reason="medical"
                        R.id.rbThree-> reason="other"
                        R.id.rbTwo->reason="overdue"
                    }
                    dialog.dismiss()
                    // Without a network the dialog just closes and no request is made; the
                    // booking's own _id, not the booker's, is what gets cancelled.
                    if (context != null && context.isNetworkActive())
                        apiTravellers(going!![adapterPosition]._id,reason)
                }
                dialog.show()}
        }
        fun apiTravellers(id:String,reason: String) {
            // The loader is shown before the request and hidden after either outcome.
            loadingBox?.setLoading(true)
            RetrofitClient.getApi().apiCancelJoinee(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),id,reason).enqueue(object: Callback<LikePojo> {
                override fun onResponse(call: Call<LikePojo>?, response: Response<LikePojo>) {
                    if(response.isSuccessful)
                    {
                        // The cast copies nothing, so removing here also changes the list object
                        // passed to the constructor.
                        going as ArrayList<TravellerDetail>
                        // On success the booking, found again by its id since rows may have moved
                        // meanwhile, is removed from the shared list before notifying, so the item
                        // count and the list stay in step.
                        val position = going.indexOfFirst { it._id == id }
                        going.removeAt(position)
                       notifyItemRemoved(position)
                    }
                    else context?.displayApiError(response.errorBody(),view)
                    loadingBox?.setLoading(false)
                }
                override fun onFailure(call: Call<LikePojo>?, t: Throwable?) {
                    loadingBox?.setLoading(false)
                    // Transport failures show a generic error snackbar on the passed-in view, not
                    // a server message.
                    view?.showSnack(R.string.sww_error)
                }
            })
        }

        fun bind(goingData: TravellerDetail)
        {
            if(goingData.paymentMode=="Full") itemView.findViewById<TextView>(R.id.tvAmount).text=itemView.context.getString(R.string.text_full)
            else  itemView.findViewById<TextView>(R.id.tvAmount).text=itemView.context.getString(R.string.text_deposit)
            itemView.findViewById<TextView>(R.id.tvAmount).visibility=View.GONE
            itemView.findViewById<RecyclerView>(R.id.rvHotels).layoutManager=LinearLayoutManager(itemView.context)
            itemView.findViewById<RecyclerView>(R.id.rvHotels).adapter=TripHotelAdapter(itemView.context,goingData.bookingData)
            itemView.findViewById<TextView>(R.id.tvTotalGuest).text=itemView.context.getString(R.string.text_guest)+" "+goingData.noOfPeople
            var builder = StringBuilder();
            // Names are joined with commas and the trailing one is cut, so [A, B] becomes "A,B";
            // names must not be null, and tvGuest is only written when there is at least one name.
            for (i in goingData.names?.indices!!) { builder.append( goingData.names[i]+",") }
            if(builder.length>0){builder.deleteCharAt(builder.length-1)
                itemView.findViewById<TextView>(R.id.tvGuest).text=builder.toString()}
            // Only a creator value of true shows the cancel icon; false or null hides it.
            if(creator==true) itemView.findViewById<ImageView>(R.id.ivCancelTrip).visibility=View.VISIBLE
                else itemView.findViewById<ImageView>(R.id.ivCancelTrip).visibility=View.GONE
            itemView.findViewById<TextView>(R.id.tvName).text=goingData.bookedBy.fullName
            // Loads the booker's thumbnail cropped to a circle, falling back to the ring drawable
            // if loading fails.
            Glide.with(itemView.context).load(goingData.bookedBy.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)).into(itemView.findViewById<ImageView>(R.id.ivGoingImage))
            itemView.findViewById<ImageView>(R.id.ivChat).visibility=View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvConnect).visibility=View.GONE

        }
    }
}
