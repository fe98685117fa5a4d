/*
 * Mutable data class pairing a question with its answer and id.
 */
package com.norrilia.model.tripdetail

data class Faq(
    var question: String? = null,
    var answer: String? = null,
    var _id: String? = null
)
