/*
 * Like result details (message, type, status code), all null by default and assignable only inside
 * the class.
 */
package com.norrilia.model

class LikeData {
     var customMessage: String? = null
        private set

     var type: String? = null
        private set

     var statusCode: Int? = null
        private set
}
