/*
 * Shows a trip's leaders parsed from a JSON argument and keeps them current while the view exists.
 * setRecyclerView hands the parsed dataList object itself to LeaderListAdapter, so the receiver's
 * merges and the adapter's deletions act on one list. Adding and editing go through
 * AddLeaderActivity, and the saved leader returns through a local refreshLeader broadcast that is
 * merged by _id before the list is redrawn.
 */
package com.norrilia.ui.home.createtrip.leader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrilia.R
import com.norrilia.model.backend.LeaderAdd
import com.norrilia.model.tripdetail.Leader

class LeaderListFragment : Fragment(), View.OnClickListener {

    private var leader: LeaderAdd? = null
    private var dataList: ArrayList<Leader> = ArrayList()
    /**
     * Stays true unless an isCreator argument says otherwise, so without that key the add button
     * and row menus appear.
     */
    private var isCreator: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These helpers reach the layout through view!!, which is only set once onCreateView has
        // returned.
        clickEvents()
        setToolBar()
        setRecyclerView()

        view.findViewById<TextView>(R.id.tvTitle)
            .text = getString(R.string.leaders)
        view.findViewById<TextView>(R.id.tvAdd)
            .text = getString(R.string.text_add_leader)
    }


    private fun setRecyclerView() {
        // Having an isCreator argument at all hides the toolbar; its value then decides whether
        // tvAdd stays visible.
        if (arguments != null && arguments!!.containsKey("isCreator")) {
            view!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            isCreator = arguments!!.getBoolean("isCreator", false)
            if (!isCreator) {
                view!!.findViewById<TextView>(R.id.tvAdd).visibility = View.GONE
            }
        }

        val type =
            object : TypeToken<List<Leader>>() {}.type
        // Must be assigned before the adapter is built, since the adapter keeps this exact list;
        // later changes mutate it instead of replacing it.
        dataList = Gson().fromJson(arguments!!.getString("leaderList", ""), type)

        // Only shown here; the receiver hides it once a leader arrives.
        if (dataList.isEmpty()) {
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder)
                .setImageResource(R.drawable.placeholder_no_leaders)
        }

        val rv = view!!.findViewById<RecyclerView>(R.id.rvData)
        val lm = LinearLayoutManager(context)
        rv.layoutManager = lm

        val leaderListAdapter = LeaderListAdapter(
            context, dataList, isCreator,
            arguments!!.getString("id", ""),
            view
        )

        rv.adapter = leaderListAdapter

    }

    private fun setToolBar() {
        view!!.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { activity?.onBackPressed() }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvAdd -> {
                val intent = Intent(context, AddLeaderActivity::class.java)
                // Only the trip id is passed, or an empty string if missing; the new leader comes
                // back through the receiver below.
                startActivity(intent.putExtra("id", arguments?.getString("id", "")))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver stays registered while stopped, as AddLeaderActivity sends its leader while
        // it covers this screen; unregistering first keeps a restart from registering it twice.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcast)
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadcast, IntentFilter("refreshLeader"))
    }

    /**
     * Pairs with onStart, so the receiver is removed together with the view it updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcast)
    }

    private val broadcast: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val gSon = Gson()
            val leaderObj = gSon.fromJson(
                intent?.getStringExtra("leaderData"),
                Leader::class.java
            )
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder).visibility = View.GONE
            // Every entry whose _id matches is overwritten, and the leader is appended if none
            // did; e.g. with ids a and b, receiving b updates the second row, receiving c adds a
            // third. Kotlin equals treats two null ids as a match.
            if (dataList.isEmpty()) {
                dataList.add(leaderObj)
            } else {
                var count = 0
                for (i in 0 until dataList.size) {
                    if (dataList[i]._id.equals(leaderObj._id)) {
                        // edit leader data
                        dataList[i]._id = leaderObj._id
                        dataList[i].name = leaderObj.name
                        dataList[i].desc = leaderObj.desc
                        dataList[i].profession = leaderObj.profession
                        dataList[i].image = leaderObj.image
                        count++
                    }
                }
                if (count == 0) {
                    dataList.add(leaderObj)
                }
            }
            // notify rv
            view!!.findViewById<RecyclerView>(R.id.rvData).adapter!!.notifyDataSetChanged()
        }
    }

    private fun clickEvents() {
        view!!.findViewById<TextView>(R.id.tvAdd).setOnClickListener(this)
    }

}
