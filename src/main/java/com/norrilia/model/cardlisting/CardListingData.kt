/*
 * Card record linking a user and stripeUserId to last four digits, type, token, creation time, and
 * deletion and default flags.
 */
package com.norrilia.model.cardlisting

/**
 * Every constructor parameter defaults to null.
 */
class CardListingData(var _id: String? = null,
                     var cards: Cards? = null,
                     var userId: String? = null,
                     var stripeUserId: String? = null,
                     var lastFourDigit: String? = null,
                     var cardType: String? = null,
                     var cardToken: String? = null,
                     var createdOn: String? = null,
                     var isDeleted: Boolean? = null,
                      var defaultStatus: Boolean? = null)
