/*
 * Shows the user's conversation list, which ChatPresenter fills and a chat socket keeps current. A
 * swipe-to-refresh gesture and a "refreshNotification" broadcast both funnel into hitApi. chatList
 * is the one list shared with ConversationAdapter: apiSuccess replaces its contents in place and
 * notifies, while socket callbacks find a row by its senderId._id and pass that index to the
 * adapter. onViewCreated runs init before setConversationAdapter, so the presenter is attached and
 * userData is read before the adapter is built. Network work starts only when a token is stored.
 */
package com.norrilia.ui.home.chat

import com.norrilia.utils.requireView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.chatsummary.ChatDatum
import com.norrilia.socket.UserChatSocket
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.ConversationAdapter
import com.norrilia.ui.home.adapter.NewConnectionsAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class ChatFragment : Fragment(), ChatContract.View {
    private var adapter: ConversationAdapter? = null
    /**
     * This is the same instance handed to ConversationAdapter. It must be changed in place, not
     * reassigned, for the adapter to see the new rows.
     */
    private val chatList = ArrayList<ChatDatum>()
    private val presenter = ChatPresenter()
    private var loadingBox: LoadingDialog? = null
    private var userData: UserData? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_chat, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        if (PrefsManager.get().getString(AppConstants.APP_TOKEN, "").length > 0) setSocket()
        setConversationAdapter()
        refresh()
    }

    private fun refresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
            .setOnRefreshListener { hitApi() }
    }

    private fun setSocket() {
        // The socket gets the token with a lowercase "bearer " prefix stripped. For example,
        // "bearer abc" becomes "abc", while "Bearer abc" is passed unchanged.
        val socket = UserChatSocket(
            activity,
            PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, "").removePrefix("bearer "),
            object : UserChatSocket.SocketChatCallback {
                override fun onMessageReceived(
                    senderId: String?,
                    receiverId: String?,
                    msg: String?,
                    msgSentAt: String?
                ) {
                    // Routes the message to the first row whose sender matches. For example, with
                    // rows [A, B], a message from B updates index 1. A sender with no row is
                    // ignored, and an empty list triggers a full reload instead.
                    if (chatList.size > 0) {
                        for (i in 0..(chatList.size - 1)) {
                            if (chatList[i].senderId?._id.equals(senderId)) {
                                adapter?.onNewMessage(i, msg, msgSentAt)
                                break
                            }
                        }
                    } else {
                        hitApi()
                    }
                }

                // Send confirmations, badge counts and presence updates have no effect on this
                // screen.
                override fun onMessageSentSuccessfully(timestamp: String) {
                }

                override fun onBadgeReceived(count: Int) {
                }

                override fun otherUserOnline(isOnline: Boolean, userId: String, lastSeen: String) {
                }

                // Typing is shown only when the event is addressed to the signed-in user and its
                // sender has a row. The first matching row wins.
                override fun isUserTyping(senderId: String, receiverId: String) {
                    for (i in 0..(chatList.size - 1)) {
                        if (chatList[i].senderId?._id!!.equals(senderId)
                            && userData?._id.equals(receiverId)
                        ) {
                            adapter?.isTyping(i)
                            break
                        }
                    }
                }

                // Uses the same test as isUserTyping: the sender must own a row, and receiverId
                // must equal the signed-in user's id.
                override fun stoppedTyping(senderId: String, receiverId: String) {
                    for (i in 0..(chatList.size - 1)) {
                        if (chatList[i].senderId?._id!!.equals(senderId)
                            && userData?._id!!.equals(receiverId)
                        ) {
                            adapter?.stoppedTyping(i)
                            break
                        }
                    }
                }

                // Marks the first row that passes the same sender and receiver test as seen.
                override fun allMessagesSeen(senderId: String, receiverId: String) {
                    for (i in 0..(chatList.size - 1)) {
                        if (chatList[i].senderId?._id!!.equals(senderId)
                            && userData?._id!!.equals(receiverId)
                        ) {
                            adapter?.allMessagesSeen(i)
                            break
                        }
                    }
                }

            })
        socket.socketOn()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        userData =
            PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        hitApi()
    }

    /**
     * Skips the request silently when no token is stored, the network is down or the fragment has
     * no view.
     */
    private fun hitApi() {
        if (PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, "").length > 0
        ) {
            if (view?.context?.isNetworkActive() == true) {
                presenter.apiChatList()
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    /**
     * Both error paths clear the swipe spinner, as apiSuccess does.
     */
    override fun apiFaliure() {
        view?.showSomeWWerror()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
    }

    private fun setConversationAdapter() {

        // This layout manager reports that it cannot scroll vertically, so the list does not
        // scroll by itself.
        requireView().findViewById<RecyclerView>(R.id.rvConnections).layoutManager =
            object : LinearLayoutManager(context) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        adapter = ConversationAdapter(context, chatList, userData?._id)
        requireView().findViewById<RecyclerView>(R.id.rvConnections).adapter = adapter
    }

    override fun apiSuccess(data: List<ChatDatum>?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        chatList.clear()
        chatList.addAll(data.orEmpty())
        // Notified on an empty result too, so rows from the previous load do not stay drawn.
        requireView().findViewById<RecyclerView>(R.id.rvConnections).adapter.notifyDataSetChanged()
        if (chatList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    private fun setNewConnectionsAdapter() {
        // Lays out the new-connections grid with six columns per row.
        requireView().findViewById<RecyclerView>(R.id.rvNew).layoutManager = GridLayoutManager(
            context, 6
        )
        requireView().findViewById<RecyclerView>(R.id.rvNew).adapter =
            NewConnectionsAdapter(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Responses arriving after the view is destroyed are dropped; the next view attaches again.
        presenter.detachView()
    }

    /**
     * Ignores the intent's contents; every delivery simply reruns hitApi.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hitApi()
        }
    }

    override fun onStart() {
        super.onStart()
        // Any "refreshNotification" broadcast (the push service sends it for every push) reloads
        // the list while the fragment is started.
        activity?.registerReceiver(broadcastReceiver, IntentFilter("refreshNotification"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the receiver that onStart registered.
        activity?.unregisterReceiver(broadcastReceiver)
    }
}
