/*
 * Fetches a JSON version file and, when its versionCode exceeds 5, shows an update dialog.
 * Accepting the dialog downloads the APK with DownloadManager into the app's external files
 * directory. The code then waits for the completion broadcast and opens the package installer
 * through a FileProvider URI. The fetch runs on a background thread and hands UI work back with
 * runOnUiThread. The receiver is removed either when its own download finishes or when the
 * activity is destroyed, whichever comes first.
 */
package com.valvito

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object GuncellemeyiKontrol {

    private const val SURUM_URL = "https://saha.watershop.example/app/musteri_surum.json"
    /**
     * FileProvider.getUriForFile only resolves files for a provider declared with this authority
     * whose paths cover the external files directory.
     */
    private const val AUTHORITY = "com.ozberraksu.musteri.fileprovider"

    /**
     * Returns immediately. A network error, bad JSON, or a missing versionCode, versionName or
     * apkUrl ends the thread with no dialog.
     */
    fun kontrol(activity: MainActivity) {
        Thread {
            try {
                val conn = URL(SURUM_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                conn.disconnect()

                val sunucuVersiyonKodu = json.getInt("versionCode")
                // For example, versionCode 5 or lower shows nothing, while 6 goes on to the
                // dialog.
                if (sunucuVersiyonKodu <= 5) return@Thread

                val yeniVersiyon = json.getString("versionName")
                val apkUrl = json.getString("apkUrl")
                // notlar and zorunlu are optional, defaulting to a generic message and false
                // respectively.
                val notlar = if (json.has("notlar")) json.getString("notlar") else "Yeni sürüm mevcut."
                val zorunlu = if (json.has("zorunlu")) json.getBoolean("zorunlu") else false

                activity.runOnUiThread {
                    guncellemeDialogGoster(activity, yeniVersiyon, apkUrl, notlar, zorunlu)
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun guncellemeDialogGoster(activity: MainActivity, versiyon: String, apkUrl: String, notlar: String, zorunlu: Boolean) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Güncelleme Mevcut — v$versiyon")
            .setMessage(notlar)
            .setPositiveButton("Güncelle") { _, _ -> apkIndir(activity, apkUrl, versiyon) }
        // For mandatory updates there is no negative button, and cancelling is disabled too, so
        // back presses and outside taps cannot dismiss the dialog.
        if (!zorunlu) dialog.setNegativeButton("Sonra", null)
        dialog.setCancelable(!zorunlu).show()
    }

    private fun apkIndir(activity: MainActivity, apkUrl: String, versiyon: String) {
        val dosyaAdi = "demo-musteri-guncelleme.apk"
        val indirmeDizini = activity.getExternalFilesDir(null)
        val apkDosya = File(indirmeDizini, dosyaAdi)
        // Any earlier file with this fixed name is removed first, so the path later handed to the
        // installer refers to this download.
        if (apkDosya.exists()) apkDosya.delete()

        val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
            setTitle("Örnek Damacana v$versiyon indiriliyor…")
            setDescription("Güncelleme hazırlanıyor")
            setDestinationInExternalFilesDir(activity, null, dosyaAdi)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = manager.enqueue(request)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // The completion broadcast arrives for every finished download, so ids other than
                // the one enqueued here are ignored.
                if (id != downloadId) return
                // Unregistering before the status check releases the receiver whether the download
                // succeeded or failed. Only STATUS_SUCCESSFUL proceeds to installation.
                ctx.unregisterReceiver(this)
                val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
                if (cursor.moveToFirst()) {
                    val durum = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    if (durum == DownloadManager.STATUS_SUCCESSFUL) kurulumBaslat(activity, apkDosya)
                }
                cursor.close()
            }
        }
        // From API 33, receivers registered at runtime must declare an export flag, because the
        // completion broadcast is sent by the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        // Covers an activity destroyed before the download finishes. runCatching absorbs the error
        // from unregistering a receiver that onReceive already removed.
        activity.lifecycle.addObserver(GenericLifecycleObserver { _, olay ->
            if (olay == Lifecycle.Event.ON_DESTROY) runCatching { activity.unregisterReceiver(receiver) }
        })
    }

    private fun kurulumBaslat(activity: MainActivity, dosya: File) {
        // Without permission to install packages, the user is sent to this app's settings page.
        // Nothing retries the install afterwards, so the update flow has to be run again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("İzin Gerekiyor")
                .setMessage("Uygulamayı güncelleyebilmek için \"Bilinmeyen kaynaklardan yükleme\" iznini açın.")
                .setPositiveButton("Ayarları Aç") { _, _ ->
                    activity.startActivity(
                        Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"))
                    )
                }
                .setNegativeButton("İptal", null)
                .show()
            return
        }
        // A content URI with a read grant lets the installer open a file inside this app's own
        // external directory.
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, dosya)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        })
    }
}
