package com.norrilia.ui.home.createtrip.itinerary

/**
 * FoursquareFragment's tab of places to eat near the trip: a tapped venue becomes a stop.
 */
class FoodFragment : NightFragment() {
    /**
     * The only member this tab overrides; everything else comes from NightFragment.
     */
    override val section = "food"
}
