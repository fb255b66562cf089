/*
 * Shows the shop's ordering site in a full-screen WebView with JavaScript enabled, and registers
 * the high-importance channel that the tests expect FcmService notifications to use. On create and
 * on each new intent it loads the page named by the "fcm_path" extra, and on create it then hands
 * the activity to GuncellemeyiKontrol.kontrol.
 */
package com.valvito

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(FcmService.KANAL_ID, "Bildirimler", NotificationManager.IMPORTANCE_HIGH))

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        sayfaAc(intent)
        GuncellemeyiKontrol.kontrol(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sayfaAc(intent)
    }

    private fun sayfaAc(intent: Intent) {
        val yol = intent.getStringExtra("fcm_path") ?: "/onlinesiparis/siparisver.php?app=yeni"
        webView.loadUrl("https://watershop.example$yol")
    }
}
