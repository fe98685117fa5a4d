/*
 * Shows a trip's FAQ list, parsed from a JSON string in the fragment arguments, and keeps it
 * current by listening for local "refreshFAQ" broadcasts that each carry one FAQ as JSON.
 * onViewCreated wires the add button, then the toolbar, then the list. setRecyclerView reads
 * creator mode from the "isCreator" argument, parses "faqList" and hands that same list to
 * FAQListAdapter. The receiver changes this list in place and redraws the whole adapter. It is
 * registered in onStart and unregistered in onDestroy.
 */
package com.norrilia.ui.home.createtrip.faq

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
import com.norrilia.model.tripdetail.Faq

class FAQListFragment: Fragment() {
    private var dataList: ArrayList<Faq> = ArrayList()
    /**
     * This defaults to true, so when the "isCreator" argument is absent, the row menus and the add
     * button stay visible.
     */
    private var isCreator: Boolean = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clickEvents()
        setToolBar()
        setRecyclerView()
        view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.faqs)
        view.findViewById<TextView>(R.id.tvAdd).text = getString(R.string.text_add_faq)
    }

    private fun clickEvents() {
        view!!.findViewById<TextView>(R.id.tvAdd).setOnClickListener {
            // The trip id is passed on as "id", with an empty default when the argument is
            // missing.
            startActivity(Intent(context, AddFAQActivity::class.java).putExtra("id",arguments?.getString("id","")))
        }
    }

    private fun setRecyclerView() {
        when {
            // The toolbar is hidden and the flag is read only when the "isCreator" key is present.
            // Inside that branch, a missing value defaults to false.
            arguments?.containsKey("isCreator") == true -> {

                view!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

                isCreator = arguments!!.getBoolean("isCreator", false)
                if (!isCreator) {
                    view!!.findViewById<TextView>(R.id.tvAdd).visibility = View.GONE
                }
            }
        }
        dataList = Gson().fromJson(arguments!!.getString("faqList", ""), object : TypeToken<List<Faq>>() {}.type)
        // The placeholder is shown only when the parsed list has no entries. The receiver hides it
        // again when an FAQ arrives.
        if (dataList.isEmpty()) {
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder).setImageResource(R.drawable.ic_no_faqs)
        }
        view!!.findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvData).adapter = FAQListAdapter(context, dataList,
                arguments?.getString("id", ""), isCreator,view)
    }

    private fun setToolBar() = (view!!.findViewById<Toolbar>(R.id.toolbar)).setNavigationOnClickListener({ activity?.onBackPressed() })

    override fun onStart() {
        super.onStart()
        // The receiver is registered with the app-local broadcast manager, so it only hears
        // "refreshFAQ" intents sent within this app.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcast, IntentFilter("refreshFAQ"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcast)
    }

    // Updates the FAQ with the same id, or appends it when none matches.
    private val broadcast: BroadcastReceiver = object : BroadcastReceiver() {

        // The incoming FAQ is matched by _id. Each matching entry has its question and answer
        // overwritten in place, and isEdit counts the matches. For example, with ids [a, b], an
        // incoming b updates b and the size stays 2, while an incoming c is appended and the size
        // becomes 3.
        override fun onReceive(context: Context?, intent: Intent?) {
            view!!.findViewById<ImageView>(R.id.ivPlaceHolder).visibility=View.GONE
            val response = Gson().fromJson(intent?.getStringExtra("faqData"), Faq::class.java)
            // An empty list skips the id search and appends the FAQ directly.
            if (dataList.isEmpty()){
                dataList.add(response)
            }else {
                var isEdit = 0
                for (i in dataList.indices) {

                    if (dataList[i]._id.equals(response._id)) {
                        dataList[i]._id=response._id
                        dataList[i].question=response.question
                        dataList[i].answer=response.answer
                        isEdit++
                    }
                }
                if (isEdit == 0) dataList.add(response)

            }
            // A full notifyDataSetChanged is used because the change may be either an in-place
            // update or an append.
            view!!.findViewById<RecyclerView>(R.id.rvData).adapter!!.notifyDataSetChanged()
        }
    }
}
