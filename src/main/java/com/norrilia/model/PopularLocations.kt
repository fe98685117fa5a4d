/*
 * Mutable response holding a status code, a message and a changeable list of location strings.
 */
package com.norrilia.model

class PopularLocations {
    var statusCode: Int? = null
    var message: String? = null
    var data: MutableList<String>? = null
}
