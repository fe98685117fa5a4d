/*
 * Holds a status code and a type string, both null until assigned.
 */
package com.norrilia.model.followunfollow

class FollowData {
    var statusCode: Int? = null
    var type: String? = null
}
