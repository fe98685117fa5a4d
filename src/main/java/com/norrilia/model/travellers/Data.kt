/*
 * Nullable holder for a GoingData list, two counts and an id.
 */
package com.norrilia.model.travellers

import com.norrilia.model.exploretrip.GoingData

data class Data(
    val going: ArrayList<GoingData>? = null,
    val totalGoing: Int? = null,
    val id: String? = null,
    val totalInvited: Int? = null
)
