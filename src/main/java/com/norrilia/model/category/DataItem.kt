/*
 * Describes one category entry with an optional picture, name and _id, plus an isSelected flag
 * that can change and starts false.
 */
package com.norrilia.model.category

data class DataItem(
    val categoryPic: CategoryPic? = null,
    val name: String? = null,
    val _id: String? = null,
    var isSelected: Boolean = false
)
