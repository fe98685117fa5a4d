/*
 * Mutable response holder with a status code, message and nullable SearchUserData list.
 */
package com.norrilia.model.searchuser

class SearchUser {
    var statusCode: Int? = null
    var message: String? = null
    var data: List<SearchUserData>? = null
}
