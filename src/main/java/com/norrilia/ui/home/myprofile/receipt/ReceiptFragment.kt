/*
 * Shows the receipts screen: a toolbar with a back action and two tabs, Due and Received, each a
 * child fragment in a pager. When its view is created, it attaches itself to the presenter, builds
 * the tabs, and asks for receipts only if a network connection is available. The loaded payment
 * data is split between the tabs: pending entries go to the Due list and all entries go to the
 * Received list. The BaseView callbacks show the loader and errors.
 */
package com.norrilia.ui.home.myprofile.receipt

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.paymenthistory.PaymentDatum
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import okhttp3.ResponseBody

class ReceiptFragment : Fragment(), ReceiptContract.View {
    private val presenter = ReceiptPresenter()
    private var loadingBox: LoadingDialog? = null
    private var dueFragment: DueFragment? = null
    private var receivedFragment: ReceivedFragment? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached and the tabs are built before the request below is sent, so
        // both child fragments exist when a response is delivered.
        init(view)
        setTabLayout()
        setToolBar()
        if (view.context.isNetworkActive()) {
            presenter.apiMyReceipts()
        } else {
            // When offline, nothing is requested and the tabs stay empty until the view is created
            // again.
            view.showSnack(R.string.network_error)
        }

    }

    private fun setToolBar() {
        view!!.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.text_receipts)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_dark)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun apiFaliure() {
        // A failed call shows a generic message, and only while the fragment still has a view.
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        // Error responses are shown only while the fragment is attached to an activity.
        activity?.let { displayApiError(it, errorBody, view) }
    }

    override fun apiSuccess(data: PaymentDatum?) {
        // DueFragment.setData skips the update when that fragment is not added, so this data is
        // not kept for later.
        dueFragment?.setData(data?.pending)
        receivedFragment?.setData(data?.all)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    private fun setTabLayout() {
        val fragList = ArrayList<Fragment>()
        val tabList = ArrayList<String>()
        // New child fragments are created each time the view is built, and the pager uses
        // childFragmentManager because they live inside this fragment.
        dueFragment = DueFragment()
        receivedFragment = ReceivedFragment()
        fragList.add(dueFragment!!)
        fragList.add(receivedFragment!!)
        // Titles are added in the same order as the fragments, so index 0 is Due and index 1 is
        // Received.
        tabList.add(getString(R.string.tab_due))
        tabList.add(getString(R.string.tab_received))
        view!!.findViewById<ViewPager>(R.id.viewPagerTab).adapter = CommonPagerAdapter(childFragmentManager, fragList, tabList)
        // Linking the tab strip to the pager keeps the selected tab and the shown page in step.
        view!!.findViewById<TabLayout>(R.id.tabLayout)
                .setupWithViewPager(view!!.findViewById(R.id.viewPagerTab))
    }

}
