/*
 * Turns each incoming Firebase message's data payload into a system notification that opens
 * MainActivity with the payload's type and id. On Android O and later it creates the
 * high-importance channel before posting, because notifications are posted to that channel's id.
 * Each notification gets a random id, which is also its PendingIntent request code, and the shared
 * isNotify flag is set whenever a message arrives.
 */
package com.pritario.app.helper

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R

import kotlin.random.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyFirebaseToken"
    /**
     * Shared by the channel and the builder, so both must use this same id for notifications to
     * appear on O and later.
     */
    private val ADMIN_CHANNEL_ID = "Android4Dev"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.e(TAG, "" + remoteMessage!!.notification)
        Log.e(TAG, "" + remoteMessage.data.toString())
        var message = ""
        if (remoteMessage.data.size > 0) {
            // The message stays empty when the payload has no data or no "message" key.
            message = remoteMessage.data["message"] ?: ""
        }
        var notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Running this on every message is harmless, since creating a channel whose id already
        // exists adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels(notificationManager)
        }
        // Values fall in 0 to 59999, and posting with an id already shown replaces that
        // notification.
        val randomInt = Random.nextInt(60000)
        isNotify = true
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra("type", remoteMessage.data["type"])
        intent.putExtra("id", remoteMessage.data["id"])
        // MainActivity starts in a fresh task, and any activities already in that task are
        // cleared.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Falls back to the app name only when the sender name is empty
        var title: String? = remoteMessage.data["username"]
        if (title.equals("", ignoreCase = true)) {
            title = "" + resources.getString(R.string.app_name)
        }

        // The match ignores case, so a type of "TICKET" with id "42" and message "Hi" gives
        // "Ticket #42 - Hi".
        if (remoteMessage.data["type"].equals("ticket", ignoreCase = true)) {
            message = "Ticket #" + remoteMessage.data["id"] + " - " + message
        }

        // The notification's id is the request code, so each notification keeps its own
        // PendingIntent with its own type and id.
        val pendingIntent = PendingIntent.getActivity(applicationContext, randomInt, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = androidx.core.app.NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(com.pritario.app.pmsclient.R.mipmap.notify_icon)
                .setColor(resources.getColor(com.pritario.app.pmsclient.R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(randomInt, builder.build())
    }

    /**
     * Builds the channel with lights, red light colour and vibration, and registers it under
     * ADMIN_CHANNEL_ID.
     */
    @TargetApi(26)
    private fun setupNotificationChannels(fnotificationManager: NotificationManager) {
        val adminChannelName = "notificationChannel"
        val adminChannelDescription = "ChannelDescrition"

        val adminChannel = NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        fnotificationManager.createNotificationChannel(adminChannel)
    }

    companion object {
        /**
         * Becomes true whenever a message is received, and nothing in this class sets it back to
         * false.
         */
        var isNotify = false
    }
}
