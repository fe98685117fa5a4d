/*
 * Top-level comment listing reply: status code, message and a nullable comment page.
 */
package com.norrilia.model.commentlisting

data class CommentListingResponse(

	val data: DataComment? = null,

	val message: String? = null,

	val statusCode: Int? = null
)
