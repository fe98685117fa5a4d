/*
 * One trip entry: its images, start and end dates, title, booking id and a loader flag.
 */
package com.norrilia.model.triplisting

data class DataItem(val tripImages: TripImages? = null,
                    val _id: String? = null,
                    val endDate: String? = null,
                    val startDate: String? = null,
                    var is_loader: Boolean? = false,
                     var bookingId: String? = null,
                    val title: String? = null)
