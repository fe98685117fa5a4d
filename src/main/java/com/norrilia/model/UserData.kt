/*
 * Holds one user's profile and account values as an immutable data class, so instances compare by
 * value and can be changed only by making a copy.
 */
package com.norrilia.model

/**
 * Every parameter has a default, so an instance can be built from any subset of the fields. All
 * fields except stripeVerified are nullable and default to null; stripeVerified is never null and
 * defaults to false.
 */
data class UserData(
    val instaToken: String? = null,
    val bio: String? = null,
    val homeTown: String? = null,
    val isVerified: Boolean? = null,
    val city: String? = null,
    val facebookId: String? = null,
    val isBlocked: Boolean? = null,
    val isFacebookLogin: Boolean? = null,
    val stripeVerified: Boolean = false,
    val fullName: String? = null,
    val mobileNo: String? = null,
    val accessToken: String? = null,
    val instagramMedia: List<Any>? = null,
    val profileSetUpStep: String? = null,
    val verificationCode: Any? = null,
    val isDeleted: Boolean? = null,
    val profilePicURL: ProfilePicURL? = null,
    val review: List<Any>? = null,
    val countryCode: String? = null,
    val V: Int? = null,
    val registrationDate: String? = null,
    val _id: String? = null,
    val email: String? = null
)
