/*
 * Groups the trending and upcoming item lists; either list may be null, which is distinct from
 * empty.
 */
package com.norrilia.model.exploretrip

data class Data(
	val trending: List<TrendingItem>?=null,
	val upcoming: List<UpcomingItem>?=null
)
