/*
 * Shows one trip's details. On view creation it asks TripDetailPresenter for the trip named by the
 * "id" argument. apiSuccess then fills the header, price, save and like state, the image pager and
 * a seven-tab pager, and its child fragments receive the trip after a short delay. Clicks on the
 * header controls all go through one onClick, which changes the shared data field and the views
 * before calling the presenter to save, like or cancel. Two broadcast receivers, live only between
 * onStart and onStop, update the comment count and replay a package choice. Sharing fetches a link
 * and then opens the Facebook ShareDialog, whose results come back through onActivityResult.
 */
package com.norrilia.ui.tripdetail

import com.norrilia.utils.requireView
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lormebex.Bitly
import com.lormebex.Response
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.LikeData
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.GoingData
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.tripdetail.TripImagesItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.ui.home.createtrip.faq.FAQListFragment
import com.norrilia.ui.home.createtrip.leader.LeaderListFragment
import com.norrilia.ui.home.hometrip.explore.CommentDialogFragment
import com.norrilia.ui.tripdetail.choosepackage.ChoosePackageFragment
import com.norrilia.ui.tripdetail.invitePeople.InviteFragment
import com.norrilia.ui.tripdetail.travellers.TravellersFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.checkLoginStatus
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import me.relex.circleindicator.CircleIndicator
import okhttp3.ResponseBody

class TripDetailFragment : Fragment(), TripDetailContract.View, View.OnClickListener, InviteFragment.OnBackPress {
    /**
     * The view is attached in init and detached in onDestroy. Between those calls the presenter
     * reports back through showLoader, apiSuccess, apiError, apiFaliure and apiDeleteSuccess.
     */
    private val presenter = TripDetailPresenter()
    /**
     * Created in init and fed from onActivityResult; without it the success and error toasts
     * registered on shareDialog would never run.
     */
    private var callbackManager: CallbackManager? =null
    private var shareDialog: ShareDialog? = null
    private var loadingBox: LoadingDialog? = null
    /**
     * Holds the latest trip. It is an empty TripData from init until apiSuccess replaces it. The
     * click handlers and receivers change isSaved, isLiked, likedBy and comments on this object in
     * place, so the views and later requests see the same state.
     */
    private var data: TripData? = null
    /**
     * Read from prefs in init. When no user is stored it stays null, the trip request leaves out
     * userId, and the organizer check in onClick never matches.
     */
    private var user: UserData? = null
    private var detailFragment:DetailFragment? = null
    private var itineraryListFragment:ItineraryListFragment? = null
    private var travellerFragment:TravellersFragment? = null
    private var packageFragment:PackageFragment? =null
    private var organizerImage: TripImagesItem? = null
    private val tripImages = ArrayList<TripImagesItem>()
    /**
     * Written by the generateShortLink response and read by openShareDialog.
     */
    var link: String = ""

    /**
     * The last "position" extra from the performClick broadcast, passed on to
     * ChoosePackageFragment. It stays 0 until such a broadcast arrives.
     */
    private var pos: Int = 0

    /**
     * On "updateComment" it stores the "count" extra as the trip's comment total and rewrites the
     * counter line with the current like total. For example, likedBy 12 and count "5" give "12
     * Likes · 5 Comments".
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            data?.comments = intent.getStringExtra("count").toInt()
            requireView().findViewById<TextView>(R.id.tvLikeComment).text = "${data?.likedBy} Likes" + " \u00b7 " + "${intent.getStringExtra("count")} Comments"
        }
    }

    /**
     * On "performClick" it acts only while the choose-package row is visible, which apiSuccess
     * prevents for past trips and for the creator. It then stores the position and fires the row's
     * click, so the rlChoosePackage branch of onClick opens with that position.
     */
    private val broadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (requireView().findViewById<RelativeLayout>(R.id.rlChoosePackage).visibility == View.VISIBLE) {
                pos = intent!!.getIntExtra("position", 0)
                requireView().findViewById<RelativeLayout>(R.id.rlChoosePackage).performClick()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both receivers are registered in onStart and unregistered in onStop, so they listen
        // only while the screen is started.
        activity?.registerReceiver(broadcastReceiver, IntentFilter("updateComment"))
        activity?.registerReceiver(broadcast, IntentFilter("performClick"))

    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
        activity?.unregisterReceiver(broadcast)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trip_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            // init must run before the request below: it loads user, which the request reads, and
            // attaches this view before apiTripDetail can answer.
            init(this)
            setToolbar()
            setclickEvents()
            // With no network, only a snackbar is shown and the screen stays empty. Otherwise
            // tripId comes from the "id" argument, defaulting to "", and the result arrives in
            // apiSuccess.
            if (context.isNetworkActive()) {
                val requestParams = HashMap<String,String>()
                if(user != null){
                    requestParams["userId"] = user!!._id!!
                }
                requestParams["tripId"] = arguments!!.getString("id","")
                presenter.apiTripDetail(requestParams)
            }else {
                this.showSnack(R.string.network_error)
            }
        }
    }

    private fun init(view: View){
        user = PrefsManager.get().getObject(AppConstants.USER_DATA,UserData::class.java)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        data = TripData()
        callbackManager = CallbackManager.Factory.create()
        // The dialog is bound to this fragment. Its callback runs only after callbackManager
        // receives the activity result forwarded in onActivityResult.
        shareDialog = ShareDialog(this)
        if(shareDialog != null){
            shareDialog!!.registerCallback(callbackManager, object: FacebookCallback<Sharer.Result> {
                override fun onCancel() {

                }

                override fun onError(error: FacebookException?) {
                    Toast.makeText(context, R.string.sww_error, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(result: Sharer.Result?) {
                    Toast.makeText(context,R.string.msg_share_done,Toast.LENGTH_SHORT).show()
                }
            })
        }

        // The toolbar title hides when the bar is fully expanded (offset 0) and shows once it has
        // collapsed past 400 px. Offsets in between, such as -200, leave the title as it was, so
        // it does not flip back and forth while the bar moves through the middle range.
        requireView().findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                when {
                    verticalOffset == 0 -> {
                        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
                    }
                    verticalOffset < -400 -> {
                        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Reached after apiCancelTrip from the ivDelete branch. It shows a toast and then leaves the
     * screen through the activity's back press.
     */
    override fun apiDeleteSuccess(data: LikeData?) {
        Toast.makeText(context,R.string.msg_updated_deleted,Toast.LENGTH_SHORT).show()
        activity?.onBackPressed()
    }

    /**
     * These ten controls share the onClick below, which dispatches on the view id. ivChat is not
     * among them; apiSuccess gives it its own listener.
     */
    private fun setclickEvents(){
        requireView().findViewById<ImageView>(R.id.ivOrganizer).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivComment).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvInvitedPeople).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivLike).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDelete).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSaved).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivShare).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlChoosePackage).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvConnect).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvInvite).setOnClickListener(this)

    }



    private fun setToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View?) {
                activity!!.onBackPressed()
            }
        })
    }

    private fun setRecyclerView(going: ArrayList<GoingData>){


    }
    /**
     * Makes the image pager 35% of the display height; on a 2000 px display it gets 700 px. Any
     * layout params from XML are replaced by new full-width RelativeLayout params, and the metrics
     * are read through the host activity's window manager.
     */
    private fun setHeight(viewPager: ViewPager){
        val displayMetrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        viewPager.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (0.35 * height).toInt())
    }

    /**
     * Builds seven pages and seven titles in the same order. The adapter pairs them by index, so a
     * new page needs its title at the same position.
     */
    private fun setTabLayout() {

        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        setHeight(viewPager)

        val fragList: ArrayList<Fragment> = ArrayList()
        val tabList: ArrayList<String> = ArrayList()
        // These four pages are kept in fields so the delayed block in apiSuccess can push data to
        // them. The leader and FAQ pages instead receive their data up front as arguments.
        detailFragment = DetailFragment()
        travellerFragment = TravellersFragment()
        packageFragment = PackageFragment()
        itineraryListFragment = ItineraryListFragment()
        fragList.add(detailFragment!!)
        fragList.add(itineraryListFragment!!)
        fragList.add(travellerFragment!!)
        fragList.add(packageFragment!!)

        // The leader list gets the trip id, the creator flag and the leaders serialized to a JSON
        // string with Gson.
        val leaderListFragment = LeaderListFragment()
        val bundleOne = Bundle()
        bundleOne.apply {
            putString("id", data?._id)
            putBoolean("isCreator", data?.isCreator!!)
            val leaderList = Gson().toJson(data?.leaders)
            putString("leaderList", leaderList)
        }
        leaderListFragment.arguments = bundleOne
        fragList.add(leaderListFragment)

        // The FAQ page gets the same id and creator flag, with the FAQ list as JSON.
        val faqListFragment = FAQListFragment()
        val bundle = Bundle()
        bundle.apply {
            putString("id", data?._id)
            putBoolean("isCreator", data?.isCreator!!)
            val faqList = Gson().toJson(data?.faq)
            putString("faqList", faqList)
        }
        faqListFragment.arguments = bundle
        fragList.add(faqListFragment)

        fragList.add(RefundPolicyFragment())

        tabList.add(getString(R.string.tab_deatails))
        tabList.add(getString(R.string.iteneries))
        tabList.add(getString(R.string.tab_travllers))
        tabList.add(getString(R.string.tab_packages))
        tabList.add(getString(R.string.leaders))
        tabList.add(getString(R.string.faqs))
        tabList.add(getString(R.string.tab_refund))


        requireView().findViewById<ViewPager>(R.id.viewPagerTab).adapter = CommonPagerAdapter(childFragmentManager, fragList, tabList)
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPagerTab))
        // With seven pages, a limit of 6 keeps every page alive whichever tab is selected, so the
        // fragment fields above keep pointing at live pages.
        requireView().findViewById<ViewPager>(R.id.viewPagerTab).offscreenPageLimit = 6
    }


    /**
     * The presenter calls this around its requests to show or hide the loading dialog.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    /**
     * The error body goes to displayApiError only while the fragment is attached to an activity;
     * otherwise it is dropped.
     */
    override fun apiError(errorBody: ResponseBody?) {
        if (activity != null) {
            activity!!.displayApiError(errorBody, view)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun apiSuccess(data: TripData?) {
        // The response replaces the placeholder TripData, and every step below reads this object.
        this.data = data
        // Hiding the package row for a past trip also makes the performClick receiver ignore
        // broadcasts, since that receiver checks this visibility.
        if(this.data?.isPast == true){
            requireView().findViewById<RelativeLayout>(R.id.rlChoosePackage).visibility = View.GONE
        }
        // The tabs are built only now because the leader and FAQ arguments need the loaded trip.
        setTabLayout()
        Glide.with(view?.context).load(data?.createdBy?.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform().error(R.drawable.test)).into(requireView().findViewById(R.id.ivOrganizer))
        // Adds the organizer's picture to tripImages as an "Image" item carrying both its
        // thumbnail and original URLs.
        organizerImage = TripImagesItem()
        organizerImage?.mediaType = "Image"
        organizerImage?.thumbnail = data?.createdBy?.profilePicURL?.thumbnail
        organizerImage?.original = data?.createdBy?.profilePicURL?.original
        tripImages.add(organizerImage!!)

        requireView().findViewById<TextView>(R.id.tvTitle).text = data?.title
        requireView().findViewById<TextView>(R.id.tvOrganizerName).text = data?.createdBy?.fullName
        requireView().findViewById<TextView>(R.id.tvName).text = data?.title
        // A minimum price of "0" hides both base-price labels, but the text below is still set.
        // "%,d" groups digits by the default locale, so "1500" becomes "$1,500" in an English
        // locale.
        if(data?.minPrice != null && data.minPrice == "0"){
            requireView().findViewById<TextView>(R.id.tvBasePrice).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvBase).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tvBasePrice).text = "$" + String.format("%,d", data?.minPrice?.toLong())

        // Only an explicit false shows the unsaved label and icon; true or null show the saved
        // state.
        if(data?.isSaved == false){
            requireView().findViewById<TextView>(R.id.tvSaved).text = getString(R.string.save_trip)
            requireView().findViewById<TextView>(R.id.tvSaved).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_save_darkborder,0,0,0)
        }else {
            requireView().findViewById<TextView>(R.id.tvSaved).text = getString(R.string.saved_trip)
            requireView().findViewById<TextView>(R.id.tvSaved).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_save_fill,0,0,0)
        }

        setRecyclerView(data?.going as ArrayList<GoingData>)

        // The creator sees the invited list and the delete icon, with connect, chat and the
        // package row hidden. Everyone else gets the chat icon instead of the invited list.
        if(data?.isCreator == true){
            requireView().findViewById<TextView>(R.id.tvInvitedPeople).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvConnect).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivChat).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivDelete).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlChoosePackage).visibility = View.GONE
        }else {
            requireView().findViewById<TextView>(R.id.tvInvitedPeople).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivChat).visibility = View.VISIBLE

        }
        // For a past trip, delete is hidden even for the creator, overriding the branch above.
        if(this.data?.isPast == true){
            requireView().findViewById<ImageView>(R.id.ivDelete).visibility = View.GONE

        }

        // The image pager shows data.tripImages. The indicator is bound only after the adapter is
        // set so it can read the page count.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = DetailPagerAdapter(context, data?.tripImages as ArrayList<TripImagesItem>)
        (requireView().findViewById<CircleIndicator>(R.id.indicator)).setViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<TextView>(R.id.tvLikeComment).text = "${data?.likedBy} Likes \u00b7 ${data?.comments} Comments"

        // The heart mirrors isLiked; null is treated as not liked and shows the outlined icon.
        if (data?.isLiked == true) {
            requireView().findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_fill)
        } else {
            requireView().findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_darkborder)

        }

        // Requires a logged-in user. It opens BaseActivity in "chatScreen" mode with the
        // organizer's id, last-seen value and name.
        requireView().findViewById<ImageView>(R.id.ivChat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (context?.checkLoginStatus() == true){
                    startActivity(Intent(context, BaseActivity::class.java).putExtra("check", "chatScreen")
                            .putExtra("userId",data?.createdBy?._id)
                            .putExtra("lastSeen",data?.createdBy?.lastSeen)
                            .putExtra("userName",data?.createdBy?.fullName))

                    activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

                }

            }
        })

        // Runs 400 ms later on the main thread, after the tab pager set up above has had time to
        // attach its pages, and hands each kept page its part of the trip.
        Handler().postDelayed({
            detailFragment?.setData(data)
            itineraryListFragment?.setData(data)
            // Null entries are filtered out of the accommodation packages before they reach
            // PackageFragment.
            packageFragment?.setData(data?.packages, data?.accomodationPackage?.filterNotNull())

            // The invited count is passed as text: three invited gives "3", and a null list gives
            // the string "null".
            travellerFragment?.setData(data?.travellerDetails, data?.invited?.size.toString(),
                    data?.groupSize, data?.isCreator, data?.isGoing, data?.travellersInfo)

            if (!data?.travellersInfo.equals("2") && data?.isCreator != true && data?.isGoing == true
                    && !data?.travellersInfo.equals("1")) {
            }
        },400)


        // The content block is revealed and faded in only after all data is bound.
        requireView().findViewById<RelativeLayout>(R.id.rlGone).visibility = View.VISIBLE
        val fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fade_1000)
        requireView().findViewById<RelativeLayout>(R.id.rlGone).startAnimation(fadeInAnimation)
    }

    /**
     * InviteFragment calls this through OnBackPress, registered in the tvInvite branch. It repeats
     * the trip request from onViewCreated, and apiSuccess then redraws the screen.
     */
    override fun pressClick() {
        if (context?.isNetworkActive() == true) {
            val requestParams = HashMap<String,String>()
            if(user != null){
                requestParams["userId"] = user!!._id!!
            }
            requestParams["tripId"] = arguments!!.getString("id","")
            presenter.apiTripDetail(requestParams)
        }else {
            view?.showSnack(R.string.network_error)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvInvitedPeople -> {
                        // The dialog opens only when the trip has a non-empty invited list, which
                        // it receives as JSON; otherwise a "no data" snackbar appears.
                        if(data != null && (data?.invited != null && data?.invited!!.isNotEmpty())){
                            val invitedPeopleFragment =InvitedPeopleDialogFragment()
                            val bundle = Bundle()
                            val invitedData = Gson().toJson(data?.invited)
                            bundle.putString("invitedData",invitedData)
                            invitedPeopleFragment.arguments = bundle
                            invitedPeopleFragment.show(activity?.supportFragmentManager, "InvitedPeoplet")

                        }
                        else {
                            view?.showSnack(R.string.no_data_available)
                        }
            }
            // Saving needs both network and login, and it toggles optimistically. The label, icon
            // and isSaved flip first, and then the new state is sent. For example, a saved trip
            // sends status false. The id falls back to "" when the trip has none.
            R.id.tvSaved -> {
                if(context?.isNetworkActive() == true){
                    if (context?.checkLoginStatus() == true) {
                        var status = true
                        if(data?.isSaved == true){
                            status = false
                            requireView().findViewById<TextView>(R.id.tvSaved).text = getString(R.string.save_trip)
                            requireView().findViewById<TextView>(R.id.tvSaved).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_save_darkborder,0,0,0)
                            data?.isSaved = false
                        }else {
                            status = true
                            data?.isSaved = true
                            requireView().findViewById<TextView>(R.id.tvSaved).text = getString(R.string.saved_trip)
                            requireView().findViewById<TextView>(R.id.tvSaved).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_save_fill,0,0,0)
                        }
                        presenter.apiSaveTrip(status, data?._id ?: "")

                    }
                }
            }
            // The comment dialog receives the trip id taken from this fragment's arguments, not
            // from data.
            R.id.ivComment -> {
                if (context?.checkLoginStatus() == true){
                    val dialogFragment = CommentDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("id",arguments!!.getString("id","") )
                    dialogFragment.arguments = bundle
                    dialogFragment.show((context as AppCompatActivity).supportFragmentManager,"comment")
                }
            }
            // If the organizer's id equals the stored user's id, this opens the user's own
            // profile; otherwise it opens the other profile with that id and thumbnail.
            R.id.ivOrganizer ->{
                if(data!= null && data!!.createdBy!= null && data!!.createdBy!!._id != null && data!!.createdBy!!._id == user?._id){
                    startActivity(Intent(context, BaseWithoutAnimationActivity::class.java).putExtra("check", "profileDetail"))
                } else {
                    startActivity(Intent(context,BaseWithoutAnimationActivity::class.java)
                            .putExtra("check","otherProfileDetail")
                            .putExtra("userId",data?.createdBy?._id)
                            .putExtra("userImage",data?.createdBy?.profilePicURL?.thumbnail))
                }

            }
            // Liking also toggles before the server answers, and the counter changes by one. For
            // example, a liked trip with likedBy 10 becomes 9 with an outlined heart, and then
            // apiLike(false, id) is sent.
            R.id.ivLike -> {
                if(context?.isNetworkActive() == true){
                    if (context?.checkLoginStatus() == true) {
                        var status = true
                        var count = data?.likedBy
                        if(data?.isLiked == true){
                            status = false
                            count = count?.minus(1)
                            data?.isLiked = false

                            requireView().findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_darkborder)
                        }else {
                            status = true
                            count = count?.plus(1)
                            data?.isLiked = true

                            requireView().findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_fill)
                        }
                        data?.likedBy = count
                        requireView().findViewById<TextView>(R.id.tvLikeComment).text = "${data?.likedBy} Likes \u00b7 ${data?.comments} Comments"

                        presenter.apiLike(status, data?._id ?: "")

                    }
                }

            }
            // The cancel request is sent only when the network is up. Success comes back in
            // apiDeleteSuccess.
            R.id.ivDelete -> {
                if(requireView().findViewById<ImageView>(R.id.ivDelete) != null && requireView().findViewById<ImageView>(R.id.ivDelete).context.isNetworkActive()){
                    presenter.apiCancelTrip(data?._id!!)
                }

            }
            // Only published trips can be shared; otherwise an error snackbar is shown.
            R.id.ivShare -> {
                if(data?.isPublish == true){
                    generateShortLink()
                } else {
                    (view?.showSnack(getString(R.string.error_share)))
                }
            }
            R.id.tvConnect -> {
                if(context?.checkLoginStatus() == true) {

                }
            }
            // Inviting needs a published trip and a logged-in user. InviteFragment is added over
            // the activity's frameLayout on the back stack with the trip id, title, destination
            // and start date. This fragment is registered as its listener so pressClick can reload
            // the trip.
            R.id.tvInvite -> {
                if(data?.isPublish == true){
                    if(context?.checkLoginStatus() == true){
                        val inviteFragment = InviteFragment()
                        val bundle = Bundle()
                        bundle.apply{
                            putString("tripId", data?._id)
                            putString("tripName", data?.title)
                            putString("tripAddress", data?.destination)
                            putString("tripDate", data?.startDate)
                        }
                        inviteFragment.arguments = bundle
                        inviteFragment.setListnear(this)
                        activity?.supportFragmentManager?.beginTransaction()
                                ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,R.anim.slide_left_in,R.anim.slide_out_right)
                                ?.add(R.id.frameLayout, inviteFragment)
                                ?.addToBackStack(null)
                                ?.commit()
                    }
                } else {
                    (view?.showSnack(getString(R.string.error_invite)))
                }
            }
            // When remainingPeoplesToJoin is "0", only a snackbar is shown. Otherwise the whole
            // trip goes to ChoosePackageFragment as Gson JSON together with pos, added through
            // this fragment's own fragmentManager rather than the activity's.
            R.id.rlChoosePackage -> {
                if (context?.checkLoginStatus() == true){
                    if(data?.remainingPeoplesToJoin == "0"){
                        view?.showSnack(getString(R.string.msg_no_available))
                    }else {
                        var choosePackageFragment = ChoosePackageFragment()
                        val bundle = Bundle()
                        bundle.putString("tripData", Gson().toJson(data))
                        bundle.putInt("position", pos)
                        choosePackageFragment.arguments = bundle
                        fragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,R.anim.slide_left_in,R.anim.slide_out_right)?.add(R.id.frameLayout, choosePackageFragment)?.addToBackStack(null)?.commit()
                    }                }
            }

        }
    }

    /**
     * Shares whatever URL is currently in link; it is called from the generateShortLink response.
     */
    fun openShareDialog(){
        val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .build()
        shareDialog?.show(content)
    }

    /**
     * Sends AppConstants.WEB_URL followed by the trip id to Bitly.shorten and stores the returned
     * bitlink in link. The share dialog is opened through runOnUiThread, so it is shown on the
     * main thread, and only while an activity is attached. On error, a snackbar appears if the
     * view still exists.
     */
    private fun generateShortLink(){
        Bitly.shorten(AppConstants.WEB_URL + data?._id , object : Bitly.Callback{
            override fun onResponse(response: Response?) {
                link = response!!.bitlink!!
                if(activity!= null){
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            openShareDialog()
                        }
                    })
                }
            }

            override fun onError(error: com.lormebex.Error?) {
                if (view!= null) view!!.showSnack(R.string.sww_error)
            }

        })

    }

    /**
     * The presenter is detached so late responses do not reach a destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Forwards every activity result to callbackManager, which is what lets the share callback
     * from init show its toasts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

}
