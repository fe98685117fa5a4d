/*
 * Dialog that lists invited people. It reads a JSON array from the "invitedData" argument,
 * converts it into InvitedNew objects with Gson and shows them through TripInvitedAdapter.
 * onViewCreated fills the list before it sets up the toolbar, whose back icon dismisses the
 * dialog. The fragment must be created with an arguments bundle.
 */
package com.norrilia.ui.tripdetail

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrilia.R
import com.norrilia.model.tripdetail.InvitedNew

class InvitedPeopleDialogFragment : DialogFragment() {
    private var list = ArrayList<InvitedNew>()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity must be non-null, so the dialog can only be built while the fragment is
        // attached. DialogAnimation is used both as the theme and as the window animation.
        val dialog = Dialog(activity!!, R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invited_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerView()
        setToolbar()
    }

    private fun setRecyclerView() {
        // A missing arguments bundle throws. The anonymous TypeToken subclass keeps the
        // ArrayList<InvitedNew> element type at runtime, so Gson builds InvitedNew objects rather
        // than generic maps.
        list = Gson().fromJson(arguments!!.getString("invitedData", ""), object : TypeToken<ArrayList<InvitedNew>>() {}.type)
        view!!.findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvList).adapter = TripInvitedAdapter(context, list)
    }

    private fun setToolbar() {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        // The back icon closes the whole dialog instead of moving back through any navigation.
        toolbar.setNavigationOnClickListener { dialog!!.dismiss() }

    }
}
