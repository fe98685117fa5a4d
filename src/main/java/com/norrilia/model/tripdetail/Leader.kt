/*
 * Mutable holder for a person's image, id, name, profession, description and one question-answer
 * pair.
 */
package com.norrilia.model.tripdetail

class Leader(
        var image: ProfilePicURL? = null,
        var _id: String? = null,
        var question: String? = null,
        var answer: String? = null,
        var desc: String? = null,
        var profession: String? = null,
        var name: String? = null
)
