/*
 * Sends requests to the server and turns each reply into a Yanit. Every public call goes through
 * istek, which sends POST with a JSON body when one is given and GET otherwise. A failed
 * connection becomes status code 0 with an empty body. Pairing runs in two steps: baglantiIste
 * returns a request id and code, then baglantiBekle uses a long wait and returns the ea_oturum
 * cookie once the status is "onaylandi". The other calls take a caller-supplied cookie and send it
 * in the Cookie header; the object keeps no state of its own.
 */
package net.telneren.ekranagi

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Sunucu API'si için istemci; yalnız sistemin HttpURLConnection'ını kullanır.
object Ag {
    const val ETIKET = "EkranAgiAg"
    private const val ZAMAN_ASIMI = 8_000
    private const val YOKLAMA_ZAMAN_ASIMI = 35_000

    /**
     * kod is 0 only when istek caught an exception, so tamam is false for it.
     */
    class Yanit(val kod: Int, val govde: String, val cerez: String?) {
        /**
         * The body is parsed again on each access; a blank or non-JSON body gives null.
         */
        val json: JSONObject?
            get() = try {
                if (govde.isBlank()) null else JSONObject(govde)
            } catch (e: Exception) {
                null
            }
        val tamam: Boolean get() = kod in 200..299
    }

    fun istek(
        adres: String,
        yol: String,
        govde: JSONObject? = null,
        cerez: String? = null,
        zamanAsimi: Int = ZAMAN_ASIMI
    ): Yanit {
        val baglanti = URL(adres + yol).openConnection() as HttpURLConnection
        return try {
            // The connect timeout stays at 8 s; only the read timeout grows, up to 35 s for long
            // polls.
            baglanti.connectTimeout = ZAMAN_ASIMI
            baglanti.readTimeout = zamanAsimi
            baglanti.requestMethod = if (govde != null) "POST" else "GET"
            if (cerez != null) baglanti.setRequestProperty("Cookie", cerez)
            if (govde != null) {
                baglanti.doOutput = true
                baglanti.setRequestProperty("Content-Type", "application/json")
                baglanti.outputStream.use {
                    it.write(govde.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val kod = baglanti.responseCode
            // errorStream can be null, and then the body falls back to "".
            val akis = if (kod in 200..299) baglanti.inputStream else baglanti.errorStream
            val metin = akis?.bufferedReader()?.use { it.readText() } ?: ""
            // Keeps only the session cookie without its attributes, so "ea_oturum=x; Path=/"
            // becomes "ea_oturum=x", which can go straight into a Cookie header.
            val yeniCerez = baglanti.headerFields["Set-Cookie"]
                ?.firstOrNull { it.startsWith("ea_oturum=") }
                ?.substringBefore(";")
            Yanit(kod, metin, yeniCerez)
        } catch (e: Exception) {
            // Every exception, including a timeout, ends up here as code 0.
            Yanit(0, "", null)
        } finally {
            baglanti.disconnect()
        }
    }

    // Eşleşme isteği başlatır. Dönüş: (istekKimliği, kod) ya da null.
    fun baglantiIste(adres: String, ad: String): Pair<String, String>? {
        val json = istek(adres, "/api/eslesme/iste", JSONObject().put("ad", ad)).json
            ?: return null
        if (!json.optBoolean("tamam")) return null
        // A missing field comes out as "" rather than null.
        return json.optString("id") to json.optString("kod")
    }

    // Eşleşme durumunu sorar; onaylandıysa oturum çerezini verir.
    fun baglantiBekle(adres: String, istekKimligi: String): String? {
        val yanit = istek(
            adres, "/api/eslesme/durum",
            JSONObject().put("id", istekKimligi),
            zamanAsimi = YOKLAMA_ZAMAN_ASIMI
        )
        val json = yanit.json ?: return null
        // This can be null even when approved, if the reply set no ea_oturum cookie.
        return if (json.optString("durum") == "onaylandi") yanit.cerez else null
    }

    // Dönüş: sunucunun cevabı; oturum geçersizse (401) null.
    fun kaydol(
        adres: String, cerez: String, kimlik: String, ad: String, ev: Boolean,
        sahip: String = "", sahipAd: String = "", kaynakAd: String = ""
    ): JSONObject? {
        val yanit = istek(
            adres, "/api/kayit",
            JSONObject().put("id", kimlik).put("ad", ad).put("ev", ev)
                .put("sahip", sahip).put("sahip_ad", sahipAd)
                .put("kaynak_ad", kaynakAd),
            cerez
        )
        if (yanit.kod == 401) return null
        // A failed connection throws instead, so that it does not read as a refused session.
        if (yanit.kod == 0) throw IOException("$adres yanit vermedi")
        // Any other non-2xx status still returns its parsed body, or null.
        return yanit.json
    }

    // Uzun yoklama; süre dolduğunda null döner.
    fun atamaBekle(adres: String, cerez: String, kimlik: String, surum: Int): JSONObject? =
        istek(
            adres, "/api/atama?id=$kimlik&surum=$surum",
            cerez = cerez, zamanAsimi = YOKLAMA_ZAMAN_ASIMI
        ).json

    // --- Kaynak ---

    fun kaynakKaydet(
        adres: String, cerez: String, kimlik: String, ad: String,
        akis: String, anlik: String = "", tur: String = "telefon"
    ): Boolean {
        val yanit = istek(
            adres, "/api/kaynak",
            JSONObject().put("id", kimlik).put("ad", ad)
                .put("url", akis).put("tur", tur).put("anlik", anlik),
            cerez
        )
        if (!yanit.tamam) {
            Log.w(ETIKET, "kaynak kaydedilemedi: ${yanit.kod} ${yanit.govde}")
        }
        // This needs a 2xx status and also "tamam": true in the body.
        return yanit.tamam && yanit.json?.optBoolean("tamam") == true
    }

    fun kaynakNabiz(adres: String, cerez: String, kimlik: String): Boolean {
        val yanit = istek(adres, "/api/kaynak/nabiz", JSONObject().put("id", kimlik), cerez)
        return yanit.tamam && yanit.json?.optBoolean("tamam") == true
    }

    /**
     * Only the HTTP status is checked; the body is ignored.
     */
    fun kaynakAyril(adres: String, cerez: String, kimlik: String): Boolean =
        istek(adres, "/api/kaynak/ayril", JSONObject().put("id", kimlik), cerez).tamam

    // Yayın isteğine onay ya da ret kararını gönderir.
    fun kararVer(
        adres: String, cerez: String, kimlik: String, istekKimligi: String, onay: Boolean
    ): Boolean {
        val yanit = istek(
            adres, "/api/yayin/karar",
            JSONObject().put("hedef", kimlik).put("id", istekKimligi).put("onay", onay),
            cerez
        )
        if (!yanit.tamam) Log.w(ETIKET, "karar gonderilemedi: ${yanit.kod}")
        // Any 2xx status counts as success, whatever the body says.
        return yanit.tamam
    }
}
