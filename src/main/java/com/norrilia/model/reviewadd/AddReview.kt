/*
 * Wraps one ReviewItem with a message and status code, all nullable and defaulting to null.
 */
package com.norrilia.model.reviewadd

import com.norrilia.model.otherprofile.ReviewItem

data class AddReview(
        val data: ReviewItem? = null,
        val message: String? = null,
        val statusCode: Int? = null)
