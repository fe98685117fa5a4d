/*
 * Mutable request body that apiAddPackageAgain sends as JSON to user/addPackage; every field is
 * nullable, and Gson leaves out any field still null.
 */
package com.norrilia.model.uploadpackage

import com.norrilia.model.createtrip.PackagesBackend

class UploadPackageMain(
        var tripId: String? = null,
        var packages: List<PackagesBackend>? = null,
        var downPayPerc: Int? = null,
        var paymentType: Int? = null,
        var installmentsNo: Int? = null,
        var cardId: String? = null,
        var totalAmount: String? = null,
        var amount: Int? = null


)
