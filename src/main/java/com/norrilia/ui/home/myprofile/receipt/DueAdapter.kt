/*
 * Shows each pending payment as a row with trip and user images, the amount left and the due date,
 * and lets the user move that due date with a date picker. Tapping a row's date label opens the
 * picker, which allows only dates from the row's current due date onward. The chosen date is
 * written to the label, converted into the backend format in startDate, and sent at once. On a
 * successful response the entry's dueDate is updated and its row is rebound. The calendar,
 * startDate and loading dialog belong to the adapter and are shared by all rows.
 */
package com.norrilia.ui.home.myprofile.receipt

import android.app.DatePickerDialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.model.backend.CancelTrip
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.paymenthistory.Pending
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.parseDate
import com.norrilia.utils.showSnack
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * dataList is read by position on bind and when a date is picked, and its entries are changed in
 * place after a successful extension; view is used only as the anchor for error messages.
 */
class DueAdapter(val context: Context?, val dataList: ArrayList<Pending>,val view:View?) :
        RecyclerView.Adapter<DueAdapter.ViewHolder>() {
    private var loadingBox: LoadingDialog? = null
    private var startDate = ""
    /**
     * One calendar serves all rows, so the picker opens at the last date chosen in any row, or at
     * today before any choice.
     */
    private var myCalendar: Calendar? = Calendar.getInstance()

    init {
        // context must be non-null here, because the loading dialog is built from it as soon as
        // the adapter is created.
        loadingBox = LoadingDialog(context!!)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(dataList[position])
    }

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_receipt_due, parent, false))
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            // Registered once per holder; the row is read through adapterPosition when the picker
            // opens, so a recycled holder works on the entry it currently shows.
            itemView?.findViewById<TextView>(R.id.tvDatePicker)?.setOnClickListener {
                showDatePicker()
            }
        }

        /**
         * Writes the picked day into the shared calendar, keeping its time of day, then
         * updateLabel sends the request.
         */
        var date: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                myCalendar?.set(Calendar.YEAR, year)
                myCalendar?.set(Calendar.MONTH, monthOfYear)
                myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }
        }

        fun showDatePicker() {
            val datePicpackerDialog = DatePickerDialog(context, date,
                    myCalendar!!.get(Calendar.YEAR), myCalendar!!.get(Calendar.MONTH),
                    myCalendar!!.get(Calendar.DAY_OF_MONTH))
            // Earliest selectable date is the current due date
            datePicpackerDialog.datePicker.minDate = parseDate(dataList[adapterPosition].dueDate!!, AppConstants.DATE_FORMAT_BACKEND).time -1000
            datePicpackerDialog.show()
        }

        fun updateLabel() {

            // The label shows a readable month, day and year, while startDate holds the same
            // moment in the backend format converted to UTC, which is what the request carries.
            itemView.findViewById<TextView>(R.id.tvDatePicker).text = getFormatFromDate(myCalendar?.time!!, "MMMM dd, yyyy")
            startDate = getFormatFromDateUTC(myCalendar?.time!!, AppConstants.DATE_FORMAT_BACKEND)
            // The row's entry is taken when the date is set, so the request targets the row
            // whose picker was opened.
            apiExtendDate(dataList[adapterPosition])
        }

        private fun apiExtendDate(pending: Pending) {
            val body = CancelTrip()
            body.bookingId = pending._id
            body.dueDate = startDate
            // The dialog stays shown until one of the two callbacks hides it.
            loadingBox?.setLoading(true)
            // The saved app token goes with the request; if none is stored, an empty string is
            // sent.
            val call = RetrofitClient.getApi().apiExtentDate(PrefsManager.get()
                    .getString(AppConstants.APP_TOKEN, ""), body)
            call.enqueue(object : Callback<Follow> {
                override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                    if (response.isSuccessful) {
                        // On success the entry keeps the value that was sent, so rebinding shows the
                        // new due date. Its row is found again when the response arrives.
                        pending.dueDate=startDate
                        notifyItemChanged(dataList.indexOf(pending))

                    } else {
                        // Server-side errors are shown from the error body, and only while the
                        // adapter still has a context.
                        context?.let { displayApiError(it, response.errorBody(), view) }
                    }
                    loadingBox?.setLoading(false)
                }

                override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                    loadingBox?.setLoading(false)
                    // Network or conversion failures leave the entry unchanged and show a generic
                    // message.
                    view?.showSnack(R.string.sww_error)
                }
            })
        }

        fun bind(pending: Pending) {
            val root = itemView
            // Both date controls are made visible on every bind, so a reused row always offers the
            // extension.
            itemView?.findViewById<TextView>(R.id.tvDatePicker)?.visibility = View.VISIBLE
            itemView?.findViewById<TextView>(R.id.tvExtendDueDate)?.visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.tvHotelName).text = pending.title
            root.findViewById<TextView>(R.id.tvUserName).text = pending.fullName
            // Only the first trip image is loaded; tripImages must be non-null and non-empty, or
            // binding this row throws.
            Glide.with(root.context).load(pending.tripImages!![0].thumbnail).into(root.findViewById<ImageView>(R.id.ivTrip))
            // The user picture is cropped to a circle, with the ring drawable as its placeholder.
            Glide.with(root.context).load(pending.profilePicURL?.thumbnail)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.drawable_ring))
                    .into(root.findViewById<ImageView>(R.id.ivUser))
            root.findViewById<TextView>(R.id.tvPrice).text = "Due Amount : \$${pending.leftAmount}"
            // dueDate is parsed from the backend format and reformatted like the picker label, so
            // a null dueDate throws here.
            root.findViewById<TextView>(R.id.tvDueDate).text = "Due Date : ${getFormatFromDate(parseDate(pending.dueDate!!, AppConstants.DATE_FORMAT_BACKEND), "MMMM dd, yyyy")}"

        }
    }
}
