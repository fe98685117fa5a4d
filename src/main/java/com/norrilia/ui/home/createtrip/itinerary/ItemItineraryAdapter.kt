/*
 * Shows a trip's itinerary entries (DivisionList) in a RecyclerView, drawing each row as either a
 * venue or a transport leg, and lets the user edit, delete or view an entry's images. Every change
 * is written straight into the shared `division` list and then the adapter is notified, so the
 * list is the only data store. Venue entries are edited through EditActivityDialogFragment.
 * Transport entries are edited in a Dialog whose state lives in adapter-level fields.
 * showTransportDialog fills those fields and must run before the adapter's onClick handles a tap
 * on Save.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.tripdetail.TripImagesItem
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.showSnack

import java.util.Calendar

/**
 * Each ViewHolder listens to its own row's icons, while the adapter itself is the listener for
 * every view in the transport dialog. The ArrayList passed in is edited in place, so any other
 * holder of the same list object sees each edit and removal.
 */
class ItemItineraryAdapter(val context: Context?, val division: ArrayList<DivisionList>, val type: String) :
        RecyclerView.Adapter<ItemItineraryAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * This is the transport dialog that showTransportDialog created most recently. onClick and
     * deselectAll find their views through it.
     */
    private var dialog: Dialog? = null
    /**
     * Index of the transport entry being edited. It is set in ViewHolder.onClick before the dialog
     * opens and read again when Save is tapped.
     */
    private var pos: Int = 0
    /**
     * The label and mode code written to the entry on Save. Codes are 1 plane, 2 bus, 3 ship, 4
     * train and 5 car, matching the icons chosen in bind. showTransportDialog replaces these
     * defaults each time it opens.
     */
    private var stringTrans: String = "Take a plane"
    private var transFlag: Int = 1

    override fun getItemCount(): Int = division.size

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(division[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder =
            ViewHolder(
                    LayoutInflater.from(parent?.context)
                            .inflate(R.layout.item_itinerary, parent, false)
            )

    /**
     * Listeners are attached once, when the holder is created. onClick reads adapterPosition at
     * tap time, so a recycled holder acts on the entry it currently shows.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView?.findViewById<ImageView>(R.id.ivEdit)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivCross)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivImage)?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {

            when (v?.id) {
                R.id.ivEdit -> {
                    // A transport entry has its position stored in `pos` because the dialog's
                    // click handlers belong to the adapter and receive no position. A venue entry
                    // passes its position directly.
                    if (division[this.adapterPosition].isTransport) {
                        pos = adapterPosition
                        showTransportDialog()
                    } else {
                        showDialog(adapterPosition)
                    }
                }

                R.id.ivCross -> {
                    showAlertDialog(context?.getString(R.string.itinerary_alert_msg))
                }

                R.id.ivImage -> {
                    // Each image becomes a TripImagesItem of type "Image". The list is sent as
                    // JSON to BaseActivity, with "check" set to "imageViewer" and the start
                    // position given as the string "0".
                    if (division[this.adapterPosition].image.isNotEmpty()) {
                        val tripImages: ArrayList<TripImagesItem> = ArrayList<TripImagesItem>()
                        for (i: Int in 0 until division[this.adapterPosition].image.size) {
                            tripImages.add(TripImagesItem(thumbnail = division[this.adapterPosition].image[i].thumbnail,
                                    original = division[this.adapterPosition].image[i].original,
                                    mediaType = "Image"))

                        }
                        itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java)
                                .putExtra("check", "imageViewer")
                                .putExtra("position", "0")
                                .putExtra("data", Gson().toJson(tripImages)))
                        (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    } else {
                        // An entry with no images shows a snackbar and does not open the viewer.
                        val msg = context!!.getString(R.string.msg_no_images)
                        itemView.showSnack(msg)
                    }
                }
            }
        }

        // When type is "1", the edit and delete icons are hidden so rows are read-only; any other
        // value shows them. Both branches set visibility because holders are reused, and leaving
        // one branch out would carry over the previous row's state. The transport icon is picked
        // from transMode, and a mode outside "1" to "5" sets no image.
        @SuppressLint("SetTextI18n")
        fun bind(divisionList: DivisionList) {

            if (type == "1") {
                itemView.findViewById<ImageView>(R.id.ivEdit).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivCross).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.ivEdit).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.ivCross).visibility = View.VISIBLE
            }
            if (divisionList.isTransport) {
                when (divisionList.transMode) {
                    "1" -> itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_local_airport_white_24dp)
                    "2" -> itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_directions_bus_white_24dp)
                    "3" -> itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_directions_boat_white_24dp)
                    "4" -> itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_train_white_24dp)
                    "5" -> itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_directions_car_white_24dp)
                }
            } else {
                itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_venue_text)
            }

            itemView.findViewById<TextView>(R.id.tvDescription).text = divisionList.description

            itemView.findViewById<TextView>(R.id.tvName).text = divisionList.venue
            itemView.findViewById<TextView>(R.id.tvTime).text = divisionList.time
        }

        // setCancelable(false) means only Yes or No can close the alert. Yes removes the entry at
        // the holder's position at that moment and refreshes the whole list, so later rows move up
        // by one.
        private fun showAlertDialog(string: String?) {

            val builder = AlertDialog.Builder(context!!)

            //Setting message and performing action on button click
            builder.setMessage(string)
                    .setCancelable(false)
                    .setPositiveButton(R.string.option_yes) { _, _ ->
                        division.removeAt(adapterPosition)
                        notifyDataSetChanged()
                    }
                    .setNegativeButton(R.string.option_no) { dialogInterface, _ ->
                        dialogInterface.cancel()
                    }

            //Creating dialog box
            val alert = builder.create()
            alert.show()
        }

    }

    /**
     * The entry goes to the fragment as JSON under "dataToEdit". The listener writes back only
     * description, time and images, at the index captured when the dialog opened, so venue and
     * transport fields stay unchanged. The image list is cleared and refilled, which keeps the
     * same list object.
     */
    private fun showDialog(adapterPosition: Int) {
        val bundle = Bundle()
        val editActivityDialogFragment = EditActivityDialogFragment()
        bundle.putString("dataToEdit", Gson().toJson(division[adapterPosition]))
        editActivityDialogFragment.arguments = bundle
        editActivityDialogFragment.setListener(object : EditActivityDialogFragment.OnItineraryEditListener {

            override fun onItineraryEdited(divisionList: DivisionList) {
                division[adapterPosition].description = divisionList.description
                division[adapterPosition].time = divisionList.time
                division[adapterPosition].image.clear()
                division[adapterPosition].image.addAll(divisionList.image)
                notifyItemChanged(adapterPosition)
            }

        })
        // The context is cast to AppCompatActivity to reach its supportFragmentManager, and "sbbn"
        // is the fragment's tag.
        editActivityDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "sbbn")
    }

    /**
     * A new Dialog is built on every call. Its time and note fields are filled from the entry at
     * `pos`, so the user starts from the stored values.
     */
    private fun showTransportDialog() {
        dialog = Dialog(context, R.style.CustomDialog)
        dialog?.setContentView(R.layout.dialog_transport)
        dialog?.findViewById<TextView>(R.id.tvTime)?.text = division[pos].time
        dialog?.findViewById<EditText>(R.id.etNote)?.setText(division[pos].description)
        // The venue text and mode become the current label and code, so saving without tapping a
        // mode keeps the entry's transport as it was.
        stringTrans = division[pos].venue!!
        // A null transMode gives code 1 (plane). A transMode that is not a number makes toInt
        // throw NumberFormatException.
        transFlag = division[pos].transMode?.toInt() ?: 1
        dialog?.show()
        // The plane icon is set to unselected, grey and black, before the `when` below rings the
        // entry's current mode. For example, transMode "3" leaves the plane grey and shows the
        // ship ringed with a white icon.
        dialog?.findViewById<ImageView>(R.id.ivPlane)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_black_24dp)
        dialog?.findViewById<ImageView>(R.id.ivPlane)?.setOnClickListener(this)
        dialog?.findViewById<ImageView>(R.id.ivBus)?.setOnClickListener(this)
        dialog?.findViewById<ImageView>(R.id.ivCar)?.setOnClickListener(this)
        dialog?.findViewById<ImageView>(R.id.ivTrain)?.setOnClickListener(this)
        dialog?.findViewById<ImageView>(R.id.ivShip)?.setOnClickListener(this)
        dialog?.findViewById<TextView>(R.id.tvCancel)?.setOnClickListener(this)
        dialog?.findViewById<TextView>(R.id.tvSave)?.setOnClickListener(this)
        dialog?.findViewById<TextView>(R.id.tvTime)?.setOnClickListener(this)

        // A null transMode matches no branch, so no icon is highlighted even though transFlag is
        // 1.
        when (division[pos].transMode?.toInt()) {
            1 -> {
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_white_24dp)
            }
            2 -> {
                dialog?.findViewById<ImageView>(R.id.ivBus)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivBus)?.setImageResource(R.drawable.ic_directions_bus_white_24dp)
            }
            3 -> {
                dialog?.findViewById<ImageView>(R.id.ivShip)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivShip)?.setImageResource(R.drawable.ic_directions_boat_white_24dp)
            }
            4 -> {
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.setImageResource(R.drawable.ic_train_white_24dp)
            }
            5 -> {
                dialog?.findViewById<ImageView>(R.id.ivCar)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivCar)?.setImageResource(R.drawable.ic_directions_car_white_24dp)
            }
        }
    }


    /**
     * Each mode icon first clears every highlight through deselectAll, then sets the label and
     * code and rings itself, so only one mode is shown as selected. The codes are not in icon
     * order: car is 5 and ship is 3.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPlane -> {
                deselectAll()
                stringTrans = "Take a plane"
                transFlag = 1
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_white_24dp)
            }
            R.id.ivBus -> {
                deselectAll()
                stringTrans = "Take a bus"
                transFlag = 2
                dialog?.findViewById<ImageView>(R.id.ivBus)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivBus)?.setImageResource(R.drawable.ic_directions_bus_white_24dp)
            }
            R.id.ivCar -> {
                deselectAll()
                stringTrans = "Take a car"
                transFlag = 5
                dialog?.findViewById<ImageView>(R.id.ivCar)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivCar)?.setImageResource(R.drawable.ic_directions_car_white_24dp)
            }
            R.id.ivTrain -> {
                deselectAll()
                stringTrans = "Take a train"
                transFlag = 4
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivTrain)?.setImageResource(R.drawable.ic_train_white_24dp)
            }
            R.id.ivShip -> {
                deselectAll()
                stringTrans = "Take a ship"
                transFlag = 3
                dialog?.findViewById<ImageView>(R.id.ivShip)?.background =
                        ContextCompat.getDrawable(context!!, R.drawable.drawable_ring)
                dialog?.findViewById<ImageView>(R.id.ivShip)?.setImageResource(R.drawable.ic_directions_boat_white_24dp)
            }

            // The note is checked first, then the time. An empty value shows a toast and leaves
            // the entry and the dialog unchanged. Only when both are filled are the four fields
            // written.
            R.id.tvSave -> {
                val msg: String

                if (dialog?.findViewById<EditText>(R.id.etNote)?.text.toString().isEmpty()) {
                    msg = context!!.getString(R.string.error_note)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } else if (dialog?.findViewById<TextView>(R.id.tvTime)?.text.toString().isEmpty()) {
                    msg = context!!.getString(R.string.error_time)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } else {
                    division[pos].description = dialog?.findViewById<EditText>(R.id.etNote)?.text.toString()
                    division[pos].time = dialog?.findViewById<TextView>(R.id.tvTime)?.text.toString()
                    division[pos].venue = stringTrans
                    division[pos].transMode = transFlag.toString()
                    // Redrawing just this row runs bind again, so the icon follows the new
                    // transMode.
                    notifyItemChanged(pos)
                    // The keyboard is hidden through a dialog view before dismiss, while that view
                    // is still attached.
                    dialog?.findViewById<TextView>(R.id.tvSave)?.hideKeyboard(context!!)
                    dialog?.dismiss()
                }
            }

            // Cancel discards the dialog's edits. stringTrans and transFlag keep their values
            // until the next showTransportDialog resets them.
            R.id.tvCancel -> {
                dialog?.findViewById<TextView>(R.id.tvCancel)?.hideKeyboard(context!!)
                dialog?.dismiss()
            }

            // The picked time goes only into the dialog's own tvTime. It reaches the entry only
            // when Save is tapped.
            R.id.tvTime -> {
                showTimePicker(dialog?.findViewById<TextView>(R.id.tvTime)!!)
            }
        }
    }


    /**
     * Returns all five mode icons to their unselected look, a grey background with a black icon.
     */
    private fun deselectAll() {
        dialog?.findViewById<ImageView>(R.id.ivPlane)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivBus)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivCar)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivShip)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivTrain)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.drawable_grey)
        dialog?.findViewById<ImageView>(R.id.ivPlane)?.setImageResource(R.drawable.ic_local_airport_black_24dp)
        dialog?.findViewById<ImageView>(R.id.ivBus)?.setImageResource(R.drawable.ic_directions_bus_black_24dp)
        dialog?.findViewById<ImageView>(R.id.ivCar)?.setImageResource(R.drawable.ic_directions_car_black_24dp)
        dialog?.findViewById<ImageView>(R.id.ivShip)?.setImageResource(R.drawable.ic_directions_boat_black_24dp)
        dialog?.findViewById<ImageView>(R.id.ivTrain)?.setImageResource(R.drawable.ic_train_black_24dp)
    }


    @SuppressLint("SetTextI18n")
    private fun showTimePicker(tvTime: TextView) {
        // The picker always opens at the device's current time, not at the time stored in the
        // entry.
        val mcurrentTime: Calendar = Calendar.getInstance()
        val hour: Int = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute: Int = mcurrentTime.get(Calendar.MINUTE)
        val mTimePicker: TimePickerDialog

        // The hour arrives as 0..23 even though the picker runs in 12-hour mode. The text is
        // zero-padded, so 9:05 pm is stored as "21:05".
        mTimePicker = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
            tvTime.text = String.format("%02d:%02d", selectedHour, selectedMinute)
        }, hour, minute, false)
        // The title comes from the string resource select_timee. A null context gives a null
        // title.
        mTimePicker.setTitle(context?.getString(R.string.select_timee))
        mTimePicker.show()
    }


}
