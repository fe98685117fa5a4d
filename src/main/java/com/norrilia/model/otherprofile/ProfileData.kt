/*
 * Profile details with reviews; as a data class it compares by value and supports copy,
 * isFollowing is its only var so it can change in place, and instaCount defaults to 0 rather than
 * null.
 */
package com.norrilia.model.otherprofile

import com.norrilia.model.tripdetail.ProfilePicURL

data class ProfileData(

    var isFollowing: Boolean? = null,

    val profilePicURL: ProfilePicURL? = null,

    val homeTown: String? = null,

    val city: String? = null,

    val bio: String? = null,

    val instaCount: Int = 0,

    val fullName: String? = null,

    val reviews: List<ReviewItem>? = null,

    val _id: String? = null
)
