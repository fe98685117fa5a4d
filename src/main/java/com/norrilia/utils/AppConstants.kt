package com.norrilia.utils

object AppConstants {
    const val APP_TOKEN = "appToken"
    const val USER_DATA = "userData"
    const val LOGIN_STATUS = "loginStatus"
    const val STRIPE_STATUS = "stripeStatus"

    /** Backend dates, always in UTC. */
    const val DATE_FORMAT_BACKEND = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    const val SENDER_ID = "senderId"
    const val RECEIVER_ID = "receiverId"
    const val MESSAGE = "message"
    const val SENT_AT = "sentAt"

    const val VIDEO_REQUEST_CODE_GALLERY = 301
    const val VIDEO_REQUEST_CODE_CAMERA = 302

    /** A trip's public page is WEB_URL followed by the trip id. */
    val WEB_URL: String = System.getProperty("norrilia.webUrl", "https://www.tripservice.example/trip/")

    /** Stripe Connect, followed by the user id as the state. */
    val STRIPE_URL_LIVE: String = System.getProperty("norrilia.stripeConnectUrl",
            "https://connect.stripe.com/oauth/authorize?response_type=code&client_id=STRIPE_CLIENT_ID&scope=read_write&state=")
    const val STRIPE_KEY_LIVE = "pk_live_PLACEHOLDER"

    /** Foursquare venues API: the explore address, credentials and version. */
    val FOURSQUARE_URL: String = System.getProperty("norrilia.foursquareUrl", "https://api.foursquare.com/v2/venues/explore")
    const val CLIENT_ID = "FOURSQUARE_CLIENT_ID"
    const val CLIENT_SECRET = "FOURSQUARE_CLIENT_SECRET"
    const val VERSION_FOURSQAURE = "20180323"
}
