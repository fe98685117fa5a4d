package com.norrilia.utils

import android.app.Application
import com.facebook.FacebookSdk
import com.norrilia.model.RetainFilterData

class TakeOffApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so PrefsManager.get() works from any screen.
        PrefsManager.initialize(this)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }

    companion object {
        /** The trip search filter, applied to explore and top picks while set. */
        var filterIsApplied = false
        /**
         * Lives only in memory; a new process starts with no filter.
         */
        var retainFilter = RetainFilterData()

        /** The hotel search filter. */
        var filterIsAppliedHotel = false
        /**
         * Null until a hotel filter is set.
         */
        var retainFilterHotel: RetainFilterData? = null
    }
}
