/*
 * Wraps one FourSquareResponse, the top of the response, group, item and venue nesting.
 */
package com.norrilia.model.foursquare

class MainPojo {
    var response: FourSquareResponse? = null
}
