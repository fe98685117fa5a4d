package com.norrilia.ui.home.createtrip.itinerary

/**
 * FoursquareFragment's tab of coffee places near the trip: a tapped venue becomes a stop.
 */
class CoffeeFragment : NightFragment() {
    /**
     * Only the section differs from NightFragment; everything else is inherited.
     */
    override val section = "coffee"
}
