/*
 * Robolectric tests that drive MainActivity and FcmService against a local DukkanSunucusu. They
 * check which page the WebView loads, what notification a push message produces, that a new token
 * reaches the server, and how the update dialog, APK download and install step behave. The update
 * tests share one chain: ac starts the activity, which asks the server for version data; diyalog
 * waits for the resulting dialog; guncelle accepts it; and indirilen completes the queued download
 * by hand.
 */
package com.valvito

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.messaging.RemoteMessage

import java.io.File

import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UygulamaTest {

    @get:Rule val klasor = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server with an empty
     * tokenlar; it serves the stubs folder unless surumlu repoints it.
     */
    private val sunucu = DukkanSunucusu()
    private val siparis = "/onlinesiparis/siparisver.php?app=yeni"

    /**
     * Stopping after each test frees port 443 for the next test's server.
     */
    @After fun durdur() = sunucu.durdur()

    private fun ac(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The WebView is the single child of the content frame, because MainActivity passes it
     * straight to setContentView.
     */
    private fun adres(activity: MainActivity) =
        shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

    /**
     * Polls 30 times, about 3 seconds in all, idling the main looper each round so work on other
     * threads, such as the server request, can finish; gives null if no dialog shows.
     */
    private fun diyalog(): AlertDialog? {
        repeat(30) {
            shadowOf(getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.let { return it as AlertDialog }
            Thread.sleep(100)
        }
        return null
    }

    private fun AlertDialog.yazi(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * The JSON lands at app/musteri_surum.json under the temporary root, and the server then maps
     * request paths onto that root; it must be in place before ac triggers the version request.
     */
    private fun surumlu(json: String): AlertDialog? {
        File(klasor.newFolder("app"), "musteri_surum.json").writeText(json)
        sunucu.klasor = klasor.root
        ac()
        return diyalog()
    }

    @Test fun uygulamaAcilir() {
        val acilan = ac(Intent().putExtra("fcm_path", "/a"))
        val activity = acilan.get()
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(FcmService.KANAL_ID))
        assertEquals("https://watershop.example/a", adres(activity))
        acilan.newIntent(Intent().putExtra("fcm_path", "/b"))
        assertEquals("https://watershop.example/b", adres(activity))
        // An intent without "fcm_path" falls back to the order page.
        assertEquals("https://watershop.example$siparis", adres(ac().get()))
    }

    @Test fun bildirimGosterilir() {
        val servis = Robolectric.setupService(FcmService::class.java)
        val manager = servis.getSystemService(NotificationManager::class.java)!!
        // cancelAll first so that single() sees only the notification from this message; single()
        // fails on zero or several.
        fun goster(mesaj: Bundle) = manager.run { cancelAll(); servis.onMessageReceived(RemoteMessage(mesaj)); shadowOf(this).allNotifications.single() }
        val mesaj = Bundle()
        mapOf("gcm.n.e" to "1", "gcm.n.title" to "T", "gcm.n.body" to "M", "url" to "https://watershop.example/a").forEach(mesaj::putString)
        val bildirim = goster(mesaj)
        assertEquals(FcmService.KANAL_ID, bildirim.channelId)
        assertEquals(listOf("T", "M", "M"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT).map(bildirim.extras::getString))
        val acilacak = shadowOf(bildirim.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, acilacak.component!!.className)
        assertEquals("/a", acilacak.getStringExtra("fcm_path"))
        // An empty message still yields a notification, with the default title and the order page
        // as its target.
        val bos = goster(Bundle())
        assertEquals("Örnek Damacana", bos.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(siparis, shadowOf(bos.contentIntent).savedIntent.getStringExtra("fcm_path"))
    }

    @Test fun tokenKaydedilir() {
        Robolectric.setupService(FcmService::class.java).onNewToken("a:1+2")
        // The token reaches the server asynchronously, so this waits up to about 3 seconds for it
        // to be recorded.
        repeat(30) { if (sunucu.tokenlar.isEmpty()) Thread.sleep(100) }
        assertEquals(mapOf("a:1+2" to "1.2.2"), sunucu.tokenlar)
    }

    @Test fun guncellemeSorulur() {
        ac()
        // The version data comes from the default stubs folder, and the dialog shows its version
        // name and notes.
        val dialog = diyalog()!!
        assertEquals("Güncelleme Mevcut — v1.3.0", dialog.yazi(androidx.appcompat.R.id.alertTitle))
        assertEquals("Sipariş takibi eklendi.", dialog.yazi(android.R.id.message))
        assertEquals("Sonra", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test fun zorunluGuncellemeErtelenemez() {
        // With zorunlu true the "Sonra" button is hidden and the dialog can't be cancelled; with
        // no notes in the JSON, a fixed message is shown.
        val dialog = surumlu("""{"versionCode": 7, "versionName": "2", "apkUrl": "https://x", "zorunlu": true}""")!!
        assertEquals("Yeni sürüm mevcut.", dialog.yazi(android.R.id.message))
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test fun ayniSurumdeGuncellemeYok() {
        // With versionCode 5, no dialog appears, so diyalog gives null after its full wait.
        assertNull(surumlu("""{"versionCode": 5, "versionName": "1", "apkUrl": "https://x"}"""))
    }

    /**
     * Accepting the dialog enqueues the download that indirilen then inspects.
     */
    private fun guncelle() = ac().also {
        diyalog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun indirilen(kurulabilir: Boolean): MainActivity {
        val activity = guncelle().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(kurulabilir)
        val manager = activity.getSystemService(DownloadManager::class.java)!!
        // The first row of the query is taken as the download that the click enqueued.
        val id = manager.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val istek = shadowOf(shadowOf(manager).getRequest(id))
        assertEquals("https://saha.watershop.example/app/musteri-1.3.0.apk", istek.uri.toString())
        assertEquals(File(activity.getExternalFilesDir(null), "demo-musteri-guncelleme.apk").path, istek.destination.path)
        istek.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // A completion for a foreign id (id + 1) goes first: the null check before the second
        // broadcast proves it started nothing, and only the real id may lead to an install or
        // permission step.
        for (biten in listOf(id + 1, id)) {
            assertNull(shadowOf(activity).nextStartedActivity)
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, biten))
            shadowOf(getMainLooper()).idle()
        }
        return activity
    }

    @Test fun indirilenGuncellemeKurulur() {
        val kurulum = shadowOf(indirilen(true)).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, kurulum.action)
        // The APK is shared through a content URI, from the provider authority and the
        // "guncelleme" path, rather than as a file path.
        assertEquals("content://com.ozberraksu.musteri.fileprovider/guncelleme/demo-musteri-guncelleme.apk", kurulum.data.toString())
        assertEquals("application/vnd.android.package-archive", kurulum.type)
    }

    @Test fun kapananEkranAliciyiBirakir() {
        // Destroying the activity must unregister the download-complete receiver that the accepted
        // update registered.
        assertEquals(0, shadowOf(guncelle().destroy().get().application).registeredReceivers.size)
    }

    @Test fun kurulumIzniYoksaAyarlarAcilir() {
        // Without install permission, the app asks in a dialog first, and accepting it opens the
        // unknown-sources settings for this package.
        val activity = indirilen(false)
        val dialog = diyalog()!!
        assertEquals("İzin Gerekiyor", dialog.yazi(androidx.appcompat.R.id.alertTitle))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        val ayarlar = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayarlar.action)
        assertEquals("package:com.valvito", ayarlar.data.toString())
    }
}
