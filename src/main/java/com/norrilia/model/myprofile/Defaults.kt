/*
 * Groups the terms and privacy link strings with a nested ContactDetails, all null by default.
 */
package com.norrilia.model.myprofile

class Defaults {

    var termsAndConditionLink: String? = null
    var privacyLink: String? = null
    var contactDetails: ContactDetails? = null

}
