/*
 * Holds a list of comment items alongside a separate count.
 */
package com.norrilia.model.commentlisting

class DataComment {
    var comments: List<DataItem>? = null
    var count: Int? = null
}
