package com.norrilia.model.foursquare

/**
 * Describes a venue by id, name, location, categories, verification and rating details, mostly
 * nullable.
 */
class Venue {
    var id: String? = null
    var name: String? = null
    var location: FoursquareLocation? = null
    var categories: List<FoursquareCategory>? = null
    var verified: Boolean? = null
    /**
     * Defaults to 0.0 rather than null, so an unset rating reads as zero.
     */
    var rating: Double = 0.toDouble()
    var ratingColor: String? = null
    var ratingSignals: Int? = null
    var allowMenuUrlEdit: Boolean? = null
}
