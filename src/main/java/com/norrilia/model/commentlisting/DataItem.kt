/*
 * One comment with text, identifier, author, commentedOn, and a commentCount kept as String.
 */
package com.norrilia.model.commentlisting

data class DataItem(

	val commentedOn: String? = null,

	val comment: String? = null,

	val _id: String? = null,

	val commentCount: String? = null,

	val commentedBy: CommentedBy? = null
)
