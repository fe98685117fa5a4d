package com.norrilia.ui.home.createtrip.itinerary

/**
 * FoursquareFragment's tab of sights near the trip: a tapped venue becomes a stop.
 */
class AttractionFragment : NightFragment() {
    /**
     * Only the section differs from NightFragment; everything else is inherited.
     */
    override val section = "sights"
}
