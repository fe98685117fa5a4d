/*
 * Shows the signed-in user's saved profile and a horizontally scrolling, paged grid of Instagram
 * images loaded through ProfileDetailPresenter. When the view is created, it attaches the
 * presenter and fills the profile fields. It then either shows the connect panel, when the stored
 * instaToken is empty, or requests page 1. Connecting runs InstagramApp authorization, and its
 * success sends the saved Instagram id and token to apiUpdateToken. A successful update hides the
 * panel, stores the returned user and fetches images. Each page is added to one list shared with
 * the adapter, and scrolling to the last item asks for the next page while moreData is set.
 */
package com.norrilia.ui.home.myprofile.profiledetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.instagram.InstagramApp
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.TripImagesItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.myprofile.editprofile.EditProfileFragment
import com.norrilia.ui.home.otherprofile.InstaAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import okhttp3.ResponseBody

class ProfileDetailFragment : Fragment(), View.OnClickListener ,InstagramApp.OAuthAuthenticationListener, ProfileDetailContract.View{
    /**
     * InstagramApp calls this after authorization. It reads the Instagram id and access token from
     * PrefsManager and sends them only when a view exists and the network is up; otherwise nothing
     * is sent and no message is shown.
     */
    override fun onSuccess() {
        if (view?.context!=null&& isNetworkActive(view?.context!!))
        {

            val map =HashMap<String,String>()
            map["userId"] = PrefsManager.get().getString("instagram_id","")
            map["instaToken"] =  PrefsManager.get().getString("access_token","")
            presenter.apiUpdateToken(map)
        }

    }

    private var loadingBox: LoadingDialog? = null
    private lateinit var instagramApp : InstagramApp
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Set only when a full page arrives, and cleared before each scroll-triggered fetch, so a run
     * of scroll events requests a page only once.
     */
    private var moreData = false
    private var userData: UserData? = null

    /**
     * Next page to request. It starts at 1 and goes up after every page response, so a fetch uses
     * the number of the page not yet loaded.
     */
    private var pageNo =1
    /**
     * The same instance is handed to InstaAdapter, so it is changed in place and the adapter is
     * notified instead of replaced.
     */
    private val list = arrayListOf<TripImagesItem>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_profile_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run before setData so the presenter is attached when setData may request
        // images. That request is asynchronous, so its response arrives after setRecyclerView has
        // set the adapter that setDataInsta notifies.
        setImageHeight()
        init(view)
        clickEvents()
        setData(view)
        setRecyclerView()

        instagramApp = InstagramApp(activity, "YOUR_INSTAGRAM_CLIENT_ID",
                "YOUR_INSTAGRAM_CLIENT_SECRET", "https://www.google.com")

        // Routes the authorization outcome to onSuccess or onFail on this fragment.
        instagramApp.setListener(this)

    }

    override fun apiSuccess(data: UserData?) {
        // Runs after a successful token update, so the connect prompt is no longer needed.
        view!!.findViewById<LinearLayout>(R.id.llConnect).visibility = View.GONE
        PrefsManager.get().save(AppConstants.USER_DATA,data)
        // The fetch uses the _id of the userData read in setData and the current pageNo.
        presenter.apiGetInst(userData?._id!!,pageNo.toString())
    }

    private val presenter = ProfileDetailPresenter()

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    private fun setRecyclerView() {


        // Two rows laid out horizontally, so the items fill columns of two as the user scrolls
        // sideways.
        layoutManager = GridLayoutManager(
                context,
                2,
                RecyclerView.HORIZONTAL,
                false
        )
        view?.findViewById<RecyclerView>(R.id.rvInsta)!!.layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.rvInsta).adapter = InstaAdapter(context,list)

        recyclerViewSrollPaging()
    }

    override fun apiSuccessInsta(data: MutableList<TripImagesItem>?) {
        // A null result becomes an empty page, which sets moreData to false.
        setDataInsta(ArrayList(data.orEmpty()))
    }

    private fun setDataInsta(arrayList: ArrayList<TripImagesItem>) {
        // Page 1 replaces the list, and later pages append to it. For example, page 1 with 12
        // items gives 12 items, moreData true and pageNo 2. Page 2 with 5 items then gives 17
        // items, moreData false, and no further requests.
        if(pageNo==1) {
            list.clear()
        }
        this.list.addAll(arrayList)

        // a full page of 12 items means there may be more to load
        moreData = arrayList.size==12
        pageNo++
        view!!.findViewById<RecyclerView>(R.id.rvInsta).adapter!!.notifyDataSetChanged()
    }
    private fun recyclerViewSrollPaging(){
        view!!.findViewById<RecyclerView>(R.id.rvInsta).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Fires when the last fully visible position equals list.size - 1, meaning the
                // final item is completely shown. If hitApi finds no network, it only shows a
                // snackbar and moreData stays false, so further scrolling does not request again.
                if (moreData && layoutManager
                                .findLastCompletelyVisibleItemPosition()
                        == list.size - 1
                ) {
                    moreData = false
                    hitApi()
                }

            }
        })
    }
    private fun hitApi() {
        if(view?.context!=null && isNetworkActive(view?.context!!))
        {  presenter.apiGetInst(userData?._id!!,pageNo.toString())
        }

        else{
            view?.showSnack(R.string.network_error)
        }
    }


    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
    }

    override fun onFail(error: String?) {

    }



    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun init(view:View){

        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context!!)
    }

    private fun connectOrDisconnectUser() {



        // Clears any stored token before authorizing again, and the result comes back through the
        // listener registered in onViewCreated.
        instagramApp.resetAccessToken()
        instagramApp.authorize()



    }

    private fun clickEvents() {

        view?.findViewById<TextView>(R.id.tvEdit)!!.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.ivBack)!!.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tvConnect)!!.setOnClickListener(this)
    }

    private fun setData(view: View){
        // Reads the saved UserData, and each field shows null text when a value is missing.
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA,
                UserData::class.java)
        Glide.with(view.context).load(userData?.profilePicURL?.original).into(view?.findViewById<ImageView>(R.id.ivUserImage)!!)
        view?.findViewById<TextView>(R.id.tvName)!!.text = userData?.fullName
        view?.findViewById<TextView>(R.id.tvCurrentLocation)!!.text = userData?.city
        view?.findViewById<TextView>(R.id.tvDes)!!.text = userData?.bio
        view?.findViewById<TextView>(R.id.tvhomeTown)!!.text = userData?.homeTown
        // The connect panel appears only for an empty-string token. A null instaToken makes the
        // comparison false and takes the branch that fetches images.
        if (userData?.instaToken?.isEmpty() == true)
        {
            view?.findViewById<LinearLayout>(R.id.llConnect)!!.visibility = View.VISIBLE
        }else{
            view?.findViewById<LinearLayout>(R.id.llConnect)!!.visibility = View.GONE
            presenter.apiGetInst(userData?._id!!,pageNo.toString())
        }
    }

    private fun setImageHeight() {
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // The profile image takes 60% of the screen height; for example, 1920 px gives 1152 px.
        val height = dm.heightPixels*0.6
        view?.findViewById<ImageView>(R.id.ivUserImage)!!.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, height.toInt()
        )
    }



    override fun onClick(clickedView: View?) {
        when (clickedView?.id) {
            R.id.tvEdit -> {
                // The fragment is replaced with EditProfileFragment and added to the back stack,
                // so pressing back returns to this screen.
                activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_in,R.anim.slide_out,R.anim.slide_left_in,R.anim.slide_out_right)?.replace(
                    R.id.frameLayout, EditProfileFragment()
                )?.addToBackStack(null)?.commit()
            }
            R.id.ivBack -> {
                activity?.onBackPressed()
            }
            R.id.tvConnect -> {
                // Without a network connection, the tap does nothing and no message is shown.
                if (isNetworkActive(view!!.findViewById<TextView>(R.id.tvConnect).context)){
                    connectOrDisconnectUser()
                }
            }

        }
    }


}
