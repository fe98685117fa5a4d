/*
 * Declares a class with no members, used as the element type of Venue.categories.
 */
package com.norrilia.model.foursquare

class FoursquareCategory
