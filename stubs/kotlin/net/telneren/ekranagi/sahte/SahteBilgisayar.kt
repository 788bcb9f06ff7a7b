/*
 * Every /api/ call except pairing needs an ea_oturum cookie listed in oturumlar, or it gets 401;
 * other paths get an HTML page naming the path. Pairing and assignment polls block on kilit for up
 * to bekleme ms and are woken by onayla, yayinIste or a decision. A screen's surum rises with each
 * change, so an /api/atama poll that sends the caller's last surum returns as soon as that value
 * is exceeded. An approved pairing is removed and answered with a new session cookie. Sources are
 * kept by id, and a heartbeat answers tamam only while its id is still kept.
 */
package net.telneren.ekranagi.sahte

import fi.iki.elonen.NanoHTTPD
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * STAND-IN for the network's computer: the server that commands the screens of a local network is
 * another program, which this machine does not have. This small HTTP server on 127.0.0.1 answers the
 * calls that the app's Ag makes, in the shapes Ag reads, and keeps real state. The operator's two
 * acts are methods: [onayla] approves a pairing code, [yayinIste] raises a broadcast request.
 *
 * @param port 0 for a free port
 * @param bekleme how long the long polls (pairing state, assignments) wait, in milliseconds
 */
class SahteBilgisayar(port: Int = 0, private val bekleme: Long = 2_000) : NanoHTTPD("127.0.0.1", port) {

    class Eslesme(val id: String, val ad: String, val kod: String) { @Volatile var onayli = false }
    class Ekran(val id: String, val ad: String, val ev: Boolean, var surum: Int, var istek: JSONObject?)
    data class Kaynak(val id: String, val ad: String, val url: String, val tur: String, val anlik: String)
    data class Karar(val hedef: String, val id: String, val onay: Boolean)

    private val kilit = Object()
    private val rastgele = SecureRandom()
    val eslesmeler = ConcurrentHashMap<String, Eslesme>()
    val oturumlar: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val ekranlar = ConcurrentHashMap<String, Ekran>()
    val kaynaklar = ConcurrentHashMap<String, Kaynak>()
    val kararlar = CopyOnWriteArrayList<Karar>()

    val adres: String get() = "http://127.0.0.1:$listeningPort"

    fun baslat(): SahteBilgisayar = apply { start(SOCKET_READ_TIMEOUT, true) }

    /** The operator approves the pairing request that shows this code. */
    fun onayla(kod: String) = synchronized(kilit) {
        eslesmeler.values.filter { it.kod == kod }.forEach { it.onayli = true }
        kilit.notifyAll()
    }

    /** A named source asks to broadcast on every registered screen; gives the request's id. */
    fun yayinIste(kaynakAd: String): String = synchronized(kilit) {
        val id = UUID.randomUUID().toString()
        ekranlar.values.forEach {
            it.istek = JSONObject().put("id", id).put("kaynak_ad", kaynakAd)
            it.surum++
        }
        kilit.notifyAll()
        id
    }

    override fun serve(oturum: IHTTPSession): Response {
        val dosyalar = HashMap<String, String>()
        if (oturum.method == Method.POST) oturum.parseBody(dosyalar)
        val govde = dosyalar["postData"]?.let { JSONObject(it) } ?: JSONObject()
        val yol = oturum.uri
        if (!yol.startsWith("/api/")) {
            return newFixedLengthResponse(Response.Status.OK, "text/html",
                "<html><body><h1>$yol</h1></body></html>")
        }
        return when (yol) {
            "/api/eslesme/iste" -> {
                val e = Eslesme(UUID.randomUUID().toString(), govde.optString("ad"),
                    String.format("%06d", rastgele.nextInt(1_000_000)))
                eslesmeler[e.id] = e
                json(JSONObject().put("tamam", true).put("id", e.id).put("kod", e.kod))
            }
            "/api/eslesme/durum" -> eslesmeDurumu(govde.optString("id"))
            else -> oturumla(oturum, yol, govde)
        }
    }

    private fun eslesmeDurumu(id: String): Response {
        val e = eslesmeler[id] ?: return json(JSONObject().put("durum", "yok"))
        bekle { e.onayli }
        if (!e.onayli) return json(JSONObject().put("durum", "bekliyor"))
        eslesmeler.remove(id)
        val yeni = UUID.randomUUID().toString()
        oturumlar.add(yeni)
        return json(JSONObject().put("durum", "onaylandi")).apply {
            addHeader("Set-Cookie", "ea_oturum=$yeni; Path=/")
        }
    }

    /** The calls that need the session cookie: 401 with {hata} for an unknown session. */
    private fun oturumla(oturum: IHTTPSession, yol: String, govde: JSONObject): Response {
        val cerez = oturum.cookies.read("ea_oturum")
        if (cerez == null || cerez !in oturumlar) {
            return json(JSONObject().put("hata", "oturum gecersiz"), Response.Status.UNAUTHORIZED)
        }
        return when (yol) {
            "/api/kayit" -> synchronized(kilit) {
                val id = govde.optString("id")
                val eski = ekranlar[id]
                val ekran = Ekran(id, govde.optString("ad"), govde.optBoolean("ev"),
                    eski?.surum ?: 1, eski?.istek)
                ekranlar[id] = ekran
                json(atama(ekran))
            }
            "/api/atama" -> {
                val ekran = ekranlar[oturum.parms["id"]]
                    ?: return json(JSONObject().put("hata", "kayit yok"), Response.Status.NOT_FOUND)
                val surum = oturum.parms["surum"]?.toIntOrNull() ?: 0
                bekle { ekran.surum > surum }
                synchronized(kilit) { json(atama(ekran)) }
            }
            "/api/yayin/karar" -> synchronized(kilit) {
                kararlar.add(Karar(govde.optString("hedef"), govde.optString("id"), govde.optBoolean("onay")))
                ekranlar[govde.optString("hedef")]?.let { it.istek = null; it.surum++ }
                kilit.notifyAll()
                json(JSONObject().put("tamam", true))
            }
            "/api/kaynak" -> {
                val k = Kaynak(govde.optString("id"), govde.optString("ad"), govde.optString("url"),
                    govde.optString("tur"), govde.optString("anlik"))
                kaynaklar[k.id] = k
                json(JSONObject().put("tamam", true))
            }
            "/api/kaynak/nabiz" -> json(JSONObject().put("tamam", kaynaklar.containsKey(govde.optString("id"))))
            "/api/kaynak/ayril" -> {
                kaynaklar.remove(govde.optString("id"))
                json(JSONObject().put("tamam", true))
            }
            else -> json(JSONObject().put("hata", "yok"), Response.Status.NOT_FOUND)
        }
    }

    private fun atama(ekran: Ekran): JSONObject =
        JSONObject().put("tamam", true).put("surum", ekran.surum).put("istek", ekran.istek)

    /** Waits until the condition holds or the long poll's time is up. */
    private fun bekle(kosul: () -> Boolean) = synchronized(kilit) {
        val son = System.currentTimeMillis() + bekleme
        while (!kosul()) {
            val kalan = son - System.currentTimeMillis()
            if (kalan <= 0) break
            kilit.wait(kalan)
        }
    }

    private fun json(j: JSONObject, durum: Response.Status = Response.Status.OK): Response =
        newFixedLengthResponse(durum, "application/json", j.toString())
}
