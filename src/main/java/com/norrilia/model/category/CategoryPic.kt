/*
 * Holds two optional image strings for a category, a thumbnail and an original, both null by
 * default.
 */
package com.norrilia.model.category

data class CategoryPic(
    val thumbnail: String? = null,
    val original: String? = null
)
