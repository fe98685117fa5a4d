/*
 * Envelope Gson parses from user/getAppVersion, wrapping VersionData with status and message.
 */
package com.norrilia.model.version

class VersionMain {
    var data: VersionData? = null
    var statusCode: Int? = null
    var message: String? = null
}
