/*
 * Hosts the payments screen: a toolbar with back navigation and two tabs, pending and paid, each
 * backed by a child fragment. When the view is created, it attaches itself to the presenter and
 * requests payments if the network is up; otherwise it shows a snackbar. Presenter callbacks
 * toggle the loading dialog, show error messages, or split a successful result between the two
 * tabs.
 */
package com.norrilia.ui.home.myprofile.payments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.paymenthistory.PaymentDatum
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_payment_card.*
import okhttp3.ResponseBody

class PaymentsFragment : Fragment(), PaymentsContract.View {

    private var pendingFragment: PendingFragment? = null
    private var paidFragment: PaidFragment? = null
    private val presenter = PaymentsPresenter()
    private var loadingBox: LoadingDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_card, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setTabLayout()
        setToolBar()

        if (view.context.isNetworkActive())
            presenter.apiMyPayments()
        else
            view.showSnack(R.string.network_error)

    }

    private fun init(view: View) {
        // Must run before apiMyPayments, because the presenter reports back only through the
        // attached view.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    /**
     * method for set tab layout
     */
    private fun setTabLayout() {

        // Fragments and titles are paired by index (pending at 0, paid at 1), so both lists must
        // be filled in the same order.
        val fragList = ArrayList<Fragment>()
        val tabList = ArrayList<String>()
        pendingFragment = PendingFragment()
        paidFragment = PaidFragment()
        fragList.add(pendingFragment!!)
        fragList.add(paidFragment!!)
        tabList.add(getString(R.string.tab_pending))
        tabList.add(getString(R.string.tab_paid))

        viewPagerTab.adapter = CommonPagerAdapter(childFragmentManager, fragList, tabList)
        tabLayout.setupWithViewPager(viewPagerTab)

    }

    override fun apiSuccess(data: PaymentDatum?) {

        // Pending entries go to the pending tab and the all list to the paid tab. A null result
        // passes null, which PaidFragment treats as an empty list.
        pendingFragment?.setData(data?.pending)
        paidFragment?.setData(data?.all)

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
     * config toolbar
     */
    private fun setToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }


}
