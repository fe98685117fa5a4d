/*
 * Holds a status code, a message and a FollowData payload, each null until set.
 */
package com.norrilia.model.followunfollow

class Follow {
    var statusCode: Int? = null
    var message: String? = null
    var data: FollowData? = null
}
