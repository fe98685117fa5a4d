/*
 * Splits payment entries into a pending list and a list of all entries.
 */
package com.norrilia.model.paymenthistory

class PaymentDatum {
    var pending: List<Pending>? = null
    var all: List<AllData>? = null
}
