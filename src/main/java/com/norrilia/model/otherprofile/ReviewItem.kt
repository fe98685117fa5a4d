/*
 * One review: who rated, when, a nullable Float rating and the review text.
 */
package com.norrilia.model.otherprofile

class ReviewItem {

    var _id: String? = null

    var ratedBy: RatedBy? = null

    var ratedOn: String? = null

    var rating: Float? = null

    var review: String? = null
}
