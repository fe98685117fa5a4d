/*
 * Immutable comment response carrying one DataItem, a message and a status code, each defaulting
 * to null.
 */
package com.norrilia.model

import com.norrilia.model.commentlisting.DataItem

data class PostComment (val data: DataItem? = null,

                        val message: String? = null,

                        val statusCode: Int? = null)
