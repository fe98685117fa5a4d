/*
 * Comment author's identifier, full name and this package's picture type.
 */
package com.norrilia.model.commentlisting

data class CommentedBy(

	val profilePicURL: ProfilePicURL? = null,

	val fullName: String? = null,

	val _id: String? = null
)
