/*
 * Thumbnail and original picture strings, both nullable, used by CommentedBy.
 */
package com.norrilia.model.commentlisting

data class ProfilePicURL(

	val thumbnail: String? = null,

	val original: String? = null
)
