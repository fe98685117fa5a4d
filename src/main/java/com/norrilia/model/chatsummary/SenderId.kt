/*
 * Sender identifier, last-seen time, online flag, picture and full name.
 */
package com.norrilia.model.chatsummary

import com.norrilia.model.tripdetail.ProfilePicURL

/**
 * Picture type is tripdetail's; every property defaults to null.
 */
data class SenderId(var _id: String? = null,
                    var lastSeen: String? = null,
                    var isOnline: Boolean? = null,
                    var profilePicURL: ProfilePicURL? = null,
                    var fullName: String? = null)
