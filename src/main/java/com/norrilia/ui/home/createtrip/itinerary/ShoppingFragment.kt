package com.norrilia.ui.home.createtrip.itinerary

/**
 * FoursquareFragment's tab of shops near the trip: a tapped venue becomes a stop.
 */
class ShoppingFragment : NightFragment() {
    /**
     * The only member this tab overrides; everything else comes from NightFragment.
     */
    override val section = "shops"
}
