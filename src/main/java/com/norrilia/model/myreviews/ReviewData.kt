/*
 * Wraps a nullable list whose review entries may themselves be null.
 */
package com.norrilia.model.myreviews

import com.norrilia.model.otherprofile.ReviewItem

class ReviewData {


    var reviews : List<ReviewItem?>? = null
}
