/*
 * Robolectric tests for the profile tab of HomeActivity, run against the in-process backend object
 * from Stub. Each test first seeds data through Stub calls: sign-ups, published trips, bookings,
 * invites and saved cards. It then opens the profile tab and taps an entry, which starts a
 * BaseActivity screen. Next it waits for the lists that the backend's answers fill, and finally
 * checks both the rows and the records the backend stored. signIn must run before openProfileTab,
 * before book's default token and before invite, because token and me stay unset until then.
 */
package com.norrilia

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.norrilia.base.BaseActivity
import com.norrilia.stub.billing
import com.norrilia.stub.parseDate
import com.norrilia.stub.str
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.ui.home.myprofile.payments.PaidFragment
import com.norrilia.ui.home.myprofile.payments.PendingFragment
import com.norrilia.ui.home.myprofile.receipt.DueFragment
import com.norrilia.ui.home.myprofile.receipt.ReceivedFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** My profile's bookings: participating, trip invites, payments and receipts. */
@RunWith(RobolectricTestRunner::class)
class MyProfileBookingsTest : AppTest() {
    /**
     * Reads of its tables lock on this object. Holding that lock also holds back the backend's
     * answers, which tripInvitesTurnedWhileTheyLoad relies on.
     */
    private val backend = Stub.backend
    /**
     * Set only by signIn; book's default token and invite's userId read these, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String
    private lateinit var me: String

    /**
     * Stub.signedIn yields a pair: the first part is kept as the session token, and the second as
     * the user id that invite names.
     */
    private fun signIn(email: String, name: String = "Test User") = Stub.signedIn(email, name).let { token = it.first; me = it.second }

    /** The profile tab, once its profile answer has arrived. */
    private fun openProfileTab(): HomeActivity {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the tap.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tvProfile.tap()
        // STRIPE_STATUS is read with a default of true, so the wait also keeps going while the key
        // is absent, not only while it is true.
        waitUntil { answered() && !PrefsManager.get().getBoolean(AppConstants.STRIPE_STATUS, true) }
        return home
    }

    /** The BaseActivity screen that a tap on the profile tab started, set up as the system would. */
    private fun open(home: HomeActivity, id: Int): AppCompatActivity {
        // The tap only fires an intent. Feeding that same intent to buildActivity lets the new
        // screen see its extras, and the assertion fails if any other activity was started.
        home.findViewById<View>(id).tap()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(BaseActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()
    }

    /**
     * Throws if the id is missing from the layout or is not a TextView.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A row of a list, laid out as a tall screen shows them all. */
    private fun RecyclerView.row(i: Int): View {
        // Gives an exact width of 1080 and an unspecified height, so the RecyclerView grows to
        // hold every row. Without this, off-screen positions would have no view holder and the !!
        // below would throw.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Counts adapter items, which can include a trailing loading row (see the invites test), not
     * only data rows.
     */
    private val RecyclerView.count get() = adapter!!.itemCount

    /** The list of a tab of the payments or receipts screen. */
    private fun AppCompatActivity.tab(type: Class<out Fragment>): RecyclerView = supportFragmentManager.findFragmentById(R.id.frameLayout)!!
            .childFragmentManager.fragments.first { type.isInstance(it) }.view!!.findViewById(R.id.rvData)

    /**
     * 86_400_000L is milliseconds per day, and the Long keeps the product from overflowing an Int:
     * date(90) adds 7,776,000,000 ms, which is past Int's range of about 24.8 days.
     */
    private fun date(days: Int) = backend.date(Date(System.currentTimeMillis() + days * 86_400_000L))

    /**
     * Every trip is free and starts and ends the given number of days from now, so a negative from
     * gives a trip that has already started. The value Stub.publish returns is used as the trip
     * id.
     */
    private fun trip(tokenOf: String, title: String, from: Int, to: Int) = Stub.createTrip(tokenOf,
            """{"title":"$title","startDate":"${date(from)}","endDate":"${date(to)}","price":0,"isFree":true,"tripImages":[{"original":"${backend.url}uploads/x.png","thumbnail":"${backend.url}uploads/x.png"}]}""")
            .let { Stub.publish(tokenOf, it) }

    /** Books the trip as the checkout does; a free booking unless the payment's fields are given. */
    private fun book(tripId: String, payment: String = """"paymentMode":"Full","amount":0,"totalAmount":0""", tokenOf: String = token): String =
            Stub.call("PUT", "user/bookATrip", tokenOf, """{"tripId":"$tripId","noOfPeople":1,"names":["Guest"],$payment}""").getJSONObject("data").getString("_id")

    /**
     * The deposit is rounded up to a Double, so deposit(300, 10, 3, card) sends amount 30.0 and
     * leaves 270 due.
     */
    private fun deposit(total: Int, percent: Int, instalments: Int, cardId: String) =
            """"paymentMode":"Downpayment","amount":${Math.ceil(total * percent / 100.0)},"totalAmount":$total,"downPayPerc":$percent,"installmentsNo":$instalments,"cardId":"$cardId""""

    /** A saved card that the billing stand-in lets pay. */
    private fun paidCard(tokenOf: String): String = Stub.call("PUT", "user/addCard", tokenOf, form = mapOf("stripeToken" to "tok_visa"))
            .getJSONArray("data").getJSONObject(0).getString("_id").also { backend.billing.paidCards += it }

    /**
     * Invites the signed-in user (me) with invitedMode "0"; me must already be set.
     */
    private fun invite(hostToken: String, tripId: String) =
            Stub.call("PUT", "user/inviteToTrip", hostToken, form = mapOf("tripId" to tripId, "invitedMode" to "0", "userId" to me))

    /**
     * Copies the record under the backend's lock, so assertions read a snapshot the app's later
     * requests cannot change; !! throws if the id is not stored.
     */
    private fun record(table: String, id: String): JsonObject = synchronized(backend) { backend.table(table)[id]!!.deepCopy() }

    /** The day as the lists show a due date. */
    private fun day(time: Long) = SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(Date(time))

    /**
     * Due dates in the tests below are built from this start: start minus 60 days is the first due
     * date shown.
     */
    private fun startOf(tripId: String) = parseDate(record("trips", tripId).str("startDate"))!!

    @Test
    fun participatingInPagesOfTwentyAndCancelBeforeTheStart() {
        val (host, _) = Stub.signUp("part-host@myprofile.test")
        signIn("part@myprofile.test")
        // Started one day ago, so this booking sorts first and cannot be cancelled.
        book(trip(host, "Started", -1, 4))
        // Twenty more bookings push the list past one page of twenty; "Booked %02d" keeps the
        // titles in the order created.
        val bookings = (1..20).map { book(trip(host, "Booked %02d".format(it), 10 + it, 12 + it)) }
        val home = openProfileTab()
        assertEquals("21", home.text(R.id.tvTripPar))
        val page = open(home, R.id.llPart)
        assertEquals(page.getString(R.string.participating), page.text(R.id.tvTitle))
        val list = page.findViewById<RecyclerView>(R.id.rvTrips)
        waitUntil { list.count == 21 }
        // A count of 21 can already be twenty rows plus the loading row, so this second wait is
        // what proves the next page arrived.
        waitUntil { list.row(20).text(R.id.tvHotelName) == "Booked 20" }
        assertEquals(21, list.count)
        assertEquals("Started", list.row(0).text(R.id.tvHotelName))
        assertEquals(View.INVISIBLE, list.row(0).findViewById<View>(R.id.tvCancel).visibility)
        // Row 1 is "Booked 01", so bookings[0] is the one the backend should mark cancelled.
        list.row(1).findViewById<View>(R.id.tvCancel).tap()
        waitUntil { list.count == 20 }
        assertEquals("cancelled", record("bookings", bookings[0]).str("status"))
        assertEquals("Booked 02", list.row(1).text(R.id.tvHotelName))
    }

    @Test
    fun tripInvitesInPagesOfTwentyOpenAndRemoveOne() {
        val (host, _) = Stub.signUp("invite-host@myprofile.test", name = "Inviting Host")
        signIn("invited@myprofile.test")
        // Twenty-one trips with an invite each, one more than a page.
        val trips = (1..21).map { trip(host, "Invite %02d".format(it), 10 + it, 12 + it).also { id -> invite(host, id) } }
        val home = openProfileTab()
        assertEquals("21", home.text(R.id.tvTripInvites))
        val page = open(home, R.id.llInvites)
        val list = page.findViewById<RecyclerView>(R.id.rvTrips)
        waitUntil { list.count == 21 }
        // The row after a full page is the loader: only the paging indicator shows.
        val loader = list.row(20)
        // Compares both visibilities at once as a pair: paging shown and content gone.
        assertEquals(View.VISIBLE to View.GONE, loader.findViewById<View>(R.id.paging).visibility to loader.findViewById<View>(R.id.llContent).visibility)
        waitUntil { list.row(20).text(R.id.tvName) == "Invite 21" }
        assertEquals(listOf("Invite 01", "Inviting Host"), list.row(0).let { listOf(it.text(R.id.tvName), it.text(R.id.tvUserName)) })
        list.row(0).findViewById<View>(R.id.tvView).tap()
        // The View button opens trip details with the check extra "tripDetail" and the trip id.
        shadowOf(page).nextStartedActivity.let { assertEquals("tripDetail" to trips[0], it.getStringExtra("check") to it.getStringExtra("id")) }
        list.row(0).findViewById<View>(R.id.tvRemove).tap()
        waitUntil { list.count == 20 }
        assertEquals(page.getString(R.string.msg_removed), ShadowToast.getTextOfLatestToast())
        assertEquals("Invite 02", list.row(0).text(R.id.tvName))
        // single also fails if the invite for this user and trip is stored twice.
        val answered = synchronized(backend) { backend.table("invites").values.single { it.str("userId") == me && it.str("tripId") == trips[0] }.str("status") }
        assertEquals("rejected", answered)
    }

    @Test
    fun tripInvitesTurnedWhileTheyLoad() {
        val (host, _) = Stub.signUp("turn-host@myprofile.test")
        signIn("turned@myprofile.test")
        invite(host, trip(host, "Turned invite", 10, 12))
        val home = openProfileTab()
        home.findViewById<View>(R.id.llInvites).tap()
        // The backend answers only once the turned screen has replaced the first one.
        val page = synchronized(backend) { Robolectric.buildActivity(BaseActivity::class.java, shadowOf(home).nextStartedActivity).setup().recreate().get() }
        waitUntil { answered() && page.findViewById<RecyclerView>(R.id.rvTrips).count == 1 }
    }

    @Test
    fun paymentsPendingAndPaidAndPayingAnInstalment() {
        val (host, _) = Stub.signUp("pay-host@myprofile.test")
        signIn("payer@myprofile.test")
        val card = paidCard(token)
        val threeParts = trip(host, "Three parts", 90, 95)
        // 10% of 300 is paid now: 30 shows as paid and 270 as due.
        val booking = book(threeParts, deposit(300, 10, 3, card))
        // 20% of 200: 40 paid and 160 due, with only one instalment left.
        val twoParts = book(trip(host, "Two parts", 45, 50), deposit(200, 20, 2, card))
        book(trip(host, "Paid in full", 20, 22), """"paymentMode":"Full","amount":100,"totalAmount":100,"cardId":"$card"""")
        val home = openProfileTab()
        var page = open(home, R.id.tvPayments)
        val pending = page.tab(PendingFragment::class.java)
        val paid = page.tab(PaidFragment::class.java)
        waitUntil { pending.count == 2 && paid.count == 3 }
        assertEquals(listOf("Three parts", "Two parts"), (0..1).map { pending.row(it).text(R.id.tvHotelName) })
        assertEquals(listOf("Due Amount : $270.0", "Due Amount : $160.0"), (0..1).map { pending.row(it).text(R.id.tvAmount) })
        assertEquals("Installments : 2", pending.row(0).text(R.id.tvInstallments))
        // The first due date shown is sixty days before the trip's start.
        assertEquals("Due Date : " + day(startOf(threeParts) - 60 * 86_400_000L), pending.row(0).text(R.id.tvlocation))
        assertEquals(listOf("$30.0", "$40.0", "$100.0"), (0..2).map { paid.row(it).text(R.id.tvPrice) })
        assertEquals(listOf("Three parts", "Two parts", "Paid in full"), (0..2).map { paid.row(it).text(R.id.tvName) })

        // One instalment left: straight to the cards, for all that is due.
        pending.row(1).tap()
        // With one instalment left there is no choice dialog; the card list opens for the whole
        // 160.0 due.
        var cards = page.supportFragmentManager.findFragmentById(R.id.frameLayout) as CardListingFragment
        assertEquals(listOf("160.0", twoParts, "BookTrip"), listOf("pendingPayment", "bookingId", "type").map { cards.arguments!!.getString(it) })

        // Two left: the next instalment or all of it.
        page = open(home, R.id.tvPayments)
        // A fresh screen is opened because the previous one now shows the card list.
        waitUntil { page.tab(PendingFragment::class.java).count == 2 }
        page.tab(PendingFragment::class.java).row(0).tap()
        val choice = latestDialog()!!
        // Of the 270 due, the next instalment is offered as 108 and the full amount as 270.
        assertEquals(listOf("Current installment : $108.0", "Full amount : $270.0"), listOf(R.id.rbOne, R.id.rbTwo).map { choice.findViewById<TextView>(it).text.toString() })
        choice.findViewById<View>(R.id.tvSubmit).tap()
        cards = page.supportFragmentManager.findFragmentById(R.id.frameLayout) as CardListingFragment
        // Submitting without changing the choice keeps the first option, the current instalment.
        assertEquals("108.0", cards.arguments!!.getString("pendingPayment"))
        waitUntil { cards.view!!.findViewById<RecyclerView>(R.id.rvCardList).count == 1 }
        cards.view!!.findViewById<View>(R.id.tvPay).tap()
        waitUntil { page.isFinishing }
        // 30 deposit plus the 108 instalment gives 138 paid.
        assertEquals(138f, record("bookings", booking).get("amountPaid").asFloat)
    }

    @Test
    fun receiptsDueAndReceivedAndExtendADueDate() {
        // Here the signed-in user hosts the trip, and the traveller books it, so the receipt lists
        // show the host's side.
        signIn("receiver@myprofile.test")
        val (traveller, _) = Stub.signUp("traveller@myprofile.test", name = "Tia Traveller")
        val tripId = trip(token, "Receipt trip", 90, 95)
        val booking = book(tripId, deposit(300, 10, 3, paidCard(traveller)), traveller)
        val home = openProfileTab()
        val page = open(home, R.id.tvReceipt)
        assertEquals(page.getString(R.string.text_receipts), page.text(R.id.tvTitle))
        val due = page.tab(DueFragment::class.java)
        val received = page.tab(ReceivedFragment::class.java)
        waitUntil { due.count == 1 && received.count == 1 }
        // Same numbers as the payments test: 270 due, first due date sixty days before the start.
        assertEquals(listOf("Receipt trip", "Tia Traveller", "Due Amount : $270.0", "Due Date : " + day(startOf(tripId) - 60 * 86_400_000L)),
                listOf(R.id.tvHotelName, R.id.tvUserName, R.id.tvPrice, R.id.tvDueDate).map { due.row(0).text(it) })
        assertEquals(listOf("Tia Traveller", "$30.0"), listOf(R.id.tvUserName, R.id.tvPrice).map { received.row(0).text(it) })

        due.row(0).findViewById<View>(R.id.tvDatePicker).tap()
        // Ten days later than the due date currently shown.
        val later = Calendar.getInstance().apply { timeInMillis = startOf(tripId) - 50 * 86_400_000L }
        (latestDialog() as DatePickerDialog).apply {
            updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        waitUntil { due.row(0).text(R.id.tvDueDate) == "Due Date : " + day(later.timeInMillis) }
        // Compared as formatted days, so the time of day stored with dueDate does not matter.
        assertEquals(day(later.timeInMillis), day(parseDate(record("bookings", booking).str("dueDate"))!!))
    }

    @Test
    fun emptyListsForANewUser() {
        signIn("empty@myprofile.test")
        val home = openProfileTab()
        for (id in listOf(R.id.llPart, R.id.llInvites)) {
            val page = open(home, id)
            waitUntil { page.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        }
        // Each Triple holds the screen's entry, its two tab fragments and the empty text those
        // tabs should show.
        for ((id, tabs, text) in listOf(Triple(R.id.tvPayments, listOf(PendingFragment::class.java, PaidFragment::class.java), R.string.no_data_available),
                Triple(R.id.tvReceipt, listOf(DueFragment::class.java, ReceivedFragment::class.java), R.string.no_reciept))) {
            val page = open(home, id)
            for (tab in tabs) {
                // The empty label is a sibling of the list inside the tab's layout, not part of
                // the list.
                val empty = (page.tab(tab).parent as View).findViewById<TextView>(R.id.tvNoData)
                waitUntil { empty.visibility == View.VISIBLE }
                assertEquals(page.getString(text), empty.text.toString())
            }
        }
    }

    @Test
    fun cancelRemoveAndExtendWhenTheBookingOrInviteIsGone() {
        val (host, _) = Stub.signUp("gone-host@myprofile.test")
        val (traveller, _) = Stub.signUp("gone-traveller@myprofile.test")
        signIn("gone@myprofile.test")
        val booked = trip(host, "Booked", 10, 12)
        val booking = book(booked)
        val invited = trip(host, "Invited", 10, 12).also { invite(host, it) }
        val mine = trip(token, "Mine", 90, 95)
        val theirs = book(mine, deposit(300, 10, 3, paidCard(traveller)), traveller)
        val home = openProfileTab()

        val participating = open(home, R.id.llPart)
        val trips = participating.findViewById<RecyclerView>(R.id.rvTrips)
        waitUntil { trips.count == 1 }
        // The booking is cancelled behind the screen's back, so the tap that follows gets an error
        // and the row must stay.
        Stub.call("PUT", "user/cancelTrip", token, """{"tripId":"$booked","bookingId":"$booking"}""")
        trips.row(0).findViewById<View>(R.id.tvCancel).tap()
        waitUntil { "This booking does not exist" in participating.texts() }
        assertEquals(1, trips.count)

        val invites = open(home, R.id.llInvites)
        val list = invites.findViewById<RecyclerView>(R.id.rvTrips)
        waitUntil { list.count == 1 }
        // Accepting first makes the later remove fail; the stored status must stay accepted.
        Stub.call("PUT", "user/acceptRejectInvitation", token, form = mapOf("tripId" to invited, "isAccepted" to "true"))
        list.row(0).findViewById<View>(R.id.tvRemove).tap()
        // Also true once no dialog exists at all, not only when one was closed.
        waitUntil { latestDialog()?.isShowing != true }
        assertEquals(1, list.count)
        assertEquals("accepted", synchronized(backend) { backend.table("invites").values.single { it.str("tripId") == invited }.str("status") })

        val receipts = open(home, R.id.tvReceipt)
        val due = receipts.tab(DueFragment::class.java)
        waitUntil { due.count == 1 }
        // The traveller cancels before the host extends the date, so no dueDate may be written.
        Stub.call("PUT", "user/cancelTrip", traveller, """{"tripId":"$mine","bookingId":"$theirs"}""")
        due.row(0).findViewById<View>(R.id.tvDatePicker).tap()
        (latestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitUntil { "This booking does not exist" in receipts.texts() }
        assertFalse(record("bookings", theirs).has("dueDate"))
    }
}
