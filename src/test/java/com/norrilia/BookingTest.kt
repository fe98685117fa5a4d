/*
 * Drives the trip screens in Robolectric against the Stub backend. The tests cover invites by
 * mail, search and picked contact, the travellers tab, package choice and checkout with deposits,
 * saved and new cards, pending instalments and trip cancellation. Each test first builds its data
 * through Stub calls as other users, then calls Stub.signedIn for the user whose screens it
 * drives. It opens BaseActivity with the extras a row or notification would send, taps through the
 * fragments and finally checks the backend's tables. Contacts and TokenGivingStripe replace the
 * contacts provider and Stripe's token call in the tests that register them.
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.hbb20.CountryCodePicker
import com.norrilia.base.BaseActivity
import com.norrilia.stub.billing
import com.norrilia.stub.str
import com.norrilia.ui.tripdetail.PackageFragment
import com.norrilia.ui.tripdetail.TripDetailFragment
import com.norrilia.ui.tripdetail.choosepackage.ChoosePackageFragment
import com.norrilia.ui.tripdetail.travellers.TravellersFragment
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BookingTest : AppTest() {
    /**
     * One backend object serves every test; the assertions read its tables, its log and its
     * billing settings directly.
     */
    private val backend = Stub.backend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Multiplying by a Long keeps day counts from overflowing Int; for example, future(40) is 40 ×
     * 86 400 000 ms after now, formatted with backend.date.
     */
    private fun future(days: Int) = backend.date(Date(System.currentTimeMillis() + days * 86400000L))

    /**
     * One image entry with original and thumbnail pointing at a path on the backend's own URL, for
     * packages that need a picture.
     */
    private val pic get() = """[{"original":"${backend.url}uploads/none.png","thumbnail":"${backend.url}uploads/none.png"}]"""

    /**
     * A trip of the given creator as the creation screens make it, with extra fields, starting in 40
     * days unless told otherwise; published with its package (by default none) as the checklist does.
     */
    private fun trip(token: String, extra: String = "", packages: String = "{}", startIn: Int = 40, publish: Boolean = true): String {
        // extra is appended inside the JSON object, so it must begin with a comma, as deposit and
        // the price overrides do; the trip ends three days after it starts and is published today.
        val id = Stub.createTrip(token, """{"title":"Fjord Week","destination":"Bergen","startDate":"${future(startIn)}",
            "endDate":"${future(startIn + 3)}","publishDate":"${future(0)}","price":100,"isFree":false,"groupSize":10,
            "travellersInfo":"2","itemsIncluded":[],"notIncluded":[],"highLights":[],"placeIncluded":[]$extra}""")
        // Unpublished trips return createTrip's id; published ones return what Stub.publish gives,
        // which every caller then uses as the trip id.
        return if (publish) Stub.publish(token, id, packages) else id
    }

    /** Casa do Rio's id (or the hotel's that the keyword finds) and its first room's, as the hotel search and the hotel's details give them to the package screens. */
    private fun casaDoRio(token: String, keyword: String = "casa"): Pair<String, String> {
        // Takes the first hit of the hotel search, then the first room of that hotel's details for
        // the same 40-to-43-day stay the trips use.
        val hotelId = Stub.call("GET", "user/searchHotels?keyword=$keyword", token).getJSONArray("data").getJSONObject(0).getString("_id")
        return hotelId to Stub.call("GET", "user/hotelDetails?hotelId=$hotelId&startDate=${future(40)}&endDate=${future(43)}", token)
                .getJSONObject("data").getJSONArray("accomodation").getJSONObject(0).getString("_id")
    }

    /** Three of Casa do Rio's double rooms for the trip's nights, as the hotel picker adds them, paid later. */
    private fun hotel(token: String): String = casaDoRio(token).let { (hotelId, roomId) ->
        """{"packages":[{"hotelId":"$hotelId","startDate":"${future(40)}","endDate":"${future(43)}","rooms":[{"roomPrice":120,
        "roomId":"$roomId","title":"Double room","description":"Two beds by the river","accomodateCount":"2","totalRooms":3}]}],
        "paymentType":0,"amount":360,"totalAmount":"360"}"""
    }

    /**
     * The expected dynamic-link prefix can be overridden with the norrilia.dynamicLinkBase system
     * property, so the link assertions follow the backend's setting.
     */
    private val linkBase get() = System.getProperty("norrilia.dynamicLinkBase", "https://link.tripservice.example/")

    /**
     * Begins with a comma so it can be passed as trip's extra: a down payment of 30 percent of the
     * total.
     */
    private val deposit = ""","paymentMode":"Downpayment","downPaymentPercent":30"""

    /** The trip detail as a trip row opens it, once its tabs have their data. */
    private fun openTrip(id: String): AppCompatActivity = tripScreen(id).get()

    /** openTrip's screen, with its lifecycle to drive. */
    private fun tripScreen(id: String): ActivityController<BaseActivity> {
        // The check extra selects the trip detail and id names the trip; setup drives the activity
        // through create, start and resume.
        val screen = Robolectric.buildActivity(BaseActivity::class.java,
                Intent(app, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", id)).setup()
        // The title only appears once the detail call has answered, so waiting for the trip's
        // title means the data has arrived.
        waitUntil { screen.get().findViewById<TextView>(R.id.tvName)?.text?.toString() == "Fjord Week" }
        // Idles the main looper a further 400 ms so work posted by the tabs runs before the caller
        // inspects them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return screen
    }

    /** The screen on top: the app's last fragment (Glide adds its own). */
    private fun AppCompatActivity.top(): Fragment = supportFragmentManager.fragments.last { it.javaClass.name.startsWith("com.norrilia") }

    /**
     * single() fails the test if the detail fragment or its travellers tab is missing or present
     * twice.
     */
    private fun AppCompatActivity.travellersTab(): View = supportFragmentManager.fragments.filterIsInstance<TripDetailFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<TravellersFragment>().single().view!!

    private fun AppCompatActivity.packagesTab(): View = supportFragmentManager.fragments.filterIsInstance<TripDetailFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<PackageFragment>().single().view!!

    private fun Fragment.tap(id: Int) = view!!.findViewById<View>(id).tap()

    private fun Fragment.type(id: Int, text: String) = view!!.findViewById<EditText>(id).setText(text)

    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    /** A row of a list, laid out as the screen shows it. */
    private fun View.row(list: Int, i: Int): View {
        val rv = findViewById<RecyclerView>(list)
        // A RecyclerView creates no rows until it is measured and laid out, so it gets a
        // 1080-pixel exact width and an unbounded height to lay out every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        // The !! fails the test when position i has no laid-out row, for example when the list is
        // shorter than expected.
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Counts the adapter's items, so it can be polled before any layout has happened.
     */
    private fun View.rows(list: Int) = findViewById<RecyclerView>(list).adapter!!.itemCount

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null until a toast has been shown; waits compare it against an exact text.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A card saved through the backend's own endpoint; its id. */
    private fun card(token: String, stripeToken: String = "tok_visa", default: String = "1"): String =
            Stub.call("PUT", "user/addCard", token, form = mapOf("stripeToken" to stripeToken, "defaultStatus" to default))
                    .getJSONArray("data").let { it.getJSONObject(it.length() - 1) }.getString("_id")

    /**
     * Reads the backend's rows directly rather than through the app, so the assertions check what
     * was really stored.
     */
    private fun bookings(tripId: String) = backend.table("bookings").values.filter { it.str("tripId") == tripId }

    private fun invites(tripId: String) = backend.table("invites").values.filter { it.str("tripId") == tripId }

    /** The invite screen, opened from the trip detail's invite link. */
    private fun inviteScreen(tripId: String): AppCompatActivity = openTrip(tripId).apply {
        // The invite link must put InviteFragment on top; later taps go to its option rows.
        findViewById<View>(R.id.tvInvite).tap()
        assertEquals("InviteFragment", top().javaClass.simpleName)
    }

    @Test
    fun inviteByEmailSharesTheShortLinkInAMail() {
        val (token, _) = Stub.signUp("mailhost@trip.test")
        val tripId = trip(token)
        Stub.signedIn("mailer@trip.test", "Mia Mailer")
        val screen = inviteScreen(tripId)
        screen.top().tap(R.id.tvInviteEmail)
        // The email option must start a chooser wrapping a mailto SENDTO intent, not send anything
        // itself.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Mia Mailer has invited you to a trip on Takeoff", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Mia Mailer Trip Fjord Week Go Bergen Start "))
        // The text must end with the short link: linkBase followed by exactly 12 word or hyphen
        // characters.
        assertTrue(text, Regex("Explore " + Regex.escape(linkBase) + "[\\w-]{12}$").containsMatchIn(text))
    }

    @Test
    fun inviteAppUserFoundBySearch() {
        val (token, _) = Stub.signUp("searchhost@trip.test")
        val tripId = trip(token)
        val (_, inviteeId) = Stub.signUp("ingrid@trip.test", name = "Ingrid Quillfeather")
        // Stub.signedIn returns the inviter's id, which the stored invite must record as
        // invitedBy.
        val (_, inviterId) = Stub.signedIn("searcher@trip.test")
        val screen = inviteScreen(tripId)
        screen.top().tap(R.id.tvInviteUser)
        val search = screen.top()
        search.type(R.id.etSearch, "quillfeather")
        // Typing alone does not search; the IME search action is what triggers the query.
        search.view!!.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.view!!.rows(R.id.rvUser) == 1 }
        val row = search.view!!.row(R.id.rvUser, 0)
        assertEquals("Ingrid Quillfeather", row.text(R.id.tvUserName))
        row.findViewById<View>(R.id.tvInvite).tap()
        waitUntil { toast() == "Invitation sent" }
        // After a successful invite, the same row's button reads Invites.
        assertEquals("Invites", search.view!!.row(R.id.rvUser, 0).text(R.id.tvInvite))
        val invite = invites(tripId).single()
        assertEquals(inviteeId, invite.str("userId"))
        assertEquals(inviterId, invite.str("invitedBy"))
        // invitedMode is 0 for a user found by search here, and 2 for a phone invite in the
        // contact test.
        assertEquals("0", invite.str("invitedMode"))
    }

    @Test
    fun inviteByMobileWithAPickedContact() {
        // Registers Contacts under the contacts authority so the picker's result Uri resolves; the
        // READ_CONTACTS grant lets the screen query it.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val (token, _) = Stub.signUp("mobilehost@trip.test")
        val tripId = trip(token)
        Stub.signedIn("texter@trip.test", "Tore Texter")
        val screen = inviteScreen(tripId)
        screen.top().tap(R.id.tvInviteMobile)
        val invite = screen.top()
        invite.tap(R.id.ivPickContact)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the pick with contact 7's Uri, the only id Contacts serves a number for.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        // Contacts returns the number as "912-34 567", so the field shows it with only its digits
        // kept.
        assertEquals("91234567", invite.text(R.id.etNumber))
        // Country code 47 makes the stored countryCode "+47" and the SMS go to +4791234567.
        invite.view!!.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(47)
        invite.tap(R.id.tvDone)
        waitUntil { toast() == "Invitation sent" }
        assertFalse(invite.isAdded)
        val sent = invites(tripId).single()
        assertEquals("91234567", sent.str("mobileNo"))
        assertEquals("+47", sent.str("countryCode"))
        assertEquals("2", sent.str("invitedMode"))
        assertTrue(sent.str("tripUrl")!!.startsWith(linkBase))
        // The backend logs each SMS it sends, so the message text and the full international
        // number are checked there.
        assertTrue(backend.log.any { it.startsWith("SMS to +4791234567: Tore Texter invited you to the trip Fjord Week") })
    }

    @Test
    fun inviteRulesUnpublishedTripNoMatchesTypedNumbersAndAnAlreadyInvitedUser() {
        val (token, _) = Stub.signUp("ruleshost@trip.test")
        // An unpublished trip's invite link must show a message instead of opening the invite
        // screen.
        val hidden = trip(token, publish = false)
        val tripId = trip(token)
        Stub.signUp("zed@trip.test", name = "Zed Xylophonist")
        Stub.signedIn("inviterules@trip.test")
        val closed = openTrip(hidden)
        closed.findViewById<View>(R.id.tvInvite).tap()
        assertTrue("Please invite someone" in closed.texts())
        val screen = inviteScreen(tripId)
        screen.top().tap(R.id.tvInviteUser)
        val search = screen.top()
        search.type(R.id.etSearch, "nobody-by-this-name")
        search.view!!.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // tvGone becomes visible when a search returns no users.
        waitUntil { search.view!!.findViewById<View>(R.id.tvGone).visibility == View.VISIBLE }
        search.type(R.id.etSearch, "xylophonist")
        search.view!!.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.view!!.rows(R.id.rvUser) == 1 }
        search.view!!.row(R.id.rvUser, 0).findViewById<View>(R.id.tvInvite).tap()
        waitUntil { search.view!!.row(R.id.rvUser, 0).text(R.id.tvInvite) == "Invites" }
        assertEquals(1, invites(tripId).size)
        // Repeats both searches, so the list is rebuilt from fresh results before the Invites
        // label is checked again.
        for (term in listOf("nobody-by-this-name", "xylophonist")) {
            search.type(R.id.etSearch, term)
            search.view!!.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            waitUntil { search.view!!.rows(R.id.rvUser) == if (term == "xylophonist") 1 else 0 }
        }
        assertEquals("Invites", search.view!!.row(R.id.rvUser, 0).text(R.id.tvInvite))
        // Tapping an already invited user must not add a second invite; only one stored invite has
        // a userId at the end.
        search.view!!.row(R.id.rvUser, 0).findViewById<View>(R.id.tvInvite).tap()
        screen.onBackPressed()
        screen.top().tap(R.id.tvInviteMobile)
        val mobile = screen.top()
        val number = mobile.view!!.findViewById<EditText>(R.id.etNumber)
        mobile.tap(R.id.tvDone)
        // An empty number is refused with this error before anything is sent.
        assertEquals("Please enter your phone number", number.error)
        // A leading zero and a five-digit number each get their own error, and nothing is sent.
        for ((typed, error) in listOf("0123456" to "Please enter a valid number", "12345" to "Mobile number should not be less than 6 digits")) {
            mobile.type(R.id.etNumber, typed)
            mobile.tap(R.id.tvDone)
            assertEquals(error, number.error)
        }
        // A nine-digit number passes, the screen closes, and a second invite without userId is
        // stored.
        mobile.type(R.id.etNumber, "412345678")
        mobile.tap(R.id.tvDone)
        waitUntil { !mobile.isAdded }
        assertEquals(2, invites(tripId).size)
        assertEquals(1, invites(tripId).count { it.str("userId") != null })
    }

    @Test
    fun travellersTabShowsBookingsAndTheCreatorCancelsAJoinee() {
        val (token, creatorId) = Stub.signedIn("organiser@trip.test")
        // A free trip with three rooms of the first hotel; the joinee then books 2 beds directly
        // through the API, bypassing the screens.
        val tripId = trip(token, ""","price":0,"isFree":true""", hotel(token))
        val (joinToken, joineeId) = Stub.signUp("joinee@trip.test", name = "Jonas Joinee")
        val (hotelId, roomId) = casaDoRio(joinToken)
        Stub.call("PUT", "user/bookATrip", joinToken, """{"tripId":"$tripId","noOfPeople":2,"names":["Jonas","Kari"],
            "paymentMode":"Full","amount":0,"totalAmount":0,"bookingData":[{"hotelId":"$hotelId","bookFrom":"${future(40)}",
            "bookTo":"${future(43)}","totalAmount":0,"rooms":[{"roomId":"$roomId","bedBooked":2,"cost":240,"isPrivate":false}]}]}""")
        val screen = openTrip(tripId)
        val tab = screen.travellersTab()
        // "2 going" counts the booking's two people, not the single booking.
        assertEquals("2 going · 0 Invites · Max guests 10", tab.text(R.id.tvCount))
        val row = tab.row(R.id.rvTravellers, 0)
        assertEquals("Jonas Joinee", row.text(R.id.tvName))
        assertEquals("Guest 2", row.text(R.id.tvTotalGuest))
        // The booking's guest names are shown joined by a comma.
        assertEquals("Jonas,Kari", row.text(R.id.tvGuest))
        val hotelRow = row.row(R.id.rvHotels, 0)
        assertTrue(hotelRow.texts().containsAll(listOf("Casa do Rio", "Double room")))
        row.findViewById<View>(R.id.ivChat).tap()
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals("chatScreen", chat.getStringExtra("check"))
        // The chat icon opens the chat screen for the joinee's user id.
        assertEquals(joineeId, chat.getStringExtra("userId"))
        row.findViewById<View>(R.id.ivCancelTrip).tap()
        // Picks the second cancel reason, which the backend stores as "overdue".
        latestDialog()!!.findViewById<RadioButton>(R.id.rbTwo).performClick()
        latestDialog()!!.findViewById<View>(R.id.tvSubmit).tap()
        waitUntil { tab.rows(R.id.rvTravellers) == 0 }
        val booking = bookings(tripId).single()
        assertEquals("cancelled", booking.str("status"))
        assertEquals("overdue", booking.str("cancelReason"))
        // The signed-in creator is recorded as cancelledBy, and the cancelled booking leaves the
        // list.
        assertEquals(creatorId, booking.str("cancelledBy"))
    }

    @Test
    fun travellerListFollowsTheTripsSettingAndOnlyTheCreatorCancels() {
        val (token, _) = Stub.signUp("settings@trip.test")
        // travellersInfo "1" hides the travellers list and "0" shows it, as the two tabs below
        // assert.
        val private = trip(token, ""","travellersInfo":"1","price":0,"isFree":true""")
        val shared = trip(token, ""","travellersInfo":"0","price":0,"isFree":true""")
        val (me, _) = Stub.signedIn("fellow@trip.test", "Fia Fellow")
        Stub.call("PUT", "user/bookATrip", me, """{"tripId":"$shared","noOfPeople":1,"names":["Fia"],"amount":0,"totalAmount":0}""")
        val hidden = openTrip(private).travellersTab()
        assertEquals(View.VISIBLE, hidden.findViewById<View>(R.id.tvHidden).visibility)
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.rvTravellers).visibility)
        val going = openTrip(shared).travellersTab()
        assertEquals(View.GONE, going.findViewById<View>(R.id.tvHidden).visibility)
        assertEquals("Fia Fellow", going.row(R.id.rvTravellers, 0).text(R.id.tvName))
        // The signed-in user booked the trip but did not create it, so their row has no cancel
        // button.
        assertEquals(View.GONE, going.row(R.id.rvTravellers, 0).findViewById<View>(R.id.ivCancelTrip).visibility)
    }

    @Test
    fun bookAPaidTripWithAHotelRoomAndADepositPaidByASavedCard() {
        val (token, _) = Stub.signUp("hotelhost@trip.test")
        val tripId = trip(token, deposit, hotel(token))
        val (me, myId) = Stub.signedIn("booker@trip.test")
        val cardId = card(me)
        // Putting the card in paidCards makes the billing accept charges on it; cards left out or
        // removed are declined, as later tests show.
        backend.billing.paidCards += cardId
        val screen = openTrip(tripId)
        // "3 nights" comes from the hotel package's 40-to-43-day range.
        assertEquals("3 nights", screen.packagesTab().row(R.id.rvData, 0).text(R.id.tvlocation))
        screen.findViewById<View>(R.id.rlChoosePackage).tap()
        val choose = screen.top()
        assertEquals("3 nights", choose.view!!.row(R.id.rvPackages, 0).text(R.id.tvlocation))
        assertEquals("1", choose.text(R.id.tvGuest))
        choose.tap(R.id.tvCheckout)
        // Checking out before a room is picked keeps the choice screen and shows this message.
        assertTrue("Choose package first." in screen.texts())
        choose.tap(R.id.ivPlus)
        assertEquals("2", choose.text(R.id.tvGuest))
        val room = choose.view!!.row(R.id.rvPackages, 0).row(R.id.rvPackageInside, 0)
        // "6 spots left" is 3 rooms × 2 guests each.
        assertEquals("6 spots left", room.text(R.id.tvSpot))
        room.tap()
        choose.tap(R.id.tvCheckout)
        val checkout = screen.top()
        // 132.0 is 30 percent of the 440.0 total for two guests, matching downPaymentPercent 30.
        assertEquals("$132.0", checkout.text(R.id.tvPriceOne))
        assertEquals("$440.0", checkout.text(R.id.tvPriceTwo))
        assertEquals("$132.0", checkout.text(R.id.tvBasePrice))
        assertEquals("Pay in 2 milestones $132.0 for now then remaining amount 30 days before the trip starts", checkout.text(R.id.tvMsgOne))
        checkout.view!!.row(R.id.rvGuest, 0).findViewById<EditText>(R.id.etNameOne).setText("Bo")
        checkout.view!!.row(R.id.rvGuest, 1).findViewById<EditText>(R.id.etNameOne).setText("Ulla")
        checkout.tap(R.id.rlCheckout)
        val cards = screen.top()
        waitUntil { cards.view!!.rows(R.id.rvCardList) == 1 }
        // The pay button shows the amount due now, the 132.0 deposit.
        assertEquals("132.0", cards.text(R.id.tvPay))
        cards.tap(R.id.tvPay)
        waitUntil { screen.isFinishing }
        assertEquals("Book", toast())
        val booking = bookings(tripId).single()
        assertEquals(myId, booking.str("bookedBy"))
        assertEquals(listOf("Bo", "Ulla"), booking.getAsJsonArray("names").map { it.asString })
        assertEquals("Downpayment", booking.str("paymentMode"))
        assertEquals(2, booking.get("installmentsNo").asInt)
        // Only the deposit is paid, so amountPaid is 132 of the 440 total, in 2 instalments for a
        // trip 40 days away.
        assertEquals(132f, booking.get("amountPaid").asFloat)
        assertEquals(440f, booking.get("totalAmount").asFloat)
        val bookedRoom = booking.getAsJsonArray("bookingData")[0].asJsonObject
        assertEquals(casaDoRio(me).first, bookedRoom.str("hotelId"))
        assertEquals(2, bookedRoom.getAsJsonArray("rooms")[0].asJsonObject.get("bedBooked").asInt)
    }

    @Test
    fun aDepositIsOfferedFromThirtyDaysBeforeTheStartAndInThreeMilestonesFromSixty() {
        val (token, _) = Stub.signUp("milestones@trip.test")
        // The first trip starts in 20 days, the second in 90; the paid-trip test above covers the
        // 40-day case with two milestones.
        val (soon, late) = listOf(20, 90).map { trip(token, deposit, startIn = it) }
        Stub.signedIn("milestoner@trip.test")
        // Opens the choice screen and checks out at once, with one guest and no room, so the base
        // price is the trip's own.
        fun checkout(tripId: String): Fragment = openTrip(tripId).run {
            findViewById<View>(R.id.rlChoosePackage).tap()
            top().tap(R.id.tvCheckout)
            top()
        }
        val full = checkout(soon)
        // With 20 days to go no deposit is offered, so the full 100.0 is due.
        assertEquals(View.GONE, full.view!!.findViewById<View>(R.id.rlDeposit).visibility)
        assertEquals("$100.0", full.text(R.id.tvBasePrice))
        val three = checkout(late)
        // $30.0 is 30 percent of the one-guest price of 100.
        assertEquals("$30.0", three.text(R.id.tvBasePrice))
        assertEquals("Pay in 3 milestones $30.0 for now then remaining amount in division of 40% and 60% , 30 days before the trip starts",
                three.text(R.id.tvMsgOne))
    }

    @Test
    fun freeTripIsBookedAtOnceAndAPackageTripsFullPaymentIsRefusedUnpaid() {
        val (token, _) = Stub.signUp("freehost@trip.test")
        val free = trip(token, ""","price":0,"isFree":true""")
        val packaged = trip(token, packages = """{"accomodationPackage":[{"name":"Cabin","desc":"Lakeside cabin","price":50,"image":$pic}]}""")
        val (me, _) = Stub.signedIn("freebooker@trip.test")
        val screen = openTrip(free)
        screen.findViewById<View>(R.id.rlChoosePackage).tap()
        // A trip without packages hides the room selection.
        assertEquals(View.GONE, screen.top().view!!.findViewById<View>(R.id.tvSelectRoom).visibility)
        screen.top().tap(R.id.tvCheckout)
        val checkout = screen.top()
        // A free trip shows an empty base price and no full-payment option.
        assertEquals("", checkout.text(R.id.tvBasePrice))
        assertEquals(View.GONE, checkout.view!!.findViewById<View>(R.id.rlFull).visibility)
        // Lays out the guest list so its single empty name field exists before checkout is tapped.
        checkout.view!!.row(R.id.rvGuest, 0)
        checkout.tap(R.id.rlCheckout)
        // With one guest and no name, checkout is refused with the count of names needed.
        assertTrue("Please enter 1 guest name" in screen.texts())
        checkout.view!!.row(R.id.rvGuest, 0).findViewById<EditText>(R.id.etNameOne).setText("Frida")
        checkout.tap(R.id.rlCheckout)
        waitUntil { screen.isFinishing }
        assertEquals(0f, bookings(free).single().get("amountPaid").asFloat)

        // This card is not added to paidCards, so the charge below is declined.
        card(me)
        val other = openTrip(packaged)
        other.findViewById<View>(R.id.rlChoosePackage).tap()
        other.top().tap(R.id.tvCheckout)
        val pay = other.top()
        // 150.0 is the trip's 100 plus the cabin's 50 for one guest.
        assertEquals("$150.0", pay.text(R.id.tvPriceTwo))
        // Choosing full payment makes the base price the whole 150.0.
        pay.tap(R.id.rlFull)
        assertEquals("$150.0", pay.text(R.id.tvBasePrice))
        pay.view!!.row(R.id.rvGuest, 0).findViewById<EditText>(R.id.etNameOne).setText("Pia")
        pay.tap(R.id.rlCheckout)
        val cards = other.top()
        waitUntil { cards.view!!.rows(R.id.rvCardList) == 1 }
        assertEquals("150.0", cards.text(R.id.tvPay))
        cards.tap(R.id.tvPay)
        waitUntil { "Your card was declined" in other.texts() }
        // A declined payment must create no booking.
        assertTrue(bookings(packaged).isEmpty())
    }

    @Test
    fun aHotelWithoutPhotosShowsInThePackagesTabAndInThePackageChoice() {
        val (token, _) = Stub.signUp("farohost@trip.test")
        // The keyword "guest" finds another hotel, the one the test name describes; its single
        // twin room for two shows "2 spots left".
        val (hotelId, roomId) = casaDoRio(token, "guest")
        val tripId = trip(token, packages = """{"packages":[{"hotelId":"$hotelId","startDate":"${future(40)}","endDate":"${future(43)}","rooms":[{"roomPrice":60,
            "roomId":"$roomId","title":"Twin room","description":"Two beds by the cathedral","accomodateCount":"2","totalRooms":1}]}],
            "paymentType":0,"amount":60,"totalAmount":"60"}""")
        Stub.signedIn("farobooker@trip.test")
        val screen = openTrip(tripId)
        assertEquals("Faro Guest House", screen.packagesTab().row(R.id.rvData, 0).text(R.id.tvHotelName))
        screen.findViewById<View>(R.id.rlChoosePackage).tap()
        assertEquals("2 spots left", screen.top().view!!.row(R.id.rvPackages, 0).row(R.id.rvPackageInside, 0).text(R.id.tvSpot))
    }

    @Test
    fun aPackageTappedInThePackagesTabAfterTheAppWasInTheBackgroundOpensTheChoiceOnce() {
        val (token, _) = Stub.signUp("cabinhost@trip.test")
        val tripId = trip(token, packages = """{"accomodationPackage":[{"name":"Cabin","desc":"Lakeside cabin","price":50,"image":$pic}]}""")
        Stub.signedIn("returner@trip.test")
        // Pausing, stopping and restarting the activity imitates the app going to the background
        // and back before the package row is tapped.
        val screen = tripScreen(tripId).pause().stop().restart().start().resume().get()
        screen.packagesTab().row(R.id.rvAccomodation, 0).tap()
        // The tap must add exactly one ChoosePackageFragment, not one per lifecycle pass.
        assertEquals(1, screen.supportFragmentManager.fragments.count { it is ChoosePackageFragment })
    }

    /** The pay screen as a payment notification opens it. */
    private fun payScreen(pending: String, bookingId: String, tripId: String): AppCompatActivity =
            Robolectric.buildActivity(BaseActivity::class.java, Intent(app, BaseActivity::class.java).putExtra("check", "cardListing")
                    .putExtra("pendingPayment", pending).putExtra("bookingId", bookingId).putExtra("tripId", tripId)
                    .putExtra("type", "BookTrip")).setup().get()

    @Test
    fun savedCardsListMakeDefaultDeleteAndAddOneWhoseTokenStripeCannotMake() {
        val (me, myId) = Stub.signedIn("cards@trip.test")
        val visa = card(me)
        val master = card(me, "tok_mastercard", "0")
        // The ids are "none" because this test only uses the card list, and no payment is made.
        val screen = payScreen("10.0", "none", "none")
        val list = screen.top()
        waitUntil { list.view!!.rows(R.id.rvCardList) == 2 }
        // The default card, saved with defaultStatus "1", comes first and is checked.
        assertEquals("**** **** **** 4242", list.view!!.row(R.id.rvCardList, 0).text(R.id.tvCardNumber))
        assertTrue(list.view!!.row(R.id.rvCardList, 0).findViewById<RadioButton>(R.id.rbCard).isChecked)
        list.view!!.row(R.id.rvCardList, 1).findViewById<View>(R.id.rlClickMe).tap()
        // Tapping the second row makes it the default on the backend, and the first row then loses
        // its check.
        waitUntil { backend.table("cards")[master]!!.get("defaultStatus").asBoolean }
        waitUntil { !list.view!!.row(R.id.rvCardList, 0).findViewById<RadioButton>(R.id.rbCard).isChecked }
        assertTrue(list.view!!.row(R.id.rvCardList, 1).findViewById<RadioButton>(R.id.rbCard).isChecked)
        list.view!!.row(R.id.rvCardList, 0).findViewById<View>(R.id.ivDel).tap()
        // Confirming the delete marks the card isDeleted on the backend and removes it from the
        // list.
        tapDialogButton()
        waitUntil { list.view!!.rows(R.id.rvCardList) == 1 }
        assertTrue(backend.table("cards")[visa]!!.get("isDeleted").asBoolean)
        assertEquals("**** **** **** 4444", list.view!!.row(R.id.rvCardList, 0).text(R.id.tvCardNumber))

        list.tap(R.id.tvCard)
        val add = screen.top()
        add.type(R.id.etCardNumber, "4242424242424242")
        add.type(R.id.etMM, "1230")
        // The expiry field formats the four typed digits 1230 as "12/30".
        assertEquals("12/30", add.text(R.id.etMM))
        add.type(R.id.etCvv, "123")
        add.type(R.id.etCardHolderName, "Card Holder")
        val proxy = System.getProperties().let { it.getProperty("https.proxyHost") to it.getProperty("https.proxyPort") }
        // Routes HTTPS to a local address where nothing answers, so Stripe's token call fails;
        // finally removes the properties even if the wait throws.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            add.tap(R.id.tvPay)
            // Allows up to 60 s, since the failing connection may take a while to give up.
            waitUntil(60000) { toast() != null }
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        assertTrue(toast(), toast().contains("Stripe"))
        // The error must name Stripe, and no card is added, so only the second saved card remains.
        assertEquals(1, backend.table("cards").values.count { it.str("userId") == myId && !it.get("isDeleted").asBoolean })
    }

    @Test
    fun aCardRemovedOnAnotherDeviceIsNotShownAsTheDefaultWhenTheBackendRefusesIt() {
        val (me, _) = Stub.signedIn("gonecard@trip.test")
        card(me)
        val master = card(me, "tok_mastercard", "0")
        val screen = payScreen("10.0", "none", "none")
        val list = screen.top()
        waitUntil { list.view!!.rows(R.id.rvCardList) == 2 }
        // Deletes the card through the API behind the app's back; the list still shows it.
        Stub.call("DELETE", "user/deleteCreditCard?cardId=$master", me)
        list.view!!.row(R.id.rvCardList, 1).findViewById<View>(R.id.rlClickMe).tap()
        waitUntil { "This card does not exist" in screen.texts() }
        // The refused choice must leave the first card checked and the second unchecked.
        assertEquals(listOf(true, false), (0..1).map { list.view!!.row(R.id.rvCardList, it).findViewById<RadioButton>(R.id.rbCard).isChecked })
    }

    /**
     * TokenGivingStripe replaces Stripe.createToken; instrumentedPackages makes Robolectric load
     * Stripe's classes so the shadow applies.
     */
    @Test
    @Config(shadows = [TokenGivingStripe::class], instrumentedPackages = ["com.stripe.android"])
    fun addedCardIsSavedWithTheTokenStripeGives() {
        val (me, myId) = Stub.signedIn("newcard@trip.test")
        card(me)
        val screen = payScreen("10.0", "none", "none")
        waitUntil { screen.top().view!!.rows(R.id.rvCardList) == 1 }
        screen.top().tap(R.id.tvCard)
        val add = screen.top()
        add.type(R.id.etCardNumber, "5555555555554444")
        add.type(R.id.etMM, "0931")
        add.type(R.id.etCvv, "321")
        add.type(R.id.etCardHolderName, "Card Holder")
        add.tap(R.id.cbSave)
        add.tap(R.id.tvPay)
        // After saving, the app returns to the card list, which then shows both cards.
        waitUntil { screen.top().javaClass.simpleName == "CardListingFragment" && screen.top().view?.rows(R.id.rvCardList) == 2 }
        val added = backend.table("cards").values.single { it.str("userId") == myId && it.str("cardToken") == "tok_mastercard" }
        assertTrue(added.get("defaultStatus").asBoolean)
        // The new card is stored with the shadow's token, becomes the default and keeps the typed
        // number's last four digits.
        assertEquals("4444", added.str("lastFourDigit"))
    }

    @Test
    fun payAPendingInstalmentFromItsNotification() {
        val (token, _) = Stub.signUp("pendinghost@trip.test")
        val tripId = trip(token, deposit)
        val (me, _) = Stub.signedIn("payer@trip.test")
        val cardId = card(me)
        backend.billing.paidCards += cardId
        // The booking starts with 30 of 100 paid through the API, so the notification asks for the
        // remaining 70.0.
        val bookingId = Stub.call("PUT", "user/bookATrip", me, """{"tripId":"$tripId","noOfPeople":1,"names":["Per"],
            "paymentMode":"Downpayment","amount":30,"totalAmount":100,"downPayPerc":30,"installmentsNo":2,"cardId":"$cardId"}""")
                .getJSONObject("data").getString("_id")
        val screen = payScreen("70.0", bookingId, tripId)
        waitUntil { screen.top().view!!.rows(R.id.rvCardList) == 1 }
        screen.top().tap(R.id.tvPay)
        waitUntil { screen.isFinishing }
        assertEquals("Paid", toast())
        // Paying the instalment brings amountPaid to the full 100.
        assertEquals(100f, backend.table("bookings")[bookingId]!!.get("amountPaid").asFloat)
    }

    @Test
    fun pendingInstalmentIsRefusedWhenTheCardIsUnpaid() {
        val (token, _) = Stub.signUp("unpaidhost@trip.test")
        val tripId = trip(token, deposit)
        val (me, _) = Stub.signedIn("unpaid@trip.test")
        val cardId = card(me)
        backend.billing.paidCards += cardId
        val bookingId = Stub.call("PUT", "user/bookATrip", me, """{"tripId":"$tripId","noOfPeople":1,"names":["Una"],
            "paymentMode":"Downpayment","amount":30,"totalAmount":100,"cardId":"$cardId"}""").getJSONObject("data").getString("_id")
        // Removing the card from paidCards after booking makes the instalment charge fail.
        backend.billing.paidCards -= cardId
        val screen = payScreen("70.0", bookingId, tripId)
        waitUntil { screen.top().view!!.rows(R.id.rvCardList) == 1 }
        screen.top().tap(R.id.tvPay)
        waitUntil { "Your card was declined" in screen.texts() }
        assertFalse(screen.isFinishing)
        // The screen stays open, and amountPaid stays at the first payment's 30.
        assertEquals(30f, backend.table("bookings")[bookingId]!!.get("amountPaid").asFloat)
    }

    @Test
    fun creatorCancelsTheirTripFromItsDetail() {
        val (token, _) = Stub.signedIn("canceller@trip.test")
        val tripId = trip(token, ""","price":0,"isFree":true""")
        val (joinToken, _) = Stub.signUp("cancelled@trip.test")
        Stub.call("PUT", "user/bookATrip", joinToken, """{"tripId":"$tripId","noOfPeople":1,"names":["Cai"],"amount":0,"totalAmount":0}""")
        val screen = openTrip(tripId)
        // The creator sees no package choice on their own trip.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rlChoosePackage).visibility)
        // Deleting cancels the trip on the backend, cancels its one booking and closes the screen.
        screen.findViewById<View>(R.id.ivDelete).tap()
        waitUntil { screen.isFinishing }
        assertEquals("Updated", toast())
        assertTrue(backend.table("trips")[tripId]!!.get("isCancelled").asBoolean)
        assertEquals("cancelled", bookings(tripId).single().str("status"))
    }
}

/** The phone's contacts: contact 7 with one number, as the contacts picker's result points at it. */
class Contacts : ContentProvider() {
    override fun onCreate() = true

    /**
     * The contacts path answers with contact 7, flagged as having a phone; any other path is the
     * phone query, which returns one number only when the selection args are exactly ["7"].
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.pathSegments.first() == "contacts") MatrixCursor(arrayOf("_id", "has_phone_number")).apply { addRow(arrayOf<Any>("7", "1")) }
            else MatrixCursor(arrayOf("data1")).apply { if (args?.toList() == listOf("7")) addRow(arrayOf<Any>("912-34 567")) }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Stripe's token service, which can't be reached here, answering with a token for the card. */
@Implements(Stripe::class)
class TokenGivingStripe {
    @Implementation
    fun createToken(card: Card, callback: TokenCallback) = callback.onSuccess(Token("tok_mastercard", false, Date(), false, card))
}
