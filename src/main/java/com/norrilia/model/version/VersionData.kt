/*
 * Version fields that Gson fills from the data object of VersionMain.
 */
package com.norrilia.model.version

class VersionData {
    var __v: Int? = null
    var _id: String? = null
    var currentVersion: Int? = null
    var currentCriticalVersion: Int? = null
    var type: String? = null
}
