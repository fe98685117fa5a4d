/*
 * Drives the app's chat against the in-process stub backend from both sides: the signed-in user
 * works the real screens, and every other user is a Phone, a raw socket.io client that records the
 * events the server pushes to it. Each test sets up messages or pushes, then polls with waitUntil
 * until the screen, the backend tables or a Phone's event log reach the expected state. Reads of
 * backend tables always happen inside synchronized(backend). Every Phone made through phone() and
 * the app's SocketManager are disconnected after each test, so connections and online state do not
 * carry into the next test.
 */
package com.norrilia

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.norrilia.base.BaseActivity
import com.norrilia.service.MyFirebaseInstanceIDService
import com.norrilia.service.MyFirebaseMessagingService
import com.norrilia.socket.SocketManager
import com.norrilia.stub.between
import com.norrilia.stub.str
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

/** Another user's phone: a second socket client on the chat server, keeping every event it is sent. */
private class Phone(session: Pair<String, String>) {
    /**
     * The session pair is (token, user id); the token keeps its "bearer " prefix here, and the
     * socket query below strips it.
     */
    val token = session.first
    val id = session.second
    /**
     * Socket callbacks append to this list on the client's own threads while the test thread reads
     * it, so it is a synchronized list, and count also locks it while iterating.
     */
    val events: MutableList<Pair<String, JSONObject?>> = Collections.synchronizedList(ArrayList())
    /**
     * With forceNew, each Phone opens its own connection instead of sharing a manager with other
     * sockets to the same URL, so two users never share one connection.
     */
    private val socket: Socket = IO.socket(Stub.backend.chat.url,
            IO.Options().apply { query = "accessToken=" + session.first.removePrefix("bearer "); forceNew = true })

    init {
        // Only these five events are recorded, each paired with its first argument cast to
        // JSONObject; anything else the server emits is ignored.
        for (event in listOf("sendMessage", "isTyping", "isTypingStop", "isOnline", "isSeen")) socket.on(event) { events += event to it[0] as JSONObject }
        socket.connect()
        // Blocks until the handshake completes, so when the constructor returns the server already
        // counts this user as connected.
        waitUntil { socket.connected() }
    }

    /**
     * Every field becomes a string entry of one JSON object; for example emit("isTyping",
     * "senderId" to "b", "receiverId" to "a") sends {"senderId":"b","receiverId":"a"}.
     */
    fun emit(event: String, vararg fields: Pair<String, String>) {
        socket.emit(event, JSONObject(mapOf(*fields)))
    }

    /**
     * A chat message from this phone's own user id to the given receiver, on the same event the
     * server relays.
     */
    fun send(to: String, text: String) = emit("sendMessage", "senderId" to id, "receiverId" to to, "message" to text)

    /**
     * An event matches when its name is equal and every given key's value equals the given value;
     * opt returns the raw JSON value, so booleans must be passed as true or false, not "true".
     * With no fields, every event of that name counts, even one whose data is null.
     */
    fun count(event: String, vararg fields: Pair<String, Any>) =
            synchronized(events) { events.count { (e, data) -> e == event && fields.all { (k, v) -> data?.opt(k) == v } } }

    /**
     * True as soon as at least one recorded event matches.
     */
    fun got(event: String, vararg fields: Pair<String, Any>) = count(event, *fields) > 0

    fun close() {
        socket.disconnect()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    /**
     * The stub backend is shared with its server threads, so this class reads its tables and users
     * only while holding its lock.
     */
    private val backend = Stub.backend
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds every Phone made through phone() so closeSockets can disconnect them; a Phone built
     * directly must be closed by its caller.
     */
    private val phones = ArrayList<Phone>()

    private fun phone(session: Pair<String, String>) = Phone(session).also { phones += it }

    @After
    fun closeSockets() {
        // Disconnecting both the phones and the app's socket leaves no user online for the next
        // test.
        phones.forEach { it.close() }
        SocketManager.disconnect()
    }

    /**
     * Messages either way between the two ids, in the table's order; the lock keeps the backend
     * from changing the table mid-read.
     */
    private fun conversation(a: String, b: String) = synchronized(backend) { backend.table("messages").values.filter { it.between(a, b) } }

    /**
     * Runs HomeActivity through its full lifecycle, then taps the chat tab so the chat list loads.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { it.tvChat.tap() }

    /** The chat list's rows as they show: name, last message, unread badge (blank when hidden). */
    private fun HomeActivity.rows(): List<Triple<String, String, String>> {
        // Null before the chat list is inflated, in which case there are no rows yet.
        val list = findViewById<RecyclerView>(R.id.rvConnections) ?: return emptyList()
        // Only children the RecyclerView has laid out are read, so this reflects what is on
        // screen, not the whole adapter.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            val count = it.findViewById<TextView>(R.id.tvCount)
            Triple(it.findViewById<TextView>(R.id.tvName).text.toString(), it.findViewById<TextView>(R.id.tvMsg).text.toString(),
                    if (count.visibility == View.VISIBLE) count.text.toString() else "")
        }
    }

    private fun Activity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    private fun Activity.pullToRefresh() {
        // No swipe gesture is simulated: the private mListener is read by reflection and its
        // onRefresh is called directly, which is what a completed pull does.
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The chat screen is a BaseActivity chosen by its intent's extras, built through its full
     * lifecycle.
     */
    private fun chatScreen(intent: Intent): BaseActivity = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()

    /** The pushes that the backend handed to Firebase for a device, as the app's service gets them. */
    private fun pushes(device: String) = synchronized(backend) {
        // Each stored push's data object is flattened into a string map; asString throws if a
        // value is an object or array rather than a primitive.
        backend.table("pushes").values.filter { it.str("deviceToken") == device }
                .map { RemoteMessage(it.getAsJsonObject("data").entrySet().associate { (k, v) -> k to v.asString }) }
    }

    private fun notifications(): List<Notification> =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** The signed-in user's phone signs in again with its push token, as the login screen sends it. */
    private fun onDevice(email: String, device: String) {
        // Signing in again with isLogin "true" and a deviceToken makes the backend store that
        // token, so later chat pushes for this user are filed under it.
        Stub.call("POST", "user/registerViaEmail", form = mapOf("email" to email, "password" to "secret1", "isLogin" to "true", "deviceToken" to device))
    }

    @Test
    fun chatListFollowsTheSocketAndATapOpensTheChat() {
        // Ann is the app's signed-in user; Ben and Cat exist only as sockets.
        val ann = Stub.signedIn("list-ann@chat.test", "Ann")
        val ben = phone(Stub.signUp("list-ben@chat.test", name = "Ben"))
        val cat = phone(Stub.signUp("list-cat@chat.test", name = "Cat"))
        // Ann's first message goes from a socket that is closed right away, so the app itself is
        // not yet online.
        Phone(ann).apply { send(ben.id, "Hi Ben") }.close()
        // Ben seeing Ann go offline proves that the short-lived socket's disconnect was handled
        // before the app connects.
        waitUntil { conversation(ann.second, ben.id).size == 1 && ben.got("isOnline", "userId" to ann.second, "isOnline" to false) }
        cat.send(ann.second, "Hi Ann")
        waitUntil { conversation(ann.second, cat.id).size == 1 }

        val home = home()
        // The most recent conversation comes first: Cat's message to Ann is unread, so its badge
        // is 1, while Ben's row shows Ann's own message and no badge.
        waitUntil { home.rows() == listOf(Triple("Cat", "Hi Ann", "1"), Triple("Ben", "Hi Ben", "")) }
        // Ann has come online twice by now, once with the short-lived socket and once with the
        // app's socket, so a count of 2 means the app is connected.
        waitUntil { ben.count("isOnline", "userId" to ann.second, "isOnline" to true) == 2 }
        ben.emit("isTyping", "senderId" to ben.id, "receiverId" to ann.second)
        // While Ben types, his row's last-message text is replaced by the typing string; stopping
        // restores the message below.
        waitUntil { Triple("Ben", app.getString(R.string.str_typing), "") in home.rows() }
        ben.emit("isTypingStop", "senderId" to ben.id, "receiverId" to ann.second)
        waitUntil { Triple("Ben", "Hi Ben", "") in home.rows() }

        // Ben opens the conversation: Ann's message is read, and her row for him shows it seen.
        val benRow = { home.findViewById<RecyclerView>(R.id.rvConnections).getChildAt(1).findViewById<TextView>(R.id.tvMsg) }
        assertEquals(ContextCompat.getColor(home, R.color.appColor), benRow().currentTextColor)
        // Ben loading the conversation over REST is what marks Ann's message read on the backend.
        Stub.call("GET", "user/getIndividualChat?userId=${ann.second}&limit=30", ben.token)
        waitUntil { benRow().currentTextColor == ContextCompat.getColor(home, R.color.black_55) }
        assertTrue(conversation(ann.second, ben.id).single().get("isRead").asBoolean)

        ben.send(ann.second, "Hello Ann")
        // Ben's reply moves his row to the top with a badge of 1.
        waitUntil { home.rows() == listOf(Triple("Ben", "Hello Ann", "1"), Triple("Cat", "Hi Ann", "1")) }
        // Tapping the top row starts the chat screen for Ben; it is read back from the shadow
        // rather than launched.
        home.findViewById<RecyclerView>(R.id.rvConnections).getChildAt(0).tap()
        val open = shadowOf(home).nextStartedActivity
        assertEquals("chatScreen", open.getStringExtra("check"))
        assertEquals(ben.id, open.getStringExtra("userId"))
        val chat = chatScreen(open)
        assertEquals("Ben", chat.findViewById<TextView>(R.id.tvUserName).text.toString())
        // Ben's phone socket is still connected, so the header shows him online.
        assertEquals(app.getString(R.string.is_online), chat.status())
    }

    @Test
    fun oneToOneChatPagesTheHistorySendsTypesAndFollowsTheOtherSide() {
        val ann = Stub.signedIn("one-ann@chat.test", "Ann")
        val ben = phone(Stub.signUp("one-ben@chat.test", name = "Ben"))
        // 35 messages are more than the first page of 30, so paging has something left to load.
        for (i in 1..35) ben.send(ann.second, "m$i")
        waitUntil { conversation(ann.second, ben.id).size == 35 }
        val chat = chatScreen(Intent(app, BaseActivity::class.java).putExtra("check", "chatScreen").putExtra("userId", ben.id)
                .putExtra("userName", "Ben").putExtra("isOnline", true))
        val list = chat.findViewById<RecyclerView>(R.id.rvChat)
        val shown = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvMessage).text.toString() } }
        // The first page holds the newest 30, ending with m35.
        waitUntil { list.adapter!!.itemCount == 30 && shown().lastOrNull() == "m35" }
        assertTrue(conversation(ann.second, ben.id).all { it.get("isRead").asBoolean })
        // Opening the chat both marks every message read and notifies Ben with isSeen.
        waitUntil { ben.got("isSeen", "senderId" to ann.second, "receiverId" to ben.id) }
        chat.pullToRefresh()
        // Pull to refresh loads the remaining 5: 30 + 5 = 35.
        waitUntil { list.adapter!!.itemCount == 35 }
        // Scrolling to the top lays out the oldest row so m1 can be read.
        list.scrollToPosition(0)
        waitUntil { shown().firstOrNull() == "m1" }

        val box = chat.findViewById<EditText>(R.id.etMsg)
        box.setText("Hello Ben")
        waitUntil { ben.got("isTyping", "senderId" to ann.second, "receiverId" to ben.id) }
        // Each poll advances the main looper by 10 ms, so the app's delay after the last keystroke
        // can run out and isTypingStop can be emitted.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); ben.got("isTypingStop", "senderId" to ann.second, "receiverId" to ben.id) }
        chat.findViewById<View>(R.id.ivSend).tap()
        waitUntil { ben.got("sendMessage", "senderId" to ann.second, "receiverId" to ben.id, "message" to "Hello Ben") }
        // The sent message reaches the backend, the input is cleared, and the message shows as the
        // newest row.
        assertEquals("Hello Ben", conversation(ann.second, ben.id).last().str("message"))
        assertEquals("", box.text.toString())
        assertEquals("Hello Ben", shown().last())

        ben.emit("isTyping", "senderId" to ben.id, "receiverId" to ann.second)
        waitUntil { chat.status() == app.getString(R.string.str_typing) }
        ben.emit("isTypingStop", "senderId" to ben.id, "receiverId" to ann.second)
        waitUntil { chat.status() == app.getString(R.string.is_online) }
        ben.send(ann.second, "Hi Ann")
        // 37 = the 35 seeded messages + "Hello Ben" + "Hi Ann".
        waitUntil { list.adapter!!.itemCount == 37 && shown().last() == "Hi Ann" }
        ben.close()
        // When Ben's socket closes, the status switches to the last-seen text, and the backend
        // stores his lastSeen.
        waitUntil { chat.status().startsWith(app.getString(R.string.last_seen) + " ") }
        assertTrue(synchronized(backend) { backend.users[ben.id]!!.has("lastSeen") })
    }

    @Test
    fun chatPushNotifiesReloadsTheListOpensTheChatAndIsSkippedWhileThatChatIsOpen() {
        val ann = Stub.signedIn("push-ann@chat.test", "Ann")
        // Registers the token "ann-phone" so the backend files Ann's chat pushes under it.
        onDevice("push-ann@chat.test", "ann-phone")
        val ben = phone(Stub.signUp("push-ben@chat.test", name = "Ben"))
        val cat = phone(Stub.signUp("push-cat@chat.test", name = "Cat"))
        ben.send(ann.second, "Hi Ann")
        // Ben's push exists on the backend but is never handed to the app's service, so it raises
        // no notification.
        waitUntil { pushes("ann-phone").size == 1 }
        val home = home()
        waitUntil { home.rows() == listOf(Triple("Ben", "Hi Ann", "1")) }

        cat.send(ann.second, "Dinner at 8?")
        waitUntil { pushes("ann-phone").size == 2 }
        // No Firebase runs in the test; pushes reach the service by calling onMessageReceived
        // directly with the stored data.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Index 1 is the push for Cat's message.
        service.onMessageReceived(pushes("ann-phone")[1])
        waitUntil { home.rows().firstOrNull() == Triple("Cat", "Dinner at 8?", "1") }
        // Exactly one notification exists, because only Cat's push has been delivered so far.
        val note = notifications().single()
        assertEquals("Cat: Dinner at 8?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Starting HomeActivity with the notification's saved intent does what a tap does;
        // HomeActivity then starts the chat screen.
        val tapped = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(note.contentIntent).savedIntent).setup().get()
        val open = shadowOf(tapped).nextStartedActivity
        assertEquals("chatScreen", open.getStringExtra("check"))
        assertEquals(cat.id, open.getStringExtra("userId"))
        assertTrue(open.getBooleanExtra("isOnline", false))
        val chat = chatScreen(open)
        assertEquals("Cat", chat.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(app.getString(R.string.is_online), chat.status())

        cat.send(ann.second, "Or 9?")
        ben.send(ann.second, "Still there?")
        waitUntil { pushes("ann-phone").size == 4 }
        // Pushes 3 and 4 are delivered with Cat's chat open; the set below shows that Cat's "Or
        // 9?" added no notification while Ben's did.
        pushes("ann-phone").drop(2).forEach { service.onMessageReceived(it) }
        assertEquals(setOf("Cat: Dinner at 8?", "Ben: Still there?"),
                notifications().map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
    }

    @Test
    fun pushesOfTheOtherFlagsOpenTheirScreensWithTheExtrasTheyRead() {
        val fay = Stub.signedIn("flags@chat.test", "Fay")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Each call clears all notifications first so single() sees only this push's, then returns
        // whatever activity HomeActivity started, or null if it started none.
        val opened = { data: Map<String, String> ->
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            service.onMessageReceived(RemoteMessage(data))
            shadowOf(Robolectric.buildActivity(HomeActivity::class.java, shadowOf(notifications().single().contentIntent).savedIntent)
                    .setup().get()).nextStartedActivity
        }
        // Flag 4 opens the trip detail with the tripId as "id".
        val trip = opened(mapOf("flag" to "4", "message" to "Ben liked your trip", "tripId" to "trip-1"))
        assertEquals("tripDetail", trip.getStringExtra("check"))
        assertEquals("trip-1", trip.getStringExtra("id"))
        val follower = opened(mapOf("flag" to "2", "message" to "Ben follows you", "senderId" to "user-1", "image" to "http://img/ben.png"))
        assertEquals("otherProfileDetail", follower.getStringExtra("check"))
        assertEquals("user-1", follower.getStringExtra("userId"))
        assertEquals("http://img/ben.png", follower.getStringExtra("userImage"))
        // Flag 11 opens card listing; leftAmount arrives as the "pendingPayment" extra.
        val due = opened(mapOf("flag" to "11", "message" to "A payment is due", "tripId" to "trip-1", "bookingId" to "booking-1",
                "leftAmount" to "120", "type" to "BookTrip"))
        assertEquals("cardListing", due.getStringExtra("check"))
        assertEquals(listOf("120", "booking-1", "trip-1", "BookTrip"), listOf("pendingPayment", "bookingId", "tripId", "type").map { due.getStringExtra(it) })
        // Flag 1 carries no senderId and opens the signed-in user's own profile, Fay's id.
        val review = opened(mapOf("flag" to "1", "message" to "Ben reviewed you"))
        assertEquals(listOf("otherProfileDetail", fay.second), listOf(review.getStringExtra("check"), review.getStringExtra("userId")))
        // Flag 13 raises a notification, but tapping it starts no screen.
        assertEquals(null, opened(mapOf("flag" to "13", "message" to "A trip was cancelled")))
    }

    @Test
    fun aNewDeviceTokenIsStoredAndSentAtSignIn() {
        // A token refresh saves the current Firebase token under "deviceToken" in preferences.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onTokenRefresh()
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, PrefsManager.get().getString("deviceToken", ""))
        Stub.signUp("token@chat.test")
        val login = Robolectric.buildActivity(LoginSignUpActivity::class.java).setup().get()
        // tvLogin is tapped twice, once before the fields are filled and once after.
        login.findViewById<View>(R.id.tvLogin).tap()
        login.findViewById<EditText>(R.id.etEmail).setText("token@chat.test")
        login.findViewById<EditText>(R.id.etPassword).setText("secret1")
        login.findViewById<View>(R.id.tvLogin).tap()
        waitUntil { PrefsManager.get().getInt(AppConstants.LOGIN_STATUS, 0) == 1 }
        // The token saved in preferences is the one sent with the login and stored on the backend
        // user.
        assertEquals(token, synchronized(backend) { backend.users.values.first { it.str("email") == "token@chat.test" }.str("deviceToken") })
    }

    @Test
    fun afterAnExpiredSessionTheNextUsersSocketCarriesItsOwnToken() {
        val ann = Stub.signedIn("gone-ann@chat.test", "Ann")
        val wes = phone(Stub.signUp("gone-wes@chat.test", name = "Wes"))
        val home = home()
        waitUntil { wes.got("isOnline", "userId" to ann.second, "isOnline" to true) }
        // Deleting Ann's token on the backend makes her next call fail as an expired session.
        synchronized(backend) { backend.tokens.remove(ann.first.removePrefix("bearer ")) }
        home.tvChat.tap()
        waitUntil { latestDialog()?.isShowing == true && "Your session has expired. Please log in again." in latestDialog()!!.window!!.decorView.texts() }
        tapDialogButton()
        assertEquals(LoginSignUpActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Confirming the dialog leads to login and drops the app's socket, so Wes sees Ann go
        // offline.
        waitUntil { wes.got("isOnline", "userId" to ann.second, "isOnline" to false) }
        val dan = Stub.signedIn("gone-dan@chat.test", "Dan")
        home()
        // Wes seeing Dan come online shows that the reconnected socket carries Dan's token, not
        // Ann's.
        waitUntil { wes.got("isOnline", "userId" to dan.second, "isOnline" to true) }
    }
}
