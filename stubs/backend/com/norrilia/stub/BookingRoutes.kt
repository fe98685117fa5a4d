/*
 * The trip backend stand-in's invites, travellers, bookings, cards and payments. Card charges go to
 * the billing service stand-in below (Stripe's, which can't be had here).
 *
 * table("invites"), one record per invitation:
 *   _id, tripId, invitedBy (user id), invitedOn, invitedMode (0 an app user, 2 a mobile number),
 *   status ("pending", then "accepted" or "rejected" by user/acceptRejectInvitation), and userId
 *   (mode 0) or mobileNo, countryCode, tripUrl (mode 2).
 *
 * table("bookings"), one record per booking of a trip (the BookATrip body the app sends, plus):
 *   _id, tripId, bookedBy (user id), bookedOn, noOfPeople, names [guest names],
 *   paymentMode ("Full" | "Downpayment"), totalAmount (the whole price), downPayPerc, installmentsNo,
 *   bookingData [{_id, hotelId (id of a hotel in the trip's packages), bookFrom, bookTo, totalAmount,
 *     rooms [{_id, roomId (a room of that package), bedBooked, cost, isPrivate, isExtraMattress}]}],
 *   accomodationPackage [{name, desc, price, qty, image}],
 *   payments [{_id (the charge's transaction id), amount, cardId, paidOn}], amountPaid (their sum),
 *   status ("booked" | "cancelled"); a cancelled one also has cancelledOn, cancelledBy (user id) and
 *   cancelReason (the creator's reason, when the creator cancelled it).
 *   What is still due is totalAmount - amountPaid; dueDate is a later due date for its next
 *   instalment that the trip's creator set (user/extendDueDate).
 *
 * table("cards"), a user's saved cards (CardListingData's shape):
 *   _id, userId, stripeUserId, cardToken (the Stripe token it was added with), lastFourDigit,
 *   cardType, createdOn, isDeleted, defaultStatus.
 *
 * table("charges"), the paid charges: _id (transaction id), userId, cardId, amount, createdOn.
 */
package com.norrilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Collections
import java.util.WeakHashMap

/**
 * Stand-in for the card-charging service (Stripe charges): every charge is declined unless a test's
 * own call has set that card paid (`backend.billing.paidCards += cardId`).
 */
class Billing {
    val paidCards: MutableSet<String> = Collections.synchronizedSet(HashSet())
}

private val billings = WeakHashMap<Backend, Billing>()

val Backend.billing: Billing get() = synchronized(billings) { billings.getOrPut(this) { Billing() } }

/** Stripe's test card tokens: the brand and last four digits of the card each stands for. */
private val testTokens = mapOf("tok_visa" to ("Visa" to "4242"), "tok_mastercard" to ("MasterCard" to "4444"),
        "tok_amex" to ("American Express" to "8431"), "tok_discover" to ("Discover" to "1117"))

fun Backend.bookingRoutes() {
    route("GET", "user/searchUsers") { r ->
        val me = r.user().str("_id")
        val tripId = trip(r.required("tripId")).str("_id")
        val search = r.param("search")?.trim()?.toLowerCase() ?: ""
        users.values.filter { it.str("_id") != me && it.str("fullName")?.toLowerCase()?.contains(search) == true }.map { user ->
            person(user.str("_id")).apply {
                remove("lastSeen")
                addProperty("isInvited", table("invites").values.any { it.str("tripId") == tripId && it.str("userId") == user.str("_id") })
            }
        }
    }

    route("PUT", "user/inviteToTrip") { r ->
        val me = r.user()
        val trip = trip(r.required("tripId"))
        val invite = JsonObject()
        when (r.required("invitedMode")) {
            "0" -> {
                val userId = r.required("userId")
                if (users[userId] == null) throw ApiError(400, "This user does not exist")
                if (table("invites").values.any { it.str("tripId") == trip.str("_id") && it.str("userId") == userId })
                    throw ApiError(400, "This user is already invited to this trip")
                invite.addProperty("userId", userId)
                notify(userId, 6, me.str("_id"), trip.str("_id"))
            }
            "2" -> {
                for (field in listOf("mobileNo", "countryCode", "tripUrl")) invite.addProperty(field, r.required(field))
                say("SMS to ${r.param("countryCode")}${r.param("mobileNo")}: ${me.str("fullName")} invited you to the trip " +
                        "${trip.str("title")}: ${r.param("tripUrl")}")
            }
            else -> throw ApiError(400, "This invite mode is not supported")
        }
        val id = newId()
        invite.addProperty("_id", id)
        invite.addProperty("tripId", trip.str("_id"))
        invite.addProperty("invitedBy", me.str("_id"))
        invite.addProperty("invitedOn", now())
        invite.addProperty("invitedMode", r.param("invitedMode")!!.toInt())
        invite.addProperty("status", "pending")
        table("invites")[id] = invite
        invite
    }

    route("PUT", "/user/bookATrip") { r ->
        val me = r.user().str("_id")!!
        val body = r.body?.asJsonObject ?: throw ApiError(400, "The booking is missing")
        val trip = trip(body.str("tripId"))
        if (trip.str("createdBy") == me) throw ApiError(400, "You can't book your own trip")
        val people = body.get("noOfPeople")?.asInt ?: 0
        if (people < 1) throw ApiError(400, "noOfPeople is required")
        remainingSeats(trip)?.let { if (people > it) throw ApiError(400, "Only $it places are left on this trip") }
        val booking = body.deepCopy()
        booking.remove("cardId")
        val id = newId()
        booking.addProperty("_id", id)
        booking.addProperty("bookedBy", me)
        booking.addProperty("bookedOn", now())
        booking.addProperty("status", "booked")
        for (hotel in booking.ids("bookingData").objects()) {
            hotel.addProperty("_id", newId())
            for (room in hotel.ids("rooms").objects()) room.addProperty("_id", newId())
        }
        booking.add("payments", JsonArray())
        booking.addProperty("amountPaid", 0f)
        val amount = body.get("amount")?.asFloat ?: 0f
        if (amount > 0) pay(booking, me, body.str("cardId"), amount)
        table("bookings")[id] = booking
        notify(trip.str("createdBy"), 8, me, trip.str("_id"), id)
        if (amountDue(booking) > 0) notify(me, 11, null, trip.str("_id"), id)
        booking
    }

    route("PUT", "/user/payPendingTrip") { r ->
        val me = r.user().str("_id")!!
        val booking = table("bookings")[r.required("bookingId")]?.takeIf { it.str("bookedBy") == me }
                ?: throw ApiError(400, "This booking does not exist")
        if (booking.str("status") != "booked") throw ApiError(400, "This booking has been cancelled")
        val amount = r.required("amount").toFloat()
        val due = booking.get("totalAmount").asFloat - booking.get("amountPaid").asFloat
        if (amount <= 0 || amount > due) throw ApiError(400, "The amount due on this booking is $$due")
        pay(booking, me, r.param("cardId"), amount)
        if (amountDue(booking) > 0) notify(me, 11, null, booking.str("tripId"), booking.str("_id"))
        booking
    }

    route("PUT", "user/cancelTrip") { r ->
        val me = r.user().str("_id")
        val bookingId = r.param("bookingId")
        val booking = table("bookings").values.firstOrNull {
            it.str("bookedBy") == me && it.str("status") == "booked" && (it.str("_id") == bookingId || bookingId == null && it.str("tripId") == r.param("tripId"))
        } ?: throw ApiError(400, "This booking does not exist")
        notify(trip(booking.str("tripId")).str("createdBy"), 7, me, booking.str("tripId"), booking.str("_id"))
        cancel(booking, me, null)
    }

    route("PUT", "user/createrCancelJoinee") { r ->
        val booking = table("bookings")[r.required("bookingId")]?.takeIf { it.str("status") == "booked" }
                ?: throw ApiError(400, "This booking does not exist")
        ownTrip(r, booking.str("tripId"))
        cancel(booking, r.user().str("_id"), r.required("reason"))
        notify(booking.str("bookedBy"), 7, r.user().str("_id"), booking.str("tripId"), booking.str("_id"), r.param("reason"))
        mapOf("customMessage" to "The booking has been cancelled")
    }

    route("PUT", "user/createrCancelTrip") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        trip.addProperty("isCancelled", true)
        activeBookings(trip.str("_id")).mapNotNull { it.str("bookedBy") }.distinct().forEach { notify(it, 13, r.user().str("_id"), trip.str("_id")) }
        activeBookings(trip.str("_id")).forEach { cancel(it, r.user().str("_id"), "trip cancelled") }
        mapOf("customMessage" to "The trip has been cancelled")
    }

    route("GET", "user/viewAllCard") { r -> cards(r.user().str("_id")) }

    route("PUT", "user/addCard") { r ->
        val me = r.user().str("_id")!!
        val token = r.required("stripeToken")
        // Only these four Stripe test tokens are known here. Stripe also accepts other test
        // tokens, such as tok_visa_debit, which this stub refuses with 400.
        val (type, last4) = testTokens[token] ?: throw ApiError(400, "No such token: $token")
        val card = JsonObject()
        val id = newId()
        card.addProperty("_id", id)
        card.addProperty("userId", me)
        card.addProperty("stripeUserId", "cus_" + me.takeLast(14))
        card.addProperty("cardToken", token)
        card.addProperty("lastFourDigit", last4)
        card.addProperty("cardType", type)
        card.addProperty("createdOn", now())
        card.addProperty("isDeleted", false)
        card.addProperty("defaultStatus", false)
        val makeDefault = r.param("defaultStatus") == "1" || cards(me).isEmpty()
        table("cards")[id] = card
        if (makeDefault) makeDefault(me, id)
        cards(me)
    }

    route("PUT", "user/changeDefaultCard") { r ->
        val me = r.user().str("_id")!!
        makeDefault(me, ownCard(me, r.required("cardId")).str("_id")!!)
        cards(me)
    }

    route("DELETE", "user/deleteCreditCard") { r ->
        val card = ownCard(r.user().str("_id"), r.required("cardId"))
        if (card.get("defaultStatus").asBoolean) throw ApiError(400, "The default card can't be deleted")
        card.addProperty("isDeleted", true)
        Reply(card)
    }
}

/** A trip's bookings that are not cancelled. */
fun Backend.activeBookings(tripId: String?): List<JsonObject> =
        table("bookings").values.filter { it.str("tripId") == tripId && it.str("status") == "booked" }

/** Places still free on a trip, or null when it has no group size. */
fun Backend.remainingSeats(trip: JsonObject): Int? = trip.str("groupSize")?.toIntOrNull()
        ?.minus(activeBookings(trip.str("_id")).sumOf { it.get("noOfPeople").asInt })

/**
 * The trip detail's booking fields (model.tripdetail.TripData) as the viewer sees them: who is
 * going, the bookings with their hotels and guests, the invites, places left and rooms' spots left.
 */
fun Backend.bookingView(view: JsonObject, trip: JsonObject, viewerId: String?) {
    val bookings = activeBookings(trip.str("_id"))
    view.add("going", JsonArray().apply { bookings.mapNotNull { it.str("bookedBy") }.distinct().forEach { add(person(it)) } })
    view.add("travellerDetails", JsonArray().apply { bookings.forEach { add(travellerDetail(it, trip)) } })
    view.add("invited", JsonArray().apply {
        table("invites").values.filter { it.str("tripId") == trip.str("_id") }.forEach { invite ->
            add(invite.deepCopy().apply {
                invite.str("userId")?.let { id -> add("userId", JsonObject().apply {
                    addProperty("_id", id)
                    users[id]?.str("fullName")?.let { addProperty("fullName", it) }
                    users[id]?.str("email")?.let { addProperty("email", it) }
                }) }
            })
        }
    })
    view.addProperty("isGoing", bookings.any { it.str("bookedBy") == viewerId })
    remainingSeats(trip)?.let { view.addProperty("remainingPeoplesToJoin", it.toString()) }
    val booked = bookings.flatMap { it.ids("bookingData").objects() }.flatMap { it.ids("rooms").objects() }
    for (room in view.ids("packages").objects().flatMap { it.ids("rooms").objects() }) {
        val left = (room.get("totalRooms")?.asInt ?: continue) * (room.get("accomodateCount")?.asInt ?: continue)
        room.addProperty("roomLeft", left - booked.filter { it.str("roomId") == room.str("roomId") }.sumOf { it.get("bedBooked")?.asInt ?: 0 })
    }
}

/** A booking as model.tripdetail.TravellerDetail: hotels and rooms resolved from the trip's packages. */
private fun Backend.travellerDetail(booking: JsonObject, trip: JsonObject): JsonObject {
    val detail = JsonObject()
    for (field in listOf("_id", "paymentMode", "names", "bookedOn", "noOfPeople")) booking.get(field)?.let { detail.add(field, it) }
    detail.add("bookedBy", person(booking.str("bookedBy")))
    detail.addProperty("totalPayment", booking.get("totalAmount")?.asFloat?.toInt() ?: 0)
    detail.addProperty("downPayment", booking.get("amountPaid").asFloat)
    detail.addProperty("tax", 0)
    booking.ids("payments").objects().lastOrNull()?.let { detail.addProperty("transactionId", it.str("_id")) }
    val packages = trip.ids("packages").objects()
    detail.add("bookingData", JsonArray().apply {
        for (hotel in booking.ids("bookingData").objects()) add(JsonObject().apply {
            val pack = packages.firstOrNull { it.getAsJsonObject("hotelId")?.str("_id") == hotel.str("hotelId") }
            for (field in listOf("_id", "bookFrom", "bookTo")) hotel.get(field)?.let { add(field, it) }
            addProperty("totalAmount", hotel.get("totalAmount")?.asFloat?.toInt() ?: 0)
            add("hotelId", pack?.getAsJsonObject("hotelId") ?: JsonObject().apply { addProperty("_id", hotel.str("hotelId")) })
            add("rooms", JsonArray().apply {
                for (room in hotel.ids("rooms").objects()) add(room.deepCopy().apply {
                    val kind = pack?.ids("rooms")?.objects()?.firstOrNull { it.str("roomId") == room.str("roomId") }
                    add("roomId", JsonObject().apply { addProperty("_id", room.str("roomId")); kind?.str("title")?.let { addProperty("title", it) } })
                })
            })
        })
    })
    return detail
}

/** Charges the caller's card through the billing stand-in; the charge's transaction id. */
fun Backend.charge(userId: String, cardId: String?, amount: Float): String {
    val card = table("cards")[cardId]?.takeIf { it.str("userId") == userId && !it.get("isDeleted").asBoolean }
            ?: throw ApiError(400, "Please add a card to pay with")
    // Every charge is declined here unless the card is in paidCards. Stripe in test mode charges a
    // card made from tok_visa successfully.
    if (card.str("_id") !in billing.paidCards) throw ApiError(402, "Your card was declined")
    val charge = JsonObject()
    val id = "ch_" + newId()
    charge.addProperty("_id", id)
    charge.addProperty("userId", userId)
    charge.addProperty("cardId", card.str("_id"))
    charge.addProperty("amount", amount)
    charge.addProperty("createdOn", now())
    table("charges")[id] = charge
    return id
}

/** Charges the caller's card and records the payment on the booking. */
private fun Backend.pay(booking: JsonObject, userId: String, cardId: String?, amount: Float) {
    val id = charge(userId, cardId, amount)
    booking.ids("payments").add(JsonObject().apply {
        addProperty("_id", id)
        addProperty("amount", amount)
        addProperty("cardId", cardId)
        addProperty("paidOn", now())
    })
    booking.addProperty("amountPaid", booking.get("amountPaid").asFloat + amount)
}

private fun Backend.cancel(booking: JsonObject, by: String?, reason: String?): JsonObject {
    booking.addProperty("status", "cancelled")
    booking.addProperty("cancelledOn", now())
    booking.addProperty("cancelledBy", by)
    reason?.let { booking.addProperty("cancelReason", it) }
    return booking
}

private fun Backend.cards(userId: String?): List<JsonObject> =
        table("cards").values.filter { it.str("userId") == userId && !it.get("isDeleted").asBoolean }

private fun Backend.ownCard(userId: String?, cardId: String): JsonObject =
        cards(userId).firstOrNull { it.str("_id") == cardId } ?: throw ApiError(400, "This card does not exist")

private fun Backend.makeDefault(userId: String, cardId: String) =
        cards(userId).forEach { it.addProperty("defaultStatus", it.str("_id") == cardId) }
