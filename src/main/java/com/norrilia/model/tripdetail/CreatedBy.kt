/*
 * Immutable holder of a picture, full name, lastSeen text and id.
 */
package com.norrilia.model.tripdetail

data class CreatedBy(
    val profilePicURL: ProfilePicURL? = null,
    val fullName: String? = null,
    val lastSeen: String? = null,
    val _id: String? = null
)
