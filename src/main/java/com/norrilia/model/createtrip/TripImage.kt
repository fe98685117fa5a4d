/*
 * Data class pairing original and thumbnail strings, both defaulting null.
 */
package com.norrilia.model.createtrip

data class TripImage(
        var original:String?=null,
        var thumbnail:String?=null)
{

}
