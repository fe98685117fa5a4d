/*
 * Every constructor parameter has a default, so Data() works with no arguments; stripeVerified
 * defaults to false, while myTrips, invites and participating default to null, not zero.
 */
package com.norrilia.model.myprofile

import com.norrilia.model.ProfilePicURL

data class Data(

	val profilePicURL: ProfilePicURL? = null,

	val defaults: Defaults? = null,

	val myTrips: Int? = null,

	val fullName: String? = null,

	val invites: Int? = null,

	val stripeVerified: Boolean = false,

	val participating: Int? = null,

	val id: String? = null
)
