/*
 * Mutable holder of text, images, price, quantity and a selected flag.
 */
package com.norrilia.model.tripdetail

class AccomodationPackage {
    var desc: String?=null
    var image: List<ProfilePicURL>?=null
    var name: String?=null
    var price: Int?=null
    var qty:Int?=null
    var selected:Boolean?=null
}
