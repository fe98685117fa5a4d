/*
 * Checks the notification tab of the home screen against the backend: paging and deletion, the
 * screen each kind of notification opens on tap, the payment-due flow through the card screen, and
 * the empty and refused cases. Notifications are produced by calling the backend's own endpoints
 * or by sending through a chat socket, then counted in the notifications table. row scrolls to one
 * position and idles the main looper so that its holder exists. messages lays the whole list out
 * at once, and open depends on it before tapping. closeSocket disconnects SocketManager after each
 * test.
 */
package com.norrilia

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.norrilia.base.BaseActivity
import com.norrilia.service.MyFirebaseMessagingService
import com.norrilia.socket.SocketManager
import com.norrilia.stub.billing
import com.norrilia.stub.str
import com.norrilia.ui.home.HomeActivity
import io.socket.client.IO
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTest() {
    private val backend = Stub.backend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test so a socket from one test cannot reach the next.
     */
    @After
    fun closeSocket() {
        SocketManager.disconnect()
    }

    /**
     * One image entry whose original and thumbnail both point at uploads/none.png.
     */
    private val pic get() = """[{"original":"${backend.url}uploads/none.png","thumbnail":"${backend.url}uploads/none.png"}]"""

    /** A published trip of the given creator with a picture, as the creation screens store it. */
    private fun trip(token: String, title: String, extra: String = ""): String = Stub.createTrip(token, """{"title":"$title",
        "destination":"Oslo","startDate":"${future(30)}","endDate":"${future(33)}","price":100,"isFree":false,
        "tripImages":$pic$extra}""").let { Stub.publish(token, it) }

    /**
     * 86400000 milliseconds make one day.
     */
    private fun future(days: Int) = backend.date(Date(System.currentTimeMillis() + days * 86400000L))

    /** A free booking of one place, through the backend's own endpoint; its id. */
    private fun book(token: String, tripId: String): String = Stub.call("PUT", "user/bookATrip", token, """{"tripId":"$tripId",
        "noOfPeople":1,"names":["Guest"],"paymentMode":"Full","amount":0,"totalAmount":0}""").getJSONObject("data").getString("_id")

    /**
     * Filters under the backend lock, so the list is taken while no request is writing the table.
     */
    private fun notifications(userId: String) = synchronized(backend) { backend.table("notifications").values.filter { it.str("userId") == userId } }

    /**
     * Builds a new home screen on each call and opens its notification tab.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { it.tvNotification.tap() }

    private val HomeActivity.list get() = findViewById<RecyclerView>(R.id.rvNotification)

    /** A row of the list as the screen shows it, scrolled to. */
    private fun HomeActivity.row(i: Int): View? {
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(i)?.itemView
    }

    private fun View.message() = findViewById<TextView>(R.id.tvMessage).text.toString()

    /** Every row's message, all rows laid out at once. */
    private fun HomeActivity.messages(): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.message() }
    }

    /** Taps the row and returns the screen that the tap starts, if any. */
    private fun HomeActivity.open(i: Int): Intent? {
        messages()
        list.findViewHolderForAdapterPosition(i)!!.itemView.tap()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun notificationsComeInPagesOfTwentyOneIsDeletedAndAPushReloadsTheList() {
        val ann = Stub.signedIn("page-ann@note.test", "Ann")
        // Signing in again with a deviceToken ties pushes for this user to that device.
        Stub.call("POST", "user/registerViaEmail", form = mapOf("email" to "page-ann@note.test", "password" to "secret1",
                "isLogin" to "true", "deviceToken" to "page-ann-phone"))
        val fans = (1..21).map { Stub.signUp("fan$it@note.test", name = "Fan $it").first }
        fans.forEach { Stub.call("PUT", "user/followUnfollowUsers", it, form = mapOf("userId" to ann.second, "isLike" to "true")) }
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get().also { it.tvNotification.tap() }
        // The newest comes first, so the last follower is at position 0 and the first follower at
        // position 20.
        waitUntil { home.list.adapter?.itemCount == 21 && home.row(0)?.message() == "Fan 21 started following you" }
        waitUntil { home.row(20)?.message() == "Fan 1 started following you" }
        assertEquals(21, home.list.adapter!!.itemCount)

        home.row(0)!!.findViewById<View>(R.id.ivRemove).tap()
        // The row's remove button deletes the notification on the backend, leaving 20.
        waitUntil { notifications(ann.second).size == 20 }
        assertFalse(notifications(ann.second).any { it.str("description") == "Fan 21 started following you" })
        assertEquals("Fan 20 started following you", home.row(0)!!.message())

        // Ann leaves the app and comes back before the push.
        controller.pause().stop().start().resume()
        // A rating creates one more notification and a push to the device.
        Stub.call("PUT", "user/rateUsers", fans[0], form = mapOf("userId" to ann.second, "rating" to "5", "review" to "Great host"))
        val push = synchronized(backend) { backend.table("pushes").values.last { it.str("deviceToken") == "page-ann-phone" } }
        // The push data carries flag "1".
        assertEquals("1", push.getAsJsonObject("data").str("flag"))
        // The push data is handed to the messaging service as a RemoteMessage, which makes the
        // open list reload.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage(push.getAsJsonObject("data").entrySet().associate { (k, v) -> k to v.asString }))
        waitUntil { home.row(0)?.message() == "Fan 1 reviewed you" && answered() }
        // The 20 remaining notifications plus the new review give 21 again.
        assertEquals(21, home.list.adapter!!.itemCount)
    }

    @Test
    fun aTapOpensTheScreenThatTheFlagNames() {
        val ann = Stub.signedIn("tap-ann@note.test", "Ann")
        val ben = Stub.signUp("tap-ben@note.test", name = "Ben")
        val cat = Stub.signUp("tap-cat@note.test", name = "Cat")
        val annTrip = trip(ann.first, "Ann's Lakes")
        val catTrip = trip(cat.first, "Cat's Coast")
        val catOther = trip(cat.first, "Cat's Hills")
        Stub.call("PUT", "user/rateUsers", ben.first, form = mapOf("userId" to ann.second, "rating" to "4"))
        Stub.call("PUT", "user/followUnfollowUsers", ben.first, form = mapOf("userId" to ann.second, "isLike" to "true"))
        Stub.call("PUT", "user/likeUnlikeTrips", ben.first, form = mapOf("tripId" to annTrip, "isLike" to "true"))
        Stub.call("PUT", "user/postComments", ben.first, form = mapOf("tripId" to annTrip, "comment" to "Looks great"))
        Stub.call("PUT", "user/inviteToTrip", cat.first, form = mapOf("tripId" to catTrip, "invitedMode" to "0", "userId" to ann.second))
        book(ben.first, annTrip)
        Stub.call("PUT", "user/cancelTrip", ben.first, form = mapOf("tripId" to annTrip))
        val annBooking = book(ann.first, catOther)
        Stub.call("PUT", "user/createrCancelJoinee", cat.first, form = mapOf("bookingId" to annBooking, "reason" to "Too few guests"))
        book(ann.first, catTrip)
        Stub.call("PUT", "user/createrCancelTrip", cat.first, form = mapOf("tripId" to catTrip))
        // forceNew gives this socket its own connection, and the access token without "bearer "
        // goes in the query.
        val socket = IO.socket(backend.chat.url, IO.Options().apply { query = "accessToken=" + ben.first.removePrefix("bearer "); forceNew = true })
        socket.connect()
        waitUntil { socket.connected() }
        socket.emit("sendMessage", JSONObject(mapOf("senderId" to ben.second, "receiverId" to ann.second, "message" to "See you there")))
        // Ten events, from a review to a chat message, must produce ten notifications for the
        // signed-in user.
        waitUntil { notifications(ann.second).size == 10 }
        socket.disconnect()
        // Disconnecting makes the backend record lastSeen for the sender, which the chat intent
        // later carries.
        waitUntil { synchronized(backend) { backend.users[ben.second]!!.has("lastSeen") } }

        val home = home()
        waitUntil { home.list.adapter?.itemCount == 10 }
        // The list runs newest first, the reverse of the order in which the events were sent.
        assertEquals(listOf("Ben: See you there", "Cat cancelled the trip Cat's Coast",
                "Cat cancelled your booking on Cat's Hills: Too few guests", "Ben cancelled their booking on Ann's Lakes",
                "Ben booked your trip Ann's Lakes", "Cat invited you to the trip Cat's Coast", "Ben commented on your trip Ann's Lakes: Looks great",
                "Ben liked your trip Ann's Lakes", "Ben started following you", "Ben reviewed you"), home.messages())
        val chat = home.open(0)!!
        assertEquals(listOf("chatScreen", ben.second, "Ben", synchronized(backend) { backend.users[ben.second]!!.str("lastSeen") }),
                listOf("check", "userId", "userName", "lastSeen").map { chat.getStringExtra(it) })
        // The sender is offline after disconnecting, so isOnline is false.
        assertEquals(false, chat.getSerializableExtra("isOnline"))
        // A trip cancelled by its creator opens nothing.
        assertNull(home.open(1))
        // The booking, cancellation, invite, comment and like rows each open the detail of their
        // trip.
        for ((i, trip) in listOf(2 to catOther, 3 to annTrip, 4 to annTrip, 5 to catTrip, 6 to annTrip, 7 to annTrip)) {
            val detail = home.open(i)!!
            assertEquals(listOf("tripDetail", trip), listOf(detail.getStringExtra("check"), detail.getStringExtra("id")))
        }
        val follower = home.open(8)!!
        assertEquals(listOf("otherProfileDetail", ben.second), listOf(follower.getStringExtra("check"), follower.getStringExtra("userId")))
        // A review opens the reviewed user's own profile.
        val own = home.open(9)!!
        assertEquals(listOf("otherProfileDetail", ann.second), listOf(own.getStringExtra("check"), own.getStringExtra("userId")))
    }

    @Test
    fun aPaymentDueOffersTheInstalmentOrTheWholeAmountAndPaysOnTheCardScreen() {
        val host = Stub.signUp("due-host@note.test", name = "Hal")
        // 30 percent is due at booking, so 30 is paid up front on a price of 100.
        val tripId = trip(host.first, "Fjord Week", ""","paymentMode":"Downpayment","downPaymentPercent":30""")
        val ann = Stub.signedIn("due-ann@note.test", "Ann")
        val cardId = Stub.call("PUT", "user/addCard", ann.first, form = mapOf("stripeToken" to "tok_visa", "defaultStatus" to "1"))
                .getJSONArray("data").getJSONObject(0).getString("_id")
        // The card is added to the billing object's paidCards before the booking charges it.
        backend.billing.paidCards += cardId
        val bookingId = Stub.call("PUT", "user/bookATrip", ann.first, """{"tripId":"$tripId","noOfPeople":1,"names":["Ann"],
            "paymentMode":"Downpayment","amount":30,"totalAmount":100,"downPayPerc":30,"installmentsNo":3,"cardId":"$cardId"}""")
                .getJSONObject("data").getString("_id")
        val home = home()
        waitUntil { home.list.adapter?.itemCount == 1 }
        // The first instalment due is 28.0.
        assertEquals(listOf("A payment of $28.0 is due for your trip Fjord Week"), home.messages())
        assertNull(home.open(0))
        val dialog = latestDialog()!!
        // The full amount offered is 70.0, which is 100 minus the 30 already paid.
        assertEquals(listOf("Current installment : $28.0", "Full amount : $70.0"), listOf(R.id.rbOne, R.id.rbTwo).map { dialog.findViewById<RadioButton>(it).text.toString() })
        dialog.findViewById<View>(R.id.tvSubmit).tap()
        val pay = shadowOf(home).nextStartedActivity
        assertEquals(listOf("cardListing", "28.0", bookingId, tripId, "BookTrip"),
                listOf("check", "pendingPayment", "bookingId", "tripId", "type").map { pay.getStringExtra(it) })
        val cards = Robolectric.buildActivity(BaseActivity::class.java, pay).setup().get()
        waitUntil { cards.findViewById<RecyclerView>(R.id.rvCardList).adapter?.itemCount == 1 }
        cards.findViewById<View>(R.id.tvPay).tap()
        waitUntil { cards.isFinishing }
        assertEquals("Paid", ShadowToast.getTextOfLatestToast())
        // 30 paid at booking plus the 28 instalment gives 58.
        assertEquals(58f, backend.table("bookings")[bookingId]!!.get("amountPaid").asFloat)

        home.tvNotification.tap()
        waitUntil { home.list.adapter?.itemCount == 2 }
        // The second notice asks for 42.0, which is 100 minus 58. It sits above the first, and
        // both stay in the list.
        assertEquals(listOf("A payment of $42.0 is due for your trip Fjord Week", "A payment of $28.0 is due for your trip Fjord Week"), home.messages())
        val last = home.open(0)!!
        assertEquals(listOf("cardListing", "42.0", bookingId), listOf("check", "pendingPayment", "bookingId").map { last.getStringExtra(it) })
    }

    @Test
    fun noNotificationsShowsNoDataAndTheBackendsRefusalsAreShown() {
        val ann = Stub.signedIn("none-ann@note.test", "Ann")
        val home = home()
        waitUntil { home.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }

        Stub.call("PUT", "user/followUnfollowUsers", Stub.signUp("none-ben@note.test", name = "Ben").first,
                form = mapOf("userId" to ann.second, "isLike" to "true"))
        home.tvNotification.tap()
        waitUntil { home.list.adapter?.itemCount == 1 && home.findViewById<View>(R.id.tvNoData).visibility == View.GONE }
        val id = notifications(ann.second).single().str("_id")!!
        // Clearing it through the backend first means the row's own remove request finds nothing
        // to delete.
        Stub.call("PUT", "user/clearNotification", ann.first, form = mapOf("notificationId" to id))
        home.row(0)!!.findViewById<View>(R.id.ivRemove).tap()
        waitUntil { "This notification does not exist" in home.texts() }
        assertEquals(0, home.list.adapter!!.itemCount)

        // Removing the token makes the backend treat the next request as coming from an expired
        // session.
        synchronized(backend) { backend.tokens.remove(ann.first.removePrefix("bearer ")) }
        home.tvNotification.tap()
        waitUntil { latestDialog()?.isShowing == true && "Your session has expired. Please log in again." in latestDialog()!!.window!!.decorView.texts() }
        assertTrue(notifications(ann.second).isEmpty())
    }
}
