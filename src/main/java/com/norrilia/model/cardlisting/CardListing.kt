/*
 * Wraps a nullable list of CardListingData with a status code and message.
 */
package com.norrilia.model.cardlisting

class CardListing {
    var statusCode: Int? = null
    var message: String? = null
    var data: List<CardListingData>? = null
}
