/*
 * Groups a status code, message and review data, all mutable and nullable.
 */
package com.norrilia.model.myreviews

class ReviewMain {


    var statusCode : Int? = null

    var message : String? = null

    var data : ReviewData? = null
}
