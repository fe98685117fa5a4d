/*
 * Shows a one-to-one conversation with another user, whose id, name, last-seen time and online
 * flag come from the fragment arguments. History arrives in pages of 30 through the presenter into
 * apiSuccess, while a socket delivers live messages, presence changes and typing events that
 * update the same screen. The msgId anchor is empty for the newest page and is set to the oldest
 * loaded message on each swipe refresh, which switches apiSuccess from replacing chatList to
 * prepending older messages. Outgoing text is sent over the socket and appended locally at once,
 * and local edits emit typing-started and typing-stopped socket events.
 */
package com.norrilia.ui.home.chat.chatonetoone

import com.norrilia.utils.requireView
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.chatconversation.ChatConversationDatum
import com.norrilia.model.chatsummary.SenderId
import com.norrilia.socket.UserChatSocket
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.ChatAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.getTimeAgo
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.text.MessageFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import okhttp3.ResponseBody

class ChatOneToOneFragment : Fragment(), View.OnClickListener, ChatOneToOneContract.View {
    private val presenter = ChatOneToOnePresenter()
    private var adapter: ChatAdapter? = null
    /**
     * Shared with ChatAdapter through its constructor, so apiSuccess edits this list in place and
     * then notifies the adapter rather than handing it a new list.
     */
    private val chatList: ArrayList<ChatConversationDatum> = ArrayList()
    private var userData: UserData? = null
    private lateinit var socket: UserChatSocket
    /**
     * Id of the oldest loaded message, used as the paging anchor; empty means the next request
     * fetches the newest page, and once a swipe sets it, it stays set so every later swipe pages
     * further back from chatList[0].
     */
    private var msgId: String = ""
    private var otherUserId: String = ""
    /**
     * Set when typing-started is sent and cleared only by the stop check, so only one start event
     * goes out per burst of typing.
     */
    private var isTyping = false
    private var loadingBox: LoadingDialog? = null

    /**
     * Static state outside any one instance: messageNotification is true from init until
     * onDestroy, and userId holds the id of the user whose conversation was last opened.
     */
    companion object {
        var messageNotification = false
        var userId=""
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_one_to_one_chat, container, false)
    }

    /**
     * Order matters: init creates the socket before the text watcher that uses it, and hitApi runs
     * last so its result reaches an adapter already attached to the RecyclerView; socket messages
     * that arrive before setRecyclerView are skipped because adapter is still null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setToolbar()
        setRecyclerView()
        setClickEvents()
        hitApi()
    }

    private fun setToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun init(view: View) {
        messageNotification = true
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        // The !! throws if the fragment has no arguments; a missing key only yields an empty id.
        otherUserId = arguments?.getString("userId", "")!!
        userId= otherUserId
        // A new view loads the latest page again, not the page before an older anchor.
        msgId = ""
        requireView().findViewById<TextView>(R.id.tvUserName).text = arguments?.getString("userName", "")
        // The last-seen text is written first and then replaced when isOnline is true, so the
        // online label wins when both arguments are present.
        if (arguments?.getString("lastSeen", "")!!.isNotEmpty()) requireView().findViewById<TextView>(R.id.tvStatus).text =
            MessageFormat.format(
                "{0} {1}", getString(R.string.last_seen),
                arguments?.getString("lastSeen", "")!!.getTimeAgo()
            )
        if (arguments?.getBoolean("isOnline", false) == true)
            requireView().findViewById<TextView>(R.id.tvStatus).text = getString(R.string.is_online)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        setSocket()
        setEditTextStartStopListener()
    }

    /**
     * Must run after setSocket, because the watcher callbacks use the lateinit socket.
     */
    private fun setEditTextStartStopListener() {
        /**
         * Delay after the last edit before checking whether the user has stopped typing.
         */
        val delay = 1000L

        /**
         * Time of the last edit, noted down on every text change.
         */
        var lastEdit = 0L

        /**
         * Runs the stop check once the delay has passed; if no new edit came in meanwhile, the user has stopped typing.
         */
        val handler = Handler()

        val inputFinishChecker = Runnable {
            // The handler runs this check 1000 ms after the last edit, so the test passes once
            // more than 500 ms have gone by since lastEdit; for example, with lastEdit at 10000, a
            // check at 11000 compares 11000 > 10500 and sends the stop event.
            if (System.currentTimeMillis() > (lastEdit + delay - 500)) {
                Log.e(ChatOneToOneFragment::class.java.simpleName, "stopped")
                socket.typingStopped(userData?._id, otherUserId)
                isTyping = false
            }
        }

        requireView().findViewById<EditText>(R.id.etMsg).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // beforeTextChanged fires for every edit, but the flag lets only the first edit
                // after a stop send typing-started.
                if (!isTyping) {
                    Log.e(ChatOneToOneFragment::class.java.simpleName, "started")
                    socket.typingStarted(userData?._id, otherUserId)
                    isTyping = true
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A new edit arrived, so drop the pending stop check.
                handler.removeCallbacks(inputFinishChecker)
                Log.e(ChatOneToOneFragment::class.java.simpleName, "typing...")
            }

            override fun afterTextChanged(s: Editable?) {

                /**
                 * Note the edit time and schedule a check whether it has been 1000ms since this edit event.
                 * If no new edit event was made in that time, consider that the user has stopped typing.
                 */
                lastEdit = System.currentTimeMillis()
                handler.postDelayed(inputFinishChecker, delay)
            }

        })
    }

    private fun setSocket() {
        // The stored token has its lowercase "bearer " prefix stripped before it is given to the
        // socket; a token without that exact prefix is passed unchanged.
        socket = UserChatSocket(activity, PrefsManager.get().getString(AppConstants.APP_TOKEN, "").removePrefix("bearer "),
            object : UserChatSocket.SocketChatCallback {
                override fun onMessageReceived(
                    senderId: String?,
                    receiverId: String?,
                    msg: String?,
                    msgSentAt: String?
                ) {
                    // Messages from any other sender are ignored here, so a message from a third
                    // user does not appear in this conversation.
                    if (senderId.equals(otherUserId)) {
                        val newChatItem = ChatConversationDatum(
                            null,
                            SenderId(senderId),
                            SenderId(receiverId),
                            msg,
                            msgSentAt, null, null, null, null, null, false
                        )
                        // The last constructor flag is false for received messages and true for
                        // those built in sendMessage.
                        adapter?.addMessage(newChatItem)
                        requireView().findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(chatList.size - 1)
                    }
                }

                override fun onMessageSentSuccessfully(timestamp: String) {
                }

                override fun onBadgeReceived(count: Int) {
                }

                // The userId parameter shadows the companion field; the status changes only when
                // the presence event is for this conversation's user.
                override fun otherUserOnline(isOnline: Boolean, userId: String, lastSeen: String) {
                    if (otherUserId == userId) {
                        if (isOnline)
                            requireView().findViewById<TextView>(R.id.tvStatus).text = getString(R.string.is_online)
                        else
                            requireView().findViewById<TextView>(R.id.tvStatus).text = MessageFormat.format(
                                "{0} {1}", getString(R.string.last_seen),
                                lastSeen.getTimeAgo())
                    }
                }

                // The label changes only when the other user types to the current user; events
                // between other pairs are ignored.
                override fun isUserTyping(senderId: String, receiverId: String) {
                    if (otherUserId == senderId && userData?._id == receiverId)
                        requireView().findViewById<TextView>(R.id.tvStatus).text = getString(R.string.str_typing)
                }

                // Stopping sets the online label, not a last-seen time.
                override fun stoppedTyping(senderId: String, receiverId: String) {
                    if (otherUserId == senderId && userData?._id == receiverId)
                        requireView().findViewById<TextView>(R.id.tvStatus).text = getString(R.string.is_online)
                }

                override fun allMessagesSeen(senderId: String, receiverId: String) {

                }

            })
        socket.socketOn()
    }

    /**
     * Without a context or an active network it only shows a snackbar, and the presenter is not
     * called.
     */
    private fun hitApi() {
        if (context != null && context?.isNetworkActive()==true) {
            val map = HashMap<String, String>()
            map["userId"] = arguments?.getString("userId", "")!!
            // Page size of 30 messages; messageId is added only when an anchor is set, so the
            // first request omits it.
            map["limit"] = "30"
            if (msgId.isNotEmpty())
                map["messageId"] = msgId
            presenter.apiChatList(map)
        } else {
            view?.showSnack(R.string.network_error)
        }
    }

    /**
     * Delegates to the LoadingDialog created in init; while that is still null the call does
     * nothing.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    /**
     * Both failure paths stop the swipe indicator so the page can be requested again by swiping;
     * chatList and msgId stay unchanged.
     */
    override fun apiFaliure() {
        view?.showSomeWWerror()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
    }

    /**
     * A null response is treated as empty: on a first load the list ends up cleared, and on a
     * paged load nothing is inserted.
     */
    override fun apiSuccess(data: List<ChatConversationDatum>?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        // Older pages go in front of the current list; for example, with 30 loaded messages and a
        // page of 30 older ones, the list grows to 60 and positions 0 to 29 are reported as
        // inserted, without scrolling.
        if (msgId.isNotEmpty()) {
            chatList.addAll(0, data.orEmpty())
            requireView().findViewById<RecyclerView>(R.id.rvChat).adapter?.notifyItemRangeInserted(0, data.orEmpty().size)
        } else {
            // On the first load the list is filled and scrolled to the last, newest entry; a view
            // created again replaces the messages it kept.
            chatList.clear()
            chatList.addAll(data.orEmpty())
            requireView().findViewById<RecyclerView>(R.id.rvChat).adapter?.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(chatList.size - 1)
        }
    }

    private fun setClickEvents() {
        requireView().findViewById<ImageView>(R.id.ivSend).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivAttach).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivMenu).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            // The anchor is the id of the first, oldest entry; with an empty list msgId keeps its
            // value and hitApi asks for the same page again.
            if (chatList.isNotEmpty())
                msgId = chatList[0]._id.toString()

            hitApi()
        }
    }

    private fun setRecyclerView() {
        adapter = ChatAdapter(context, chatList)
        requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvChat).adapter = adapter
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivSend -> {
                // Blank or whitespace-only text shakes the send button instead of sending;
                // otherwise the trimmed text is sent and the box cleared only when a network is
                // active.
                if (requireView().findViewById<EditText>(R.id.etMsg).text.toString().trim().isEmpty())
                    loadAnimation(requireView().findViewById<ImageView>(R.id.ivSend))
                else if (requireView().findViewById<ImageView>(R.id.ivSend).context.isNetworkActive()) {
                    sendMessage(requireView().findViewById<EditText>(R.id.etMsg).text.toString().trim())
                    requireView().findViewById<EditText>(R.id.etMsg).text.clear()
                } else
                    view?.showSnack(R.string.network_error)
            }
        }
    }

    private fun sendMessage(msg: String) {
        val time = Date().getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND)
        // The message goes out over the socket first and is then added to the list at once,
        // without waiting for onMessageSentSuccessfully, which does nothing here.
        socket.sendMessage(userData?._id, arguments?.getString("userId", "")!!, msg, time)
        val newChatItem = ChatConversationDatum(
            null,
            SenderId(userData?._id),
            SenderId(arguments?.getString("userId", "")),
            msg,
            Date().getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND), null, null, null, null, null, true
        )
        adapter?.addMessage(newChatItem)
        requireView().findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(chatList.size - 1)
    }

    private fun loadAnimation(imageView: ImageView) {
        val animShake: Animation = AnimationUtils.loadAnimation(activity, R.anim.anim_shake)
        imageView.startAnimation(animShake)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view creation turns a new socket on and attaches the presenter again.
        socket.socketOff()
        presenter.detachView()
    }

    /**
     * messageNotification stays true across view recreation and is cleared only when the fragment
     * itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        messageNotification=false
    }
}
