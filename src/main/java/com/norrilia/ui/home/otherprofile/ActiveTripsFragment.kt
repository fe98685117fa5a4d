/*
 * Shows a user's active trips in a list that does not scroll on its own, inflated from
 * fragment_active_trips. onViewCreated attaches a RecyclerView adapter built over the fragment's
 * upcoming list. setData later appends to that list and refreshes the adapter, so it only works
 * after the view exists. Tapping a trip opens CommentDialogFragment for that trip's id and calls
 * onResume when the dialog is dismissed.
 */
package com.norrilia.ui.home.otherprofile

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.exploretrip.UpcomingItem
import com.norrilia.ui.home.adapter.UpcomingTripsAdapter
import com.norrilia.ui.home.hometrip.explore.CommentDialogFragment

class ActiveTripsFragment : Fragment() {
    /**
     * This is the backing list handed to UpcomingTripsAdapter in setRecyclerViewUpcoming, and
     * setData appends to it.
     */
    private val upcoming = arrayListOf<UpcomingItem>()
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_active_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerViewUpcoming()
    }

    fun setData(activeTrips: MutableList<UpcomingItem>?) {
        // The empty-state label is shown only for a non-null empty list. A null list leaves it
        // unchanged, and nothing here hides it again.
        if (activeTrips != null && activeTrips.isEmpty()) {
            view!!.findViewById<TextView>(R.id.tvTrips).visibility = View.VISIBLE
        }
        // Items are appended, so repeated calls accumulate entries.
        upcoming.addAll(activeTrips.orEmpty())
        // view!! throws if this is called before onCreateView or after the view is destroyed.
        view!!.findViewById<RecyclerView>(R.id.rvTrips).adapter.notifyDataSetChanged()
    }


    /**
     * Sets up the non-scrolling trips list
     */
    private fun setRecyclerViewUpcoming() {
        // Returning false from canScrollVertically stops the list from scrolling vertically by
        // itself.
        view!!.findViewById<RecyclerView>(R.id.rvTrips).layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        view!!.findViewById<RecyclerView>(R.id.rvTrips).adapter = UpcomingTripsAdapter(context, upcoming, object : UpcomingTripsAdapter.OnItemClickListener {
            override fun onItemClick(item: UpcomingItem) {
                var commentDialogFragment = CommentDialogFragment()
                val args = Bundle()
                // The position argument is always the string "0" from this screen.
                args.putString("position", "0")
                args.putString("id", item._id)
                commentDialogFragment.arguments = args
                // Casting context to AppCompatActivity throws ClassCastException if the host
                // activity is of another type.
                commentDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "comment")
                commentDialogFragment.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        // onResume is called directly here, outside the normal lifecycle, once the
                        // comment dialog closes.
                        onResume()
                    }

                })
            }
        })
    }
}
