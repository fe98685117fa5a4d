/*
 * Holds the details of one trip as a plain record with no logic of its own. Every property is
 * optional, so callers can fill in any subset of fields, and other code reads or updates the var
 * properties directly. Nested collections reuse related types such as GoingData,
 * ItineararyBackend, PackagesData and Leader.
 */
package com.norrilia.model.tripdetail

import com.norrilia.model.exploretrip.GoingData
import com.norrilia.model.foursquare.ItineararyBackend

/**
 * Because every parameter has a default, TripData() with no arguments is valid. Every property
 * then starts as null, except downPaymentPercent, which starts at 0. The generated equals,
 * hashCode and copy cover all properties, including vars such as isLiked and likedBy. Changing
 * those after an instance is stored in a HashSet or used as a map key changes its hash, and
 * lookups can then miss it. copy is shallow, so copies share the same list instances.
 */
data class TripData(
    val isFollowCreator: Boolean? = null,
    val isPast: Boolean? = null,
    val isCreator: Boolean? = null,
    val tripId: String? = null,
    val minPrice: String? = null,
    val isGoing: Boolean? = null,
    var comments: Int? = null,
    var downPerc: Int? = null,
    val endDate: String? = null,
    val publishDate: String? = null,
    val isFree: Boolean? = null,
    var likedBy: Int? = null,
    val going: List<GoingData>? = null,
    val destination: String? = null,
    val tripImages: List<TripImagesItem>? = null,
    val packages: List<PackagesData>? = null,
    var isLiked: Boolean? = null,
    var groupSize: String? = null,
    val description: String? = null,
    val itemsIncluded: List<String>? = null,
    val title: String? = null,
    var paymentMode: String? = null,
    val placeIncluded: List<String>? = null,
    val createdBy: CreatedBy? = null,
    val price: Float? = null,
    var isSaved: Boolean? = null,
    val _id: String? = null,
    var remainingPeoplesToJoin: String? = null,
    val travellersInfo: String? = null,
    val startDate: String? = null,
    val welcomeMessage: String? = null,
    var itinerary: List<ItineararyBackend?>? = null,
    var category: List<String>? = null,
    var travellerDetails: List<TravellerDetail?>? = null,
    var invited: List<InvitedNew?>? = null,
    var downPaymentPercent: Int? = 0,
    var faq: List<Faq?>? = null,
    var isPublish: Boolean? = null,
    var faqAdded: Boolean? = null,
    var leadersAdded: Boolean? = null,
    var packageAdded: Boolean? = null,
    var paymentAdded: Boolean? = null,
    var itineraryAdded: Boolean? = null,
    var isBasicInfoAdded: Boolean? = null,
    var leaders: List<Leader?>? = null,
    var specialNotes: String? = null,
    var regTermsAndCondition: String? = null,
    var notIncluded: List<String?>? = null,
    var highLights: List<String?>? = null,
    var videoURL: String? = null,
    var locationLongLat: LocationLongLat? = null,
    var isPrivate: Boolean? = null,
    var isDownPayment: Boolean? = null,
    var accomodationPackage: List<AccomodationPackage?>? = null,
    var paymentType: Int? = null,
    var mileStonesNo: Int? = null,
    var cardId: String? = null,
    var amount: Int? = null
)
