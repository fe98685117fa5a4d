/*
 * Shows another user's profile: their details, trip tabs, reviews, follow state and a grid of
 * Instagram photos that pages in as it scrolls. onViewCreated first builds the views, then asks
 * the presenter for the profile and, if the saved user has an Instagram token, for the first photo
 * page. The presenter reports back through the apiSuccess, apiSuccessFollow and apiSuccessInsta
 * callbacks, which fill the views. The action field is shared by onClick and apiSuccessFollow. The
 * photo paging is driven by pageNo, moreData and list, which setData and the scroll listener
 * update together.
 */
package com.norrilia.ui.home.otherprofile

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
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
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.otherprofile.Data
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.checkLoginStatus
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class OtherProfileFragment : Fragment(), OtherProfileContract.View,
    View.OnClickListener, InstagramApp.OAuthAuthenticationListener {

    /**
     * Created with the fragment but attached to this view only in init and detached in
     * onDestroyView, so its callbacks follow the view's lifetime.
     */
    private val presenter = OtherProfilePresenter()
    private lateinit var instagramApp: InstagramApp
    private var user: UserData? = null
    /**
     * Profile returned by the presenter; stays null until apiSuccess(Data) runs, so follow clicks
     * before then send a null id.
     */
    private var otherUser: Data? = null
    private var action = 0 //0 for unfollow,1 for follow
    private var loadingBox: LoadingDialog? = null
    /**
     * Kept so apiSuccess can push active trips and reviews into these tabs; the past-trips tab
     * gets no reference.
     */
    private var activeFragment: ActiveTripsFragment? = null
    private var reviewFragment: ReviewFragment? = null
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Set only by setData when a full page arrives, and cleared by the scroll listener before it
     * asks for the next page.
     */
    private var moreData: Boolean = false
    /**
     * Next Instagram page to request; starts at 1 and setData increments it after each page.
     */
    private var pageNo = 1
    private val list = ArrayList<TripImagesItem>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_other_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: init attaches the presenter before any request, and setRecyclerView
        // sets the layoutManager and adapter that the photo callbacks need before checkInsta can
        // request photos.
        init(view)
        setImageHeight()
        setRecyclerView()
        setToolbar()
        setClickEvents()
        checkInsta()

        if (view.context.isNetworkActive()) {
            val map = HashMap<String, String?>()
            // selfId goes only when a logged-in user is saved, so a guest sends just the profile's
            // userId.
            if (null != user) {
                map["selfId"] = user?._id!!
            }
            map["userId"] = arguments!!.getString("userId", "")
            presenter.apiOtherProfile(map)
        } else {
            view.showSnack(R.string.network_error)
        }

    }

    /**
     * Check user's insta is connected or not
     * */
    private fun checkInsta() {
        val userData = PrefsManager.get()
            .getObject(AppConstants.USER_DATA, UserData::class.java)
        if (userData != null) {
            // An empty token shows the connect row; a non-empty token hides it and loads the first
            // photo page at once.
            if (userData.instaToken?.isEmpty() == true) {
                view!!.findViewById<LinearLayout>(R.id.llConnect).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(R.id.llConnect).visibility = View.GONE
                presenter.apiGetInst(arguments!!.getString("userId", ""), pageNo.toString())
            }
        }
        // The listener is set to this fragment, so a finished authorization comes back through
        // onSuccess or onFail.
        instagramApp =
            InstagramApp(activity, "YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", "https://www.google.com")
        instagramApp.setListener(this)
    }

    /**
     * After Instagram authorization, reads the id and token kept in preferences and sends them to
     * the server; the reply arrives in apiSuccess(UserData).
     */
    override fun onSuccess() {
        view?.let {
            if (it.context != null && it.context.isNetworkActive()) {
                val hashMap = HashMap<String, String>()
                hashMap["userId"] =
                    PrefsManager.get().getString("instagram_id", "")
                hashMap["instaToken"] =
                    PrefsManager.get().getString("access_token", "")
                presenter.apiUpdateToken(hashMap)
            }
        }
    }

    override fun onFail(error: String?) {
    }

    private fun setClickEvents() {
        view!!.findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvConnect).setOnClickListener(this)
    }

    private fun setToolbar() {
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onClick(clickedView: View?) {

        when (clickedView?.id) {

            R.id.tvEdit -> {
                if (view!!.findViewById<TextView>(R.id.tvEdit).context.isNetworkActive()) {
                    if (context!!.checkLoginStatus()) {

                        // Derived from the current state: a user who is already followed gives 0
                        // (unfollow), anyone else gives 1 (follow).
                        action = if (otherUser?.profileData?.isFollowing == true) {
                            0
                        } else {
                            1
                        }
                        // Unfollowing needs a confirmation first; following is sent at once.
                        if (action == 0) {
                            showAlertDialog(context?.getString(R.string.unfollow_alert_msg))
                        } else {
                            presenter.apiFollow(otherUser?.profileData?._id, action)
                        }
                    }
                }
            }
            R.id.tvConnect -> {

                if (view!!.findViewById<TextView>(R.id.tvConnect).context.isNetworkActive())
                    connectOrDisconnectUser()


            }
        }
    }

    //Instagram
    private fun connectOrDisconnectUser() {
        // The old token is cleared first, so authorize always starts a new login rather than
        // reusing a stored session.
        instagramApp.resetAccessToken()
        instagramApp.authorize()
    }

    /**
     * Uses the same action value chosen in onClick, so the local flag and the button label flip to
     * match the request that succeeded.
     */
    override fun apiSuccessFollow(data: FollowData?) {
        if (action == 0) {
            otherUser?.profileData?.isFollowing = false
            view!!.findViewById<TextView>(R.id.tvEdit)
                .text = getString(R.string.text_follow)
        } else {
            otherUser?.profileData?.isFollowing = true
            view!!.findViewById<TextView>(R.id.tvEdit)
                .text = getString(R.string.text_unfollow)
        }
    }

    private fun showAlertDialog(string: String?) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(string)
            .setCancelable(false)
            .setPositiveButton(R.string.option_yes) { dialog, id ->
                if (context!!.isNetworkActive()) {
                    presenter.apiFollow(otherUser?.profileData?._id, action)
                } else {
                    view?.showSnack(R.string.network_error)
                }
            }
            .setNegativeButton(R.string.option_no) { dialog, id ->
                //  Action for 'NO' Button
                dialog.cancel()
            }
        //Creating dialog box
        val alert: AlertDialog
        alert = builder.create()
        alert.show()
    }

    /**
     * Function to set image height on basis of display*/
    private fun setImageHeight() {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager
            ?.defaultDisplay?.getMetrics(displayMetrics)
        val height: Int = displayMetrics.heightPixels

        view!!.findViewById<ImageView>(R.id.ivUserImage).layoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.6).toInt())

    }

    /**
     * Function to set recyclerview to show list of instagram images*/
    private fun setRecyclerView() {
        // A horizontal grid with span 2 shows two rows of photos that scroll sideways.
        layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
        view!!.findViewById<RecyclerView>(R.id.rvInsta).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.rvInsta).adapter =
            InstaAdapter(context, list)
        recyclerViewSrollPaging()
    }

    /*For paging in insta list data */
    private fun recyclerViewSrollPaging() {
        view!!.findViewById<RecyclerView>(R.id.rvInsta).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastCompletelyVisibleItemPosition =
                    layoutManager.findLastCompletelyVisibleItemPosition()
                // moreData is cleared before the request, so further scroll events cannot send the
                // same page twice while it loads.
                if (moreData) {
                    // The next page is asked for only when the last loaded photo is fully on
                    // screen, e.g. the item at index 11 with 12 photos loaded.
                    if (lastCompletelyVisibleItemPosition == list.size - 1) {
                        moreData = false
                        hitApi()
                    }
                }
            }
        })
    }

    private fun hitApi() {

        view?.let {
            if (view?.context != null && it.context.isNetworkActive()) {
                // Sends the current pageNo, which setData already moved past the last page loaded.
                presenter.apiGetInst(arguments!!.getString("userId", ""), pageNo.toString())
            } else {
                view?.showSnack(R.string.network_error)
            }
        }

    }

    /**
     * Function to set up tab layout and its related view
     * */
    private fun setTabLayout() {
        activeFragment = ActiveTripsFragment()
        reviewFragment = ReviewFragment()
        val fragList = ArrayList<Fragment>()
        val tabList = ArrayList<String>()
        fragList.add(activeFragment!!)
        fragList.add(PastTripsFragment())
        fragList.add(reviewFragment!!)
        tabList.add(getString(R.string.tab_active))
        tabList.add(getString(R.string.tab_past))
        tabList.add(getString(R.string.tab_reviews))
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter =
            CommonPagerAdapter(childFragmentManager, fragList, tabList)
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(
            view!!.findViewById(R.id.viewPager)
        )
        // With three pages, a limit of 3 keeps every tab in memory once it is created, so the
        // fragment references above stay usable when switching tabs.
        view!!.findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
    }

    private fun init(view: View) {
        user = PrefsManager.get()
            .getObject(AppConstants.USER_DATA, UserData::class.java)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)

        // Tabs and the passed image are set up only when arguments were given; the passed image
        // shows until the profile's own picture replaces it in apiSuccess.
        if (arguments != null) {
            val args = arguments
            getView()!!.findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
            getView()!!.findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
            Glide.with(view.context).load(args?.getString("userImage", ""))
                .into(getView()!!.findViewById(R.id.ivUserImage))
            setTabLayout()
        }
    }

    /**
     * Fills the header from the profile. A count of 0 hides the photo label, while any other count
     * shows it as the count followed by the photos text.
     */
    override fun apiSuccess(data: Data?) {
        this.otherUser = data
        if (otherUser?.profileData?.instaCount == 0) {
            view!!.findViewById<TextView>(R.id.tvInsta).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.tvInsta).text = data?.profileData?.instaCount?.toString()
                .plus(" ").plus(getString(R.string.text_insta_photos))
        }
        // The button shows the action a click would take: Unfollow when already following, Follow
        // otherwise.
        if (otherUser?.profileData?.isFollowing == true) {
            view!!.findViewById<TextView>(R.id.tvEdit)
                .text = getString(R.string.text_unfollow)
        } else {
            view!!.findViewById<TextView>(R.id.tvEdit)
                .text = getString(R.string.text_follow)
        }
        Glide.with(view?.context).load(
            data?.profileData?.profilePicURL?.original
        )
            .into(view!!.findViewById(R.id.ivUserImage))
        view!!.findViewById<TextView>(R.id.tvName).text = data?.profileData?.fullName
        view!!.findViewById<TextView>(R.id.tvCurrentLocation).text = data?.profileData?.city
        view!!.findViewById<TextView>(R.id.tvDes).text = data?.profileData?.bio
        view!!.findViewById<TextView>(R.id.tvhomeTown).text = data?.profileData?.homeTown
        activeFragment?.setData(data?.activeTrips?.toMutableList())
        // Reviews are passed on only when present, so the review tab keeps what it had when the
        // profile has none.
        if (data?.profileData?.reviews != null) {
            reviewFragment?.setData(data.profileData.reviews)
        }
    }

    /**
     * Reply to the token update: the saved user data is replaced with the returned copy, so
     * checkInsta finds a token next time, and photo loading starts right away.
     */
    override fun apiSuccess(data: UserData?) {
        view!!.findViewById<LinearLayout>(R.id.llConnect).visibility = View.GONE
        PrefsManager.get().save(AppConstants.USER_DATA, data)
        presenter.apiGetInst(arguments!!.getString("userId", ""), pageNo.toString())
    }

    override fun apiSuccessInsta(data: List<TripImagesItem>?) {
        // A null result becomes an empty page, which sets moreData to false and stops paging.
        setData(ArrayList(data.orEmpty()))
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(
            errorBody,
            view
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detached with the view, so callbacks that touch view!! never find it destroyed.
        presenter.detachView()
    }

    /**
     * Page 1 replaces the list and later pages are appended. Exactly 12 items means another page
     * may exist, e.g. 12 sets moreData true and 7 sets it false.
     */
    private fun setData(arrayList: ArrayList<TripImagesItem>) {

        if (pageNo == 1) {
            list.clear()
        }
        list.addAll(arrayList)
        moreData = arrayList.size == 12
        pageNo++
        view!!.findViewById<RecyclerView>(R.id.rvInsta).adapter?.notifyDataSetChanged()
    }

}
