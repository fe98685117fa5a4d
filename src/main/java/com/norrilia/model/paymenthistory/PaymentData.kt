/*
 * Top-level payment reply: status code, message and one nested payload, all nullable.
 */
package com.norrilia.model.paymenthistory

class PaymentData {
    var statusCode: Int? = null
    var message: String? = null
    var data: PaymentDatum? = null
}
