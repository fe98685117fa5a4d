/*
 * Mutable filter values kept as strings; groupSize starts at "0", every other field empty.
 */
package com.norrilia.model

class RetainFilterData {
    var keyword: String = ""
    var destination: String = ""
    var groupSize: String = "0"
    var startDate: String = ""
    var endDate: String = ""
}
