/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in preferences and registered
 * with the server, together with the stored user's id, level and targets. A message that carries a
 * notification payload is turned into a system notification. Tapping it either opens MainActivity
 * or deep-links into the navigation graph, depending on the data field "tipo". An image URL, if
 * present, is loaded synchronously through Glide before the notification is posted.
 */
package com.obrizo.swimin.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder

import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ExecutionException

class FirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FirebaseService"
        /**
         * Preference key under which the most recent token is stored.
         */
        const val PREF_TOKEN = "firebaseToken"
    }

    /**
     * Messages with only a data payload are logged and nothing is shown.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            sendNotification(it, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    /**
     * A null token does nothing. Otherwise the token is stored first and then registered, and a
     * user with null targets is sent an empty list.
     */
    private fun sendRegistrationToServer(token: String?) {
        if (token != null) {
            PreferenceHelper(this).putStringPref(PREF_TOKEN, token)
            val user = PreferenceHelper(this).getUser()
            ApiRequestHelper(this).registerToken(
                user.id.toString(),
                token,
                user.level.toString(),
                user.targets?.map { id -> id.toString() } ?: listOf()
            )
            Log.d(TAG, "sendRegistrationTokenToServer($token)")
        }
    }

    private fun sendNotification(
        notification: RemoteMessage.Notification? = null,
        payload: Map<String, String>? = null
    ) {
        // CLEAR_TOP reuses an existing MainActivity and removes any activities above it.
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // getDestination runs only when a data payload exists. Its result pairs the arguments with
        // a navigation destination id, and null falls back to a plain launch.
        val destination = payload?.run(::getDestination)
        val pendingIntent = if (destination == null) {
            // Request code 0 with FLAG_ONE_SHOT makes this intent usable only once.
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        } else {
            val args = destination.first
            NavDeepLinkBuilder(this)
                .setComponentName(MainActivity::class.java)
                .setGraph(R.navigation.mobile_navigation)
                .setDestination(destination.second)
                .setArguments(args)
                .createPendingIntent()
        }

        // The app name serves both as the channel id and as the fallback title.
        val channelId = getString(R.string.app_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notific)
            .setContentTitle(notification?.title ?: getString(R.string.app_name))
            .setContentText(notification?.body ?: "")
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // futureTarget.get() blocks until the image loads, and throws if it fails.
        var futureTarget: FutureTarget<Bitmap>? = null
        // The image is fetched on the calling thread, so posting waits for the download to finish.
        if (notification?.imageUrl != null) {
            futureTarget = Glide.with(this)
                .asBitmap()
                .load(notification.imageUrl)
                .submit()
            try {
                val bitmap = futureTarget.get()
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                )
            } catch (e: ExecutionException) {
                // shown without the picture
            }
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing the same channel id every time does not create duplicate channels.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0 means each new notification replaces the one currently shown.
        notificationManager.notify(0, notificationBuilder.build())
        // Frees the bitmap request once the notification has been posted with it.
        futureTarget?.let { Glide.with(this).clear(it) }
    }

    /**
     * Maps the payload to navigation arguments. For example, "tipo" = "training" with
     * "id_elemento" = "42" gives a bundle id=42L and nav_trainings_detail. The id must be numeric
     * for toLong, and a missing one puts a null id in the bundle. Any other "tipo" returns null.
     */
    private fun getDestination(payload: Map<String, String>): Pair<Bundle, Int>? = when (payload["tipo"]) {
        "news" -> {
            // runBlocking waits for the whole news list to come back; if no item has id
            // "id_elemento", the tap just opens MainActivity.
            val deferred = GlobalScope.async { ApiRequestHelper(this@FirebaseService).listNews() }
            // The first news item whose id string equals "id_elemento" is used.
            val news = runBlocking {
                deferred.await()
            }.find { news -> news.id == payload["id_elemento"] }
            // These keys are the arguments read by the news detail destination.
            if (news == null) null else bundleOf(
                "categoria" to news.nome_categoria,
                "data" to news.data,
                "titolo" to news.titolo,
                "testo" to news.testo,
                "immagine" to news.immagine
            ) to R.id.nav_news_detail
        }
        "training" -> {
            bundleOf("id" to payload["id_elemento"]?.toLong()) to R.id.nav_trainings_detail
        }
        else -> null
    }

}
