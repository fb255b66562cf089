/*
 * Receives Firebase Cloud Messaging pushes and registration tokens. Each message is reduced to a
 * title, body and link, with fallbacks when a field is missing. It is then shown as a
 * high-priority notification, and tapping it opens MainActivity with the link's path. Each new
 * token is posted to a server on a background thread, and any failure there is dropped silently.
 */
package com.valvito

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class FcmService : FirebaseMessagingService() {

    companion object {
        const val KANAL_ID = "ozberrak_musteri"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The upload runs on its own thread, so this callback returns without waiting on the
        // network.
        Thread { tokenKaydet(token) }.start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Notification-payload fields take precedence over data fields, and a message with neither
        // gets a fixed title and an empty body.
        val baslik = message.notification?.title
            ?: message.data["title"]
            ?: "Örnek Damacana"
        val mesaj = message.notification?.body
            ?: message.data["body"]
            ?: ""
        val url = message.data["url"]
            ?: "https://watershop.example/onlinesiparis/siparisver.php?app=yeni"

        bildiriGoster(baslik, mesaj, url)
    }

    private fun bildiriGoster(baslik: String, mesaj: String, url: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Only the part after the site origin is passed on, while a url from another host
            // stays whole because removePrefix leaves it unchanged.
            putExtra("fcm_path", url.removePrefix("https://watershop.example"))
        }
        // The request code is derived from the url's hash, so pending intents for different urls
        // stay distinct while repeats of one url share a slot. FLAG_ONE_SHOT lets each one fire
        // once.
        val pi = PendingIntent.getActivity(this, url.hashCode(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, KANAL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(baslik)
            .setContentText(mesaj)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mesaj))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()

        // The current time truncated to Int serves as the id, so notifications posted in different
        // milliseconds do not replace one another.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun tokenKaydet(token: String) {
        try {
            val conn = URL("https://watershop.example/onlinesiparis/fcm_musteri_kaydet.php")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The token and a fixed version label go out as a URL-encoded form body. Opening the
            // input stream afterwards makes the request complete, and any exception is swallowed
            // by the catch below.
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write("fcm_token=${Uri.encode(token)}&app_version=${Uri.encode("1.2.2")}")
            }
            conn.inputStream.close()
        } catch (_: Exception) {}
    }
}
