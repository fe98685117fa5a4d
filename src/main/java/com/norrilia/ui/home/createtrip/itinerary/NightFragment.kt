package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.utils.requireView
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.foursquare.FourSquareItem
import com.norrilia.model.foursquare.MainPojo
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.base_recycler.view.*

import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus

open class NightFragment:Fragment(), FoursquareContract.View {
    /** The Foursquare section that this tab lists. */
    protected open val section = "topPicks"
    private var loadingBox: LoadingDialog? = null
    private val list = ArrayList<FourSquareItem>()
    private val presenter = FoursquarePresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // The request is started before the adapter is set, which is fine because results arrive
        // through the callback later.
        setRecyclerView()
    }

    private fun init(view: View) {
        loadingBox = LoadingDialog(view.context)
        presenter.attachView(this)
        if(view.context.isNetworkActive()){

            // Requests the tab's section near the parent fragment's latLng argument; a parent with
            // no arguments throws. Offline, only a snackbar appears and the list stays empty.
            presenter.apiGetPlaces(section,parentFragment?.arguments!!.getString("latLng",""))
        }else{
            view.showSnack(R.string.network_error)
        }

    }


    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
     view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
       activity?.displayApiError(errorBody,view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops presenter callbacks reaching this fragment after its view is destroyed;
        // the next view's init attaches it again.
        presenter.detachView()
    }

    override fun apiSuccess(data: MainPojo?) {
        list.clear()
        // Only the first group's items are shown; missing groups or items show an empty list.
        list.addAll(data?.response?.groups?.firstOrNull()?.items.orEmpty())
        // Refills the list the adapter already holds, so a change notification is enough and no
        // new adapter is needed.
        requireView().rvData.adapter?.notifyDataSetChanged()
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
    }


    private fun setRecyclerView() {
        requireView().rvData.layoutManager=LinearLayoutManager(context)
        requireView().rvData.adapter=FoursquareAdapter(context,list,object :
            FoursquareAdapter.OnItemClickListener{
            override fun onItemClick(item: FourSquareItem) {
                // The venue becomes a stop of the day that opened the search.
                val stop = DivisionList()
                stop.venue = item.venue?.name
                stop.description = item.tips?.firstOrNull()?.text
                EventBus.getDefault().post(stop)
                activity?.onBackPressed()
            }
        })
    }
}
