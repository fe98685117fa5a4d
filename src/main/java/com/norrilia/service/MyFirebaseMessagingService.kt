/*
 * Turns incoming FCM data messages into system notifications that open HomeActivity.
 * onMessageReceived hands each message to sendNotification, which broadcasts
 * "refreshNotification", copies flag-specific data fields into the launch intent and decides
 * whether to post. setNotification then builds and shows the notification. For flag 9 the post is
 * skipped while ChatOneToOneFragment's static state says the same sender's chat is open.
 */
package com.norrilia.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norrilia.R
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.home.chat.chatonetoone.ChatOneToOneFragment
import com.norrilia.utils.AppConstants

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage?) {
        var pushType: String? = null
        var title: String? = null

        pushType = remoteMessage?.data?.get("flag")

        title = remoteMessage?.data?.get("message")
        val intent = Intent(this, HomeActivity::class.java)
        sendBroadcast(Intent("refreshNotification"))

        // A flag that is not an integer makes toInt throw NumberFormatException; a missing flag
        // gives null, matches no branch, and only the flag extra is added.
        when (pushType?.toInt()) {
            // Trip-related flags carry just the trip id.
            6, 8, 4, 5, 7, 10, 12 -> intent.putExtra("tripId", remoteMessage?.data?.get("tripId"))
            2, 3 -> {
                intent.putExtra(AppConstants.SENDER_ID, remoteMessage?.data?.get(AppConstants.SENDER_ID))
                intent.putExtra("image", remoteMessage?.data?.get("image"))
            }
            // Flag 9 maps the payload's sender id to userId and turns isOnline into a Boolean that
            // is true only for the exact text "true".
            9 -> {
                intent.putExtra("userId", remoteMessage?.data?.get(AppConstants.SENDER_ID))
                intent.putExtra("userName", remoteMessage?.data?.get("fullName"))
                intent.putExtra("isOnline", remoteMessage?.data?.get("isOnline") == "true")
                intent.putExtra("lastSeen", remoteMessage?.data?.get("lastSeen"))
            }
            // The payload's leftAmount is stored under the key pendingPayment, while leftAmount1
            // keeps its own name.
            11 -> {
                intent.putExtra("tripId", remoteMessage?.data?.get("tripId"))
                intent.putExtra("bookingId", remoteMessage?.data?.get("bookingId"))
                intent.putExtra("pendingPayment", remoteMessage?.data?.get("leftAmount"))
                intent.putExtra("leftInstallments", remoteMessage?.data?.get("leftInstallments"))
                intent.putExtra("leftAmount1", remoteMessage?.data?.get("leftAmount1"))
                intent.putExtra("type", remoteMessage?.data?.get("type"))
            }
        }
        // Added for every flag, including unmatched ones, as the raw string or null.
        intent.putExtra("flag", pushType)
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP clears
        // activities above an existing HomeActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        if (pushType == "9") {
            // Skip the notification while the chat with this sender is already open
            if (!ChatOneToOneFragment.messageNotification || ChatOneToOneFragment.userId != remoteMessage?.data?.get(AppConstants.SENDER_ID)) {
                setNotification(intent, title)
            }
        } else {
            setNotification(intent, title)
        }
    }

    private fun setNotification(intent: Intent, title: String?) {
        // Milliseconds truncated to Int serve as both request code and notification id, so each
        // post gets its own PendingIntent and notification instead of replacing the previous one.
        val requestID = System.currentTimeMillis().toInt()
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, requestID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The app name serves as both channel id and channel name.
        var channelId = getString(R.string.app_name)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Channels exist only from API 26; re-creating an existing channel is allowed, so this
        // runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel object named after the app
            var channel = NotificationChannel(channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel)
        }

        // The title line is always the app name; the payload message is the body text and the
        // expanded big text.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
                .setSound(defaultSoundUri)

        notificationBuilder.setSmallIcon(R.drawable.fav_icon)

        notificationBuilder.setContentIntent(pendingIntent)

        notificationManager.notify(requestID /* ID of notification */, notificationBuilder.build())
    }
}
