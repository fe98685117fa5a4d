/*
 * Mutable holder for one trip's details, with every field nullable and starting null so callers
 * set only what they have. Hotel packages nest as PackagesBackend rooms, itinerary entries come
 * from ItineararyBackend, and images come from UploadImageResult.
 */
package com.norrilia.model.createtrip

import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.model.uploadimage.UploadImageResult

class CreateTripBackend {
    var tripId:String?=null
    var title:String?=null
    var destination:String?=null
    var latitude:String?=null
    var longitude:String?=null
    var description:String?=null
    var welcomeMessage:String?=null
    /**
     * price is a Float while amount is held as a String, and this class does no conversion or
     * check between them.
     */
    var price:Float?=null
    var amount:String?=null
    var placeIncluded:List<String>?=null
    var itemsIncluded:List<String>?=null
    var notIncluded:List<String>?=null
    var category:List<String>?=null
    var highLights:List<String>?=null
    var specialNotes:String?=null
    var packages:List<PackagesBackend>?=null
    var downPaymentPercent:Int?=null
    var startDate:String?=null
    var endDate:String?=null
    var itinerary: List<ItineararyBackend>?=null
    var paymentMode:String?=null
    var paymentType:String?=null
    var regTermsAndCondition:String?=null
    var travellersInfo:String?=null
    var isPrivate:Boolean?=null
    var isFree:Boolean?=null
    var groupSize:Int?=null
    var stripeToken:String?=null
    var publishDate:String?=null
    var isHotelAdded:Boolean?=null
    var tripImages:List<UploadImageResult>?=null
}
