/*
 * Shows one row per itinerary day, each with a day label and a nested list of that day's
 * divisions. Taps on a row either insert the following day, open a Foursquare or map fragment over
 * frameLayout, or open a transport dialog. Before opening a fragment or the dialog, the row's
 * position is stored in pos. Saving the dialog appends a transport entry to that day and refreshes
 * the row, and notifyInside lets a caller refresh the same row later. The adapter is also the
 * click listener for the dialog's views, and transFlag and stringTrans hold the chosen mode
 * between those clicks.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.norrilia.R
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.parseDate
import com.norrilia.utils.showSnack
import java.util.Calendar

/**
 * listDay is changed in place when a day or transport entry is added. dayCount is the size at
 * which adding more days is refused. context must be an AppCompatActivity for the fragment taps to
 * work, because it is cast to one.
 */
class ItineararyAdapter(
    val context: Context?,
    val listDay: ArrayList<ItineararyBackend>,
    val dayCount: Int,
    val lat: String?,
    val lng: String?
) :
    RecyclerView.Adapter<ItineararyAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Replaced each time the transport dialog opens, so deselectAll and onClick always look up
     * views in the latest dialog.
     */
    private var dialog: Dialog? = null
    /**
     * Stays -1 until a row control is tapped; after that it is the row that tvSave writes into and
     * that notifyInside refreshes.
     */
    var pos: Int = -1;
    /**
     * Mode codes are plane 1, bus 2, ship 3, train 4 and car 5. showTransportDialog does not reset
     * this or stringTrans, so a new dialog starts with the previous choice.
     */
    private var transFlag = 1
    private var stringTrans: String = "Take a plane"

    override fun getItemCount(): Int = listDay.size

    /**
     * A null holder is skipped.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(listDay[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_day_break, parent, false))
    }

    /**
     * One instance is the listener for all four tappable views of its row, so onClick tells them
     * apart by view id.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {


        init {
            itemView?.findViewById<ImageView>(R.id.ivSearch)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivDayBreak)?.setOnClickListener(this)
            itemView?.findViewById<LinearLayout>(R.id.llPick)?.setOnClickListener(this)
            itemView?.findViewById<LinearLayout>(R.id.llTrans)?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                // Inserts the next calendar day right after the tapped row, but only while the
                // list has not reached dayCount. For example, tapping index 1 with date D adds an
                // entry dated D + 1 at index 2, and later rows shift down.
                R.id.ivDayBreak -> {
                    if (listDay.size != dayCount) {
                        // adapterPosition is -1 when the holder has no current position, and the
                        // tap is then ignored.
                        if (adapterPosition != -1) {
                            val cal = Calendar.getInstance()
                            val date = listDay.get(adapterPosition).date
                                ?: throw NullPointerException()
                            // The date is parsed and written back with the same backend format, so
                            // the new entry matches its neighbours.
                            cal.time = parseDate(date, AppConstants.DATE_FORMAT_BACKEND)
                            cal.add(Calendar.DATE, 1)
                            val itinearary = ItineararyBackend()
                            itinearary.date = getFormatFromDateUTC(
                                cal.time,
                                AppConstants.DATE_FORMAT_BACKEND
                            )
                            listDay.add(adapterPosition + 1, itinearary)
                            // A full refresh is used because every later row's "Day N" label comes
                            // from its position and changes after an insert.
                            notifyDataSetChanged()
                        }
                    } else {
                        itemView.showSnack(context!!.getString(R.string.error_days_count))
                    }
                }

                // Passes the coordinates as one "lat,lng" string. The fragment is added on top of
                // the back stack, so Back removes it and shows this list again.
                R.id.ivSearch -> {
                    val fourSquare = FoursquareFragment()
                    val bundle = Bundle()
                    bundle.putString("latLng", "$lat,$lng")
                    fourSquare.setArguments(bundle)
                    // Records the row so later callbacks such as notifyInside act on it.
                    pos = adapterPosition
                    (context as AppCompatActivity).supportFragmentManager?.beginTransaction()
                        ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                        ?.add(R.id.frameLayout, fourSquare)?.addToBackStack(null)?.commit()
                }

                // Opens the map the same way, also recording the row first.
                R.id.llPick -> {
                    pos = adapterPosition
                    (context as AppCompatActivity).supportFragmentManager?.beginTransaction()
                        ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                        ?.add(R.id.frameLayout, MapFragment())?.addToBackStack(null)?.commit()
                }

                R.id.llTrans -> {
                    pos = adapterPosition
                    showTransportDialog()
                }
            }
        }

        /**
         * The label joins the day string, the 1-based position and the date in "MMMM dd, yyyy"
         * form. Row 0 gets the day text followed by "1 - " and the month-name date. A null date
         * throws.
         */
        fun bind(itineararyBackend: ItineararyBackend) {
            with(itemView) {
                findViewById<TextView>(R.id.tvDayName).text = context.getString(R.string.day) + (adapterPosition + 1) + " - " +
                        getFormatFromDateUTC(
                            parseDate(
                                itineararyBackend.date ?: throw NullPointerException(),
                                AppConstants.DATE_FORMAT_BACKEND
                            ), "MMMM dd, yyyy"
                        )
                // Each bind makes a new layout manager and inner adapter over the day's division
                // list, so a rebind shows any entries added to it.
                findViewById<RecyclerView>(R.id.rvItems).layoutManager = LinearLayoutManager(context)
                findViewById<RecyclerView>(R.id.rvItems).adapter =
                    ItemItineraryAdapter(context, itineararyBackend.division, "2")

            }
        }
    }

    /**
     * setContentView must come before the findViewById calls, because the views exist only once
     * content is set. All eight views route to the adapter's own onClick.
     */
    private fun showTransportDialog() {
        dialog = Dialog(context, R.style.CustomDialog)
        with(dialog) {
            this?.setContentView(R.layout.dialog_transport)
            this?.show()
            this?.findViewById<ImageView>(R.id.ivPlane)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<ImageView>(R.id.ivBus)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<ImageView>(R.id.ivCar)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<ImageView>(R.id.ivTrain)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<ImageView>(R.id.ivShip)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<TextView>(R.id.tvCancel)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<TextView>(R.id.tvSave)?.setOnClickListener(this@ItineararyAdapter)
            this?.findViewById<TextView>(R.id.tvTime)?.setOnClickListener(this@ItineararyAdapter)
        }
    }

    /**
     * Resets all five mode icons to grey backgrounds and black images. Each mode click calls this
     * before highlighting its own icon, so one icon is highlighted after any pick.
     */
    private fun deselectAll() {
        with(dialog) {
            this?.findViewById<ImageView>(R.id.ivPlane)?.background =
                    ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
            this?.findViewById<ImageView>(R.id.ivBus)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
            this?.findViewById<ImageView>(R.id.ivCar)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
            this?.findViewById<ImageView>(R.id.ivShip)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
            this?.findViewById<ImageView>(R.id.ivTrain)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
            this?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_black_24dp)
            this?.findViewById<ImageView>(R.id.ivBus)?.setImageResource(R.drawable.ic_directions_bus_black_24dp)
            this?.findViewById<ImageView>(R.id.ivCar)?.setImageResource(R.drawable.ic_directions_car_black_24dp)
            this?.findViewById<ImageView>(R.id.ivShip)?.setImageResource(R.drawable.ic_directions_boat_black_24dp)
            this?.findViewById<ImageView>(R.id.ivTrain)?.setImageResource(R.drawable.ic_train_black_24dp)
        }
    }

    /**
     * Handles clicks from the transport dialog. Each mode branch sets the label and code, then
     * shows that icon with a ring background and white image.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPlane -> {
                deselectAll()
                stringTrans = "Take a plane"
                transFlag = 1
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_white_24dp)
            }
            R.id.ivBus -> {
                stringTrans = "Take a bus"
                deselectAll()
                transFlag = 2
                dialog?.findViewById<ImageView>(R.id.ivBus)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivBus)?.setImageResource(R.drawable.ic_directions_bus_white_24dp)
            }
            R.id.ivCar -> {
                stringTrans = "Take a car"
                deselectAll()
                transFlag = 5
                dialog?.findViewById<ImageView>(R.id.ivCar)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivCar)?.setImageResource(R.drawable.ic_directions_car_white_24dp)
            }
            R.id.ivShip -> {
                stringTrans = "Take a ship"
                deselectAll()
                transFlag = 3
                dialog?.findViewById<ImageView>(R.id.ivShip)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivShip)?.setImageResource(R.drawable.ic_directions_boat_white_24dp)
            }
            R.id.ivTrain -> {
                stringTrans = "Take a train"
                deselectAll()
                transFlag = 4
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.background = ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.setImageResource(R.drawable.ic_train_white_24dp)
            }
            // The picker writes its result into this same field.
            R.id.tvTime -> {
                showTimePicker(dialog?.findViewById<TextView>(R.id.tvTime) ?: throw NullPointerException())
            }

            // The note is checked first and then the time, and a toast reports the first one that
            // is empty.
            R.id.tvSave -> {
                if (dialog?.findViewById<EditText>(R.id.etNote)?.text.toString().isEmpty()) {
                    Toast.makeText(context!!, context!!.getString(R.string.error_note), Toast.LENGTH_SHORT).show()
                } else if (dialog?.findViewById<TextView>(R.id.tvTime)?.text.toString().isEmpty()) {
                    Toast.makeText(context!!, context!!.getString(R.string.error_time), Toast.LENGTH_SHORT).show()
                } else {
                    // Builds a transport entry from the note, time, mode code and mode label. It
                    // is appended to the end of the day's divisions for the row stored in pos.
                    val dataDivision: DivisionList = DivisionList()
                    dataDivision.description = dialog?.findViewById<EditText>(R.id.etNote)?.text.toString()
                    dataDivision.isTransport = true
                    dataDivision.transMode = transFlag.toString()
                    dataDivision.time = dialog?.findViewById<TextView>(R.id.tvTime)?.text.toString()
                    dataDivision.venue = stringTrans
                    listDay[pos].division.add(dataDivision)
                    // Rebinding the row builds a fresh inner adapter, which shows the new entry.
                    notifyItemChanged(pos)
                    // The keyboard is hidden while the dialog's views are still attached, before
                    // the dismiss.
                    dialog?.findViewById<TextView>(R.id.tvSave)?.hideKeyboard(context!!)
                    dialog?.dismiss()
                }

            }
            // Cancel discards the note and time, but the chosen mode stays in the fields.
            R.id.tvCancel -> {
                dialog?.findViewById<TextView>(R.id.tvCancel)?.hideKeyboard(context!!)
                dialog?.dismiss()
            }
        }
    }

    /**
     * Opens at the current hour and minute in a 12-hour picker, yet writes a zero-padded 24-hour
     * value; 9:05 PM becomes "21:05".
     */
    private fun showTimePicker(tvTime: TextView) {
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        // Writes the picked time into the dialog's time field
        val mTimePicker = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
            tvTime.text = String.format("%02d:%02d", selectedHour, selectedMinute)
        }, hour, minute, false)
        mTimePicker.setTitle(context?.getString(R.string.select_timee))
        mTimePicker.show()
    }


    /**
     * Refreshes the row stored in pos. The false payload is ignored by onBindViewHolder, so the
     * row is fully rebound.
     */
    fun notifyInside() {
        notifyItemChanged(pos, false)
    }
}
