// Stand-in for the shop's server, run by the tests: HTTPS on 127.0.0.1:443. Keeps push tokens, serves files.
package com.valvito

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DukkanSunucusu(var klasor: File = File("stubs")) {

    val tokenlar = ConcurrentHashMap<String, String>()
    private val sunucu = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val sifre = "valvito".toCharArray()
        val anahtarlar = KeyStore.getInstance(File("stubs/sunucu.p12"), sifre)
        val kmf = KeyManagerFactory.getInstance("PKIX").apply { init(anahtarlar, sifre) }
        sunucu.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        sunucu.createContext("/") { istek ->
            var govde = ByteArray(0)
            var kod = 200
            if (istek.requestMethod == "POST" && istek.requestURI.path == "/onlinesiparis/fcm_musteri_kaydet.php") {
                val form = istek.requestBody.reader().readText().split("&")
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                tokenlar[form.getValue("fcm_token")] = form.getValue("app_version")
            } else {
                val dosya = File(klasor, istek.requestURI.path)
                if (dosya.isFile) govde = dosya.readBytes() else kod = 404
            }
            istek.sendResponseHeaders(kod, 0)
            istek.responseBody.use { it.write(govde) }
        }
        sunucu.start()
    }

    fun durdur() = sunucu.stop(0)
}
