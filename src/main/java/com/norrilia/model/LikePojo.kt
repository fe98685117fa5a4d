/*
 * Like response pairing a message and status code with nested LikeData, all externally read-only.
 */
package com.norrilia.model

class LikePojo {
     var message: String? = null
        private set

     var data: LikeData? = null
        private set

     var statusCode: Int? = null
        private set
}
