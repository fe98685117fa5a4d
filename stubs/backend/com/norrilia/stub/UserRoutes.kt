/*
 * The trip backend stand-in's accounts: sign-up and login by e-mail, Facebook or mobile number, the
 * OTP, profile set-up, forgotten passwords and uploads.
 */
package com.norrilia.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

fun Backend.userRoutes() {
    route("POST", "user/registerViaEmail") { r ->
        val facebookId = r.param("facebookId")
        val mobileNo = r.param("mobileNo")
        val email = r.param("email")?.toLowerCase()
        when {
            r.param("isLogin") == "true" -> {
                val user = users.values.firstOrNull { it.str("email") == email } ?: throw ApiError(400, "No account is registered with this e-mail")
                if (passwords[user.str("_id")] != r.required("password")) throw ApiError(400, "The password is incorrect")
                signIn(user, r)
            }
            facebookId != null -> {
                val user = users.values.firstOrNull { it.str("facebookId") == facebookId }
                        ?: newUser(r, "2").apply { addProperty("facebookId", facebookId); addProperty("isFacebookLogin", true) }
                r.param("friends")?.let { user.add("friends", JsonParser().parse(it)) }
                if (r.param("fullName") != null) setUpProfile(user, r)
                signIn(user, r)
            }
            mobileNo != null -> {
                val code = r.required("countryCode")
                val user = users.values.firstOrNull { it.str("mobileNo") == mobileNo && it.str("countryCode") == code }
                        ?: newUser(r, "1").apply { addProperty("mobileNo", mobileNo); addProperty("countryCode", code) }
                sendOtp(user)
                signIn(user, r)
            }
            else -> {
                r.required("fullName")
                r.required("password")
                if (users.values.any { it.str("email") == email }) throw ApiError(400, "This e-mail is already registered")
                val user = newUser(r, "2")
                setUpProfile(user, r)
                signIn(user, r)
            }
        }
    }

    route("POST", "user/verifyMobileNo") { r ->
        val user = r.user()
        if (r.required("verificationCode") != user.str("verificationCode")) throw ApiError(400, "The code is incorrect")
        user.addProperty("isVerified", true)
        user.remove("verificationCode")
        if (user.str("profileSetUpStep") == "1") user.addProperty("profileSetUpStep", "2")
        session(user, r)
    }

    route("PUT", "user/resendVerificationCode") { r -> session(r.user().also { sendOtp(it) }, r) }

    route("POST", "user/profileSetUp") { r -> session(r.user().also { setUpProfile(it, r) }, r) }

    route("POST", "user/forgotPassword") { r ->
        val email = r.required("email").toLowerCase()
        users.values.firstOrNull { it.str("email") == email } ?: throw ApiError(400, "No account is registered with this e-mail")
        say("password reset link mailed to $email")
        mapOf("customMessage" to "A link to reset your password has been sent to $email")
    }

    // A video comes with its thumbnail image (imageToUpload) beside it.
    route("POST", "admin/uploadImagesOrVideo") { r ->
        if (r.files.isEmpty()) throw ApiError(400, "No file was sent")
        val links = r.files.mapValues { (_, upload) -> (newId() + "/" + upload.fileName).also { files[it] = upload }.let { url + "uploads/" + it } }
        val link = links["videoToUpload"] ?: links.values.first()
        val thumbnail = links["imageToUpload"] ?: link
        mapOf("original" to link, "thumbnail" to thumbnail, "thumbnail300" to thumbnail,
                "mediaType" to if ("videoToUpload" in links) "video" else "image")
    }
}

fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

private fun Backend.newUser(r: Request, step: String): JsonObject {
    val user = JsonObject()
    val id = newId()
    user.addProperty("_id", id)
    user.addProperty("profileSetUpStep", step)
    user.addProperty("isVerified", false)
    user.addProperty("stripeVerified", false)
    user.addProperty("isFacebookLogin", false)
    user.addProperty("isBlocked", false)
    user.addProperty("isDeleted", false)
    user.addProperty("instaToken", "")
    user.addProperty("registrationDate", now())
    r.param("deviceToken")?.let { user.addProperty("deviceToken", it) }
    users[id] = user
    return user
}

/** Copies the profile fields that were sent; a complete profile ends set-up (step 3). */
private fun Backend.setUpProfile(user: JsonObject, r: Request) {
    r.param("email")?.toLowerCase()?.let { email ->
        if (users.values.any { it !== user && it.str("email") == email }) throw ApiError(400, "This e-mail is already registered")
        user.addProperty("email", email)
    }
    for (field in listOf("fullName", "city", "homeTown", "bio")) r.param(field)?.let { user.addProperty(field, it) }
    r.param("profilePicURL")?.let { user.add("profilePicURL", JsonParser().parse(it)) }
    r.param("password")?.let { passwords[user.str("_id")!!] = it }
    if (user.str("fullName") != null) user.addProperty("profileSetUpStep", "3")
}

private fun Backend.sendOtp(user: JsonObject) {
    val code = (1000 + (Math.random() * 9000).toInt()).toString()
    user.addProperty("verificationCode", code)
    say("OTP for ${user.str("countryCode")}${user.str("mobileNo")}: $code")
}

/** A new session: the user with its new access token. */
private fun Backend.signIn(user: JsonObject, r: Request): JsonObject {
    val token = UUID.randomUUID().toString().replace("-", "")
    tokens[token] = user.str("_id")!!
    r.param("deviceToken")?.let { user.addProperty("deviceToken", it) }
    return user.deepCopy().apply { addProperty("accessToken", token); remove("verificationCode") }
}

/** The user as its own session sees it, with the access token that it sent. */
fun session(user: JsonObject, r: Request): JsonObject =
        user.deepCopy().apply { addProperty("accessToken", r.token); remove("verificationCode") }
