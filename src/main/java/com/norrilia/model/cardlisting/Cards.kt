/*
 * Card entry with tokens, number and date, plus nullable isDelete and isChecked flags, all
 * defaulting to null.
 */
package com.norrilia.model.cardlisting

class Cards {
    var _id: String? = null
    var soruceId: String? = null
    var isDelete: Boolean? = null
    var isChecked: Boolean? = null
    var cardToken: String? = null
    var cardNumber: String? = null
    var stipeToken: String? = null
    var date: String? = null
}
