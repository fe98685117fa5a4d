/*
 * Holds country code, email, phone number and website link as nullable strings.
 */
package com.norrilia.model.myprofile

class ContactDetails {

    var countryCode: String? = null
    var emailId: String? = null
    var phoneNumber: String? = null
    var websiteLink: String? = null

}
