/*
 * Shows the accommodation packages being built for a trip, lets the user add more through
 * AddOwnPackageFragment, and submits the list. New or edited packages arrive as
 * AccomodationPackage events on the EventBus while the fragment is started. Each one either
 * overwrites the entry at the adapter's pos or is appended to accomodationPackage. Save wraps that
 * list in a TripData carrying the trip id from the arguments and hands it to PackageListPresenter,
 * which reports back through showLoader, apiSuccessPackage, apiError or apiFaliure.
 */
package com.norrilia.ui.home.createtrip.packagelist

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.norrilia.R
import com.norrilia.model.tripdetail.AccomodationPackage
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.addownpackage.AddOwnPackageFragment
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_package_list.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PackageListFragment : Fragment(), PackageListContract.View, View.OnClickListener {

    /**
     * Back and Cancel both just go back through the activity; Save and Add read the trip id from
     * arguments, so arguments must have been set.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvBack -> activity?.onBackPressed()
            R.id.tvCancel -> activity?.onBackPressed()
            R.id.tvSave -> {
                // An empty list is never sent; a snackbar asks the user to add a package instead.
                if (accomodationPackage.isEmpty()) {
                    view?.let { showSnack(it, getString(R.string.error_add_package)) }
                } else {
                    // packages is an empty list and leaders is null, so only accomodationPackage
                    // and tripId carry data in this request.
                    presenter.apiAddPackage(
                        TripData(
                            accomodationPackage = accomodationPackage,
                            tripId = arguments!!.getString("id", ""),
                            packages = ArrayList(),
                            leaders = null
                        )
                    )
                }
            }
            R.id.tvAdd -> {
                val fragment = AddOwnPackageFragment()
                val bundle: Bundle = Bundle()
                // The same trip id is forwarded so the add screen works on the same trip.
                bundle.putString(
                    "id",
                    arguments!!.getString("id", "")
                )
                fragment.arguments = bundle
                // Using add rather than replace keeps this fragment and its list underneath, and
                // addToBackStack lets back return here.
                fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in, R.anim.slide_out,
                        R.anim.slide_left_in, R.anim.slide_out_right
                    )?.add(R.id.frameLayout, fragment)
                    ?.addToBackStack(null)?.commit()
            }
        }
    }

    private val presenter = PackageListPresenter()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_package_list, container, false)
    }

    /**
     * Starts empty and changes only in onMessageEvent.
     */
    private var accomodationPackage: ArrayList<AccomodationPackage> = ArrayList()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs before clickEvents, so the presenter has this view attached before Save can
        // call it.
        init(view)
        clickEvents()
        setRecyclerAdapter()
    }

    private fun setRecyclerAdapter() {
        rvPackages.layoutManager = LinearLayoutManager(context)
        // onMessageEvent later casts this adapter back to PackageListAdapter to read and reset
        // pos.
        rvPackages.adapter = PackageListAdapter(context, accomodationPackage, "2")
    }

    private fun clickEvents() {
        tvAdd.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Because registration lasts only from onStart to onStop, events posted while the fragment
        // is stopped are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the RecyclerView can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AccomodationPackage) {
        view?.let { hideKeyboard(it, context!!) }
        // A pos of -1 means no row is being edited. Otherwise, with pos 2 for example, the third
        // entry gets the event's image, name, price and desc, and pos goes back to -1 so the next
        // event appends.
        if ((rvPackages.adapter as PackageListAdapter).pos != -1) {
            accomodationPackage[(rvPackages.adapter as PackageListAdapter).pos].image =
                event.image
            accomodationPackage[(rvPackages.adapter as PackageListAdapter).pos].name =
                event.name
            accomodationPackage[(rvPackages.adapter as PackageListAdapter).pos].price =
                event.price
            accomodationPackage[(rvPackages.adapter as PackageListAdapter).pos].desc =
                event.desc
            (rvPackages.adapter as PackageListAdapter).pos = -1
        } else {
            accomodationPackage.add(event)
        }
        // The whole list is refreshed because either an update or an insert may have happened.
        rvPackages.adapter.notifyDataSetChanged()
    }

    private var loadingBox: LoadingDialog? = null
    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    /**
     * The returned data is ignored; success shows a toast and leaves the screen.
     */
    override fun apiSuccessPackage(data: Leader?) {
        Toast.makeText(context, R.string.msg_package_added, Toast.LENGTH_SHORT)
            .show()
        activity?.onBackPressed()
    }
}
