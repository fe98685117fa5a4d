/*
 * Lists one package's rooms and lets the user pick them by tapping rows, while counting how many
 * guests have been placed. The totals live in preferences under "SelectCount" (guests to place)
 * and "accomodateCount" (guests placed so far). Every row and every instance of this adapter reads
 * and writes the same keys, so SelectCount must be saved before any tap. A tap books as many spots
 * as are still needed, up to roomLeft, and colors the row, and a second tap undoes this. A
 * private-room checkbox appears when the remaining need does not fill whole rooms, and checking it
 * sets remainingPeople on the room.
 */
package com.norrilia.ui.tripdetail.choosepackage

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.tripdetail.PackagesData
import com.norrilia.model.tripdetail.RoomData
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.showSnack

/**
 * view anchors the snackbars, and the RoomData objects in rooms are changed in place by the
 * clicks.
 */
class ChoosePackageInsideAdapter(val context: Context?, val rooms: ArrayList<RoomData>, val packagesData: PackagesData, val view: View) :
        RecyclerView.Adapter<ChoosePackageInsideAdapter.ViewHolder>() {


    override fun getItemCount(): Int = rooms.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.choose_package_inside_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            holder.bind(rooms[position], packagesData)
        }
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        /**
         * The listeners are set again on each bind, so they capture this row's roomData.
         */
        @SuppressLint("SetTextI18n")
        fun bind(roomData: RoomData, packagesData: PackagesData) {
            itemView.findViewById<TextView>(R.id.tvName).text = roomData.title
            itemView.findViewById<TextView>(R.id.tvDes).text = roomData.description

            itemView.findViewById<TextView>(R.id.tvSpot).text = roomData.roomLeft.toString() + " " + itemView.context.getString(R.string.text_sport_left)

            itemView.findViewById<TextView>(R.id.tvPrice).text = "$" + roomData.roomPrice.toString() + " " + itemView.context.getString(R.string.text_per_person)

            itemView.findViewById<TextView>(R.id.tvMaxGuest).text = itemView.context.getString(R.string.text_max_guest) + " " + roomData.accomodateCount

            itemView.setOnClickListener {
                // Both counts default to 0, so while nothing is saved, every attempt to select a
                // room hits the all-members message.
                var countAccomodate = PrefsManager.get().getInt("accomodateCount", 0)
                val countSel = PrefsManager.get().getInt("SelectCount", 0)
                // Deselecting gives this room's booked spots back to the running total before
                // roomBooked is cleared, and roomBooked must be non-null here.
                if (roomData.isSelected) {
                    countAccomodate -= roomData.roomBooked!!
                    PrefsManager.get().save("accomodateCount", countAccomodate)
                    changeColor(itemView, itemView.context, R.color.black)
                    roomData.isSelected = false
                    roomData.roomBooked = 0
                    itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).visibility = View.GONE
                } else {
                    // Blocks a new selection once every guest is placed, for example 4 placed out
                    // of 4.
                    if (countAccomodate >= countSel)
                        showSnack(view, R.string.msg_all_members)
                    else {
                        if (roomData.roomLeft != 0) {
                            changeColor(itemView, itemView.context, R.color.appColor)
                            roomData.isSelected = true
                            // Books the smaller of roomLeft and the number still needed. With
                            // SelectCount 5, 2 placed and roomLeft 2, all 2 spots are booked and
                            // the total becomes 4. With roomLeft 4, 3 spots are booked and the
                            // total becomes 5.
                            if (countSel - countAccomodate >= roomData.roomLeft!!) {
                                countAccomodate += roomData.roomLeft!!
                                roomData.roomBooked = roomData.roomLeft
                            } else {
                                roomData.roomBooked = countSel - countAccomodate
                                countAccomodate += countSel - countAccomodate
                            }
                            // The saved total still holds the value from before this tap, because
                            // the save comes below. The box shows only when that need is not a
                            // multiple of accomodateCount and roomLeft exceeds it. For example,
                            // SelectCount 5, saved 2 and accomodateCount 2 give a need of 3, 3 % 2
                            // = 1, and roomLeft 4 shows the box. accomodateCount must be non-null
                            // and non-zero.
                            if ((countSel - PrefsManager.get().getInt("accomodateCount", 0)) % roomData.accomodateCount!! != 0)
                                if (roomData.roomLeft!! > countSel - PrefsManager.get().getInt("accomodateCount", 0))
                                    itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).visibility = View.VISIBLE
                                else
                                    itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).visibility = View.GONE
                            else
                                itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).visibility = View.GONE
                            PrefsManager.get().save("accomodateCount", countAccomodate)
                        } else
                            showSnack(view, R.string.msg_no_left)
                    }
                }
            }

            itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).setOnClickListener {
                val countSel = PrefsManager.get().getInt("SelectCount", 0)

                // isPrivate follows the box on every click, but remainingPeople is set only on
                // checking and is left unchanged on unchecking.
                roomData.isPrivate = itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).isChecked

                if (itemView.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).isChecked) {
                    // With accomodateCount 2, SelectCount 5 gives 5 % 2 = 1, SelectCount 1 gives 2
                    // - 1 = 1, and SelectCount 2 takes the else branch and gives 0.
                    if (countSel > roomData.accomodateCount!!) {
                        roomData.remainingPeople = countSel % roomData.accomodateCount!!
                    } else
                        roomData.remainingPeople = roomData.accomodateCount!! - countSel

                }
            }
        }

        /**
         * The color is any color resource; it sets the selected or unselected color of every text
         * in the row.
         */
        fun changeColor(view: View, context: Context, color: Int) {
            view.findViewById<TextView>(R.id.tvName).setTextColor(ContextCompat.getColor(context, color))
            view.findViewById<TextView>(R.id.tvSpot).setTextColor(ContextCompat.getColor(context, color))
            view.findViewById<TextView>(R.id.tvDes).setTextColor(ContextCompat.getColor(context, color))
            view.findViewById<TextView>(R.id.tvPrice).setTextColor(ContextCompat.getColor(context, color))
            view.findViewById<TextView>(R.id.tvMaxGuest).setTextColor(ContextCompat.getColor(context, color))
            view.findViewById<AppCompatCheckBox>(R.id.cbPrivateRoom).setTextColor(ContextCompat.getColor(context, color))
        }
    }
}
