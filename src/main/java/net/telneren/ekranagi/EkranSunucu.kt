/*
 * Captures the screen through a mirrored virtual display into an ImageReader and keeps the newest
 * frame as JPEG bytes in sonKare. It serves that frame over a small hand-written HTTP server,
 * either as an MJPEG stream or as a single snapshot. basla binds the socket, obtains the
 * projection, registers a stop callback and sets up capture, in that order; any failure runs
 * durdur. The capture thread writes sonKare and the client threads read it. izleyiciSayisi is
 * shared between them: while it is above zero every frame is encoded, otherwise at most one frame
 * every two seconds. durdur clears calisiyor, which ends stream loops and snapshot waits, and then
 * releases every resource.
 */
package net.telneren.ekranagi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Ekranı MediaProjection ile yakalar, JPEG kareleri MJPEG akışı
 * (multipart/x-mixed-replace) olarak yerel bir HTTP uç noktasından yayınlar.
 * Her istek, rastgele üretilen jetonu adreste taşımalıdır.
 */
class EkranSunucu(private val baglam: Context) {

    /**
     * Generated once per instance as 24 picks from the 33-character pool, so it stays fixed for
     * this object's lifetime and jetonDogru compares against it.
     */
    val jeton: String = SecureRandom().let { rng ->
        val havuz = "abcdefghijkmnopqrstuvwxyz23456789"
        (1..24).map { havuz[rng.nextInt(havuz.length)] }.joinToString("")
    }

    companion object {
        const val ETIKET = "EkranAgiSunucu"
        const val ILK_PORT = 8422
        private const val PORT_DENEME = 8
        // Uzun kenar sınırı (piksel) ve JPEG sıkıştırma kalitesi.
        private const val UZUN_KENAR = 1280
        private const val JPEG_KALITE = 55
        private const val KARE_ARALIGI = 100L // ~10 fps

        /**
         * Returns the first IPv4 site-local address on an interface that is up and not loopback,
         * in enumeration order. Returns null if there is none or if enumeration throws.
         */
        fun yerelAdres(): String? {
            try {
                val arayuzler = Collections.list(NetworkInterface.getNetworkInterfaces())
                arayuzler.filter { it.isUp && !it.isLoopback }.forEach { arayuz ->
                    Collections.list(arayuz.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
                        ?.let { return it.hostAddress }
                }
            } catch (e: Exception) {
                Log.w(ETIKET, "yerel adres bulunamadi", e)
            }
            return null
        }
    }

    /**
     * Set by soketiKur to the port actually bound, from 8422 to 8429. It is read by other threads
     * when they build addresses.
     */
    @Volatile var port: Int = ILK_PORT
        private set
    val acik: Boolean get() = calisiyor.get()
    val izleyen: Int get() = izleyiciSayisi.get()

    /** Ekran paylaşımı sistem tarafından durdurulunca çağrılır. */
    var kesildi: (() -> Unit)? = null

    /**
     * Becomes true only after basla finishes every step. Stream loops and kareBekle poll it to
     * know when to stop.
     */
    private val calisiyor = AtomicBoolean(false)
    private val izleyiciSayisi = AtomicInteger(0)
    private var soket: ServerSocket? = null
    private var projeksiyon: MediaProjection? = null
    private var geriCagri: MediaProjection.Callback? = null
    private var sanalEkran: VirtualDisplay? = null
    private var okuyucu: ImageReader? = null
    private var parcacik: HandlerThread? = null

    /**
     * Replaced as a whole array, never modified in place, so akisYaz can detect a new frame by
     * reference. It is null until the first frame is encoded and again after durdur.
     */
    @Volatile private var sonKare: ByteArray? = null
    @Volatile private var sonKareZamani = 0L

    /**
     * sonuc and veri are the result of the screen-capture permission request. The method returns
     * true right away if already running, and false if the permission was refused.
     */
    fun basla(sonuc: Int, veri: Intent?): Boolean {
        if (calisiyor.get()) return true
        if (sonuc != Activity.RESULT_OK || veri == null) return false
        return try {
            soketiKur()
            val yoneticiServis = baglam.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as MediaProjectionManager
            val yeniProjeksiyon = yoneticiServis.getMediaProjection(sonuc, veri)
                ?: throw IllegalStateException("projeksiyon alinamadi")
            projeksiyon = yeniProjeksiyon
            val geri = object : MediaProjection.Callback() {
                override fun onStop() {
                    // Sistem ekran paylaşımını durdurdu; sunucuyu kapat ve haber ver.
                    Log.i(ETIKET, "paylasim sistem tarafindan durduruldu")
                    val bildir = kesildi
                    // The callback runs after teardown, so the listener already sees acik as
                    // false.
                    durdur()
                    bildir?.invoke()
                }
            }
            // onStop is delivered on the main looper, so durdur may run there at the same time as
            // client threads.
            yeniProjeksiyon.registerCallback(geri, Handler(baglam.mainLooper))
            geriCagri = geri
            yakalamayiKur(yeniProjeksiyon)
            calisiyor.set(true)
            true
        } catch (e: Exception) {
            Log.w(ETIKET, "ekran paylasimi baslatilamadi", e)
            durdur()
            false
        }
    }

    /**
     * Each release step is null-guarded and wrapped in its own try. This lets durdur run after a
     * partial start or a second time, and a failure in one step does not skip the rest.
     */
    fun durdur() {
        calisiyor.set(false)
        try { soket?.close() } catch (_: Exception) {}
        soket = null
        try { sanalEkran?.release() } catch (_: Exception) {}
        sanalEkran = null
        try { okuyucu?.close() } catch (_: Exception) {}
        okuyucu = null
        try { geriCagri?.let { projeksiyon?.unregisterCallback(it) } } catch (_: Exception) {}
        geriCagri = null
        try { projeksiyon?.stop() } catch (_: Exception) {}
        projeksiyon = null
        parcacik?.quitSafely(); parcacik = null
        sonKare = null
    }

    /** Akış adresi: http://IP:PORT/stream.mjpg?jeton=JETON */
    fun akisAdresi(yerelIp: String): String =
        "http://$yerelIp:$port/stream.mjpg?jeton=$jeton"

    fun anlikAdresi(yerelIp: String): String =
        "http://$yerelIp:$port/anlik.jpg?jeton=$jeton"

    private fun yakalamayiKur(projeksiyon: MediaProjection) {
        val yoneticiPencere = baglam.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val olcu = DisplayMetrics()
        @Suppress("DEPRECATION")
        yoneticiPencere.defaultDisplay.getRealMetrics(olcu)
        // Scales so the longer side is at most 1280 and never upscales. For a 1080×2400 screen,
        // oran = 1280/2400 ≈ 0.5333, which gives en 576 and boy 1280. Both are rounded down to
        // even numbers, with a minimum of 2.
        val oran = (UZUN_KENAR / max(1, max(olcu.widthPixels, olcu.heightPixels)).toFloat())
            .coerceAtMost(1f)
        val en = (((olcu.widthPixels * oran).toInt() / 2) * 2).coerceAtLeast(2)
        val boy = (((olcu.heightPixels * oran).toInt() / 2) * 2).coerceAtLeast(2)

        parcacik = HandlerThread("ekran-yakalama").apply { start() }
        val isleyici = Handler(parcacik!!.looper)

        // The reader holds two images. acquireLatestImage drops older ones, so a slow encode skips
        // frames instead of queueing them.
        okuyucu = ImageReader.newInstance(en, boy, PixelFormat.RGBA_8888, 2)
        okuyucu!!.setOnImageAvailableListener({ okuyan ->
            val kare = try { okuyan.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
            try {
                val simdi = System.currentTimeMillis()
                // With no viewers, frames are still encoded about every 2 s. This lets a snapshot
                // request find a recent frame without waiting.
                if (izleyiciSayisi.get() > 0 || simdi - sonKareZamani > 2000) {
                    sonKare = jpegeCevir(kare, en, boy)
                    sonKareZamani = simdi
                }
            } catch (e: Exception) {
                Log.w(ETIKET, "kare cevrilemedi", e)
            } finally {
                // Closing returns the buffer to the reader. Without this, the two slots fill up
                // and no new frames arrive.
                try { kare.close() } catch (_: Exception) {}
            }
        }, isleyici)

        sanalEkran = projeksiyon.createVirtualDisplay(
            "EkranAgi", en, boy, olcu.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            okuyucu!!.surface, null, isleyici,
        )
    }

    private fun jpegeCevir(goruntu: Image, en: Int, boy: Int): ByteArray {
        val duzlem = goruntu.planes[0]
        val tamponBoy = duzlem.rowStride - duzlem.pixelStride * en
        val genislik = en + (if (duzlem.pixelStride > 0) tamponBoy / duzlem.pixelStride else 0)
        val ham = Bitmap.createBitmap(genislik.coerceAtLeast(en), boy, Bitmap.Config.ARGB_8888)
        ham.copyPixelsFromBuffer(duzlem.buffer)
        val kirpik = if (ham.width != en) Bitmap.createBitmap(ham, 0, 0, en, boy) else ham
        val cikti = ByteArrayOutputStream()
        kirpik.compress(Bitmap.CompressFormat.JPEG, JPEG_KALITE, cikti)
        if (kirpik !== ham) kirpik.recycle()
        ham.recycle()
        return cikti.toByteArray()
    }

    /**
     * Tries ports 8422 to 8429 and stops at the first successful bind.
     */
    private fun soketiKur() {
        var sonHata: Exception? = null
        for (i in 0 until PORT_DENEME) {
            try {
                soket = ServerSocket(ILK_PORT + i)
                port = ILK_PORT + i
                sonHata = null
                break
            } catch (e: Exception) {
                sonHata = e
            }
        }
        // If all eight attempts fail, the last bind exception is thrown, and basla catches it.
        if (sonHata != null) throw sonHata

        // The accept loop ends when durdur closes the socket, because accept throws, or when soket
        // is null.
        thread(name = "ekran-soket", isDaemon = true) {
            while (true) {
                // Each connection gets its own daemon thread, with no limit on how many.
                val yuva = try { soket?.accept() ?: break } catch (e: Exception) { break }
                thread(name = "ekran-istemci", isDaemon = true) { istemciyiIsle(yuva) }
            }
        }
    }

    /**
     * Reads the request line and then discards header lines up to the blank line. The method is
     * ignored; only the path is used. The 15 s timeout ends reads from clients that never send a
     * request. The socket is closed in finally on every path.
     */
    private fun istemciyiIsle(istemci: Socket) {
        try {
            istemci.soTimeout = 15000
            istemci.tcpNoDelay = true
            val okuyucu = BufferedReader(InputStreamReader(istemci.getInputStream(), Charsets.UTF_8))
            val ilkSatir = okuyucu.readLine() ?: return
            var satir: String?
            do { satir = okuyucu.readLine() } while (satir != null && satir.isNotBlank())

            // The path is the second token of the request line. If it is missing, "/" is used,
            // which has no query and so gets 403.
            val yol = ilkSatir.split(" ").getOrNull(1) ?: "/"
            if (!jetonDogru(yol)) {
                yanitYaz(istemci.getOutputStream(), 403, "text/plain", "yetki yok".toByteArray())
                return
            }
            when {
                yol.startsWith("/stream.mjpg") -> akisYaz(istemci.getOutputStream())
                yol.startsWith("/anlik.jpg") -> {
                    // Counting as a viewer makes the capture thread encode every frame while this
                    // request waits.
                    izleyiciSayisi.incrementAndGet()
                    try {
                        val kare = kareBekle()
                        if (kare == null) yanitYaz(istemci.getOutputStream(), 503, "text/plain", "kare yok".toByteArray())
                        else yanitYaz(istemci.getOutputStream(), 200, "image/jpeg", kare)
                    } finally {
                        izleyiciSayisi.decrementAndGet()
                    }
                }
                else -> yanitYaz(istemci.getOutputStream(), 404, "text/plain", "yok".toByteArray())
            }
        } catch (_: Exception) {
            // bağlantı koptu / kapandı
        } finally {
            try { istemci.close() } catch (_: Exception) {}
        }
    }

    /**
     * Requires an exact "jeton=<token>" parameter after '?'. Other parameters may come before or
     * after it, and no URL decoding is done.
     */
    private fun jetonDogru(yol: String): Boolean {
        val soru = yol.indexOf('?')
        if (soru < 0) return false
        return yol.substring(soru + 1).split("&").any { it == "jeton=$jeton" }
    }

    /**
     * Polls up to 30 times at 100 ms each, about 3 s. Returns null early if the server stops.
     */
    private fun kareBekle(): ByteArray? {
        var bekleme = 0
        while (bekleme < 30) {
            sonKare?.let { return it }
            if (!calisiyor.get()) return null
            Thread.sleep(KARE_ARALIGI); bekleme++
        }
        return sonKare
    }

    private fun yanitYaz(cikti: OutputStream, kod: Int, tur: String, govde: ByteArray) {
        // The status line has no reason phrase. Content-Length marks the end of the body before
        // the caller closes the socket.
        val baslik = "HTTP/1.1 $kod\r\nContent-Type: $tur\r\nContent-Length: ${govde.size}\r\n" +
            "Cache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\n\r\n"
        cikti.write(baslik.toByteArray())
        cikti.write(govde)
        cikti.flush()
    }

    /**
     * Runs until calisiyor turns false or a write throws because the client left. The exception
     * reaches istemciyiIsle, which ignores it, and finally still lowers the viewer count.
     */
    private fun akisYaz(cikti: OutputStream) {
        izleyiciSayisi.incrementAndGet()
        try {
            cikti.write(
                ("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; " +
                    "boundary=ekranagikare\r\nCache-Control: no-store\r\n" +
                    "Access-Control-Allow-Origin: *\r\n\r\n").toByteArray()
            )
            cikti.flush()
            var sonGonderilen: ByteArray? = null
            var sonGonderimZamani = 0L
            while (calisiyor.get()) {
                val kare = sonKare
                val simdi = System.currentTimeMillis()
                // A frame is sent only when sonKare points to a new array, or again after 10 s
                // without one. The 100 ms sleep caps output at about 10 fps.
                if (kare != null && (kare !== sonGonderilen || simdi - sonGonderimZamani > 10000)) {
                    cikti.write(
                        ("--ekranagikare\r\nContent-Type: image/jpeg\r\n" +
                            "Content-Length: ${kare.size}\r\n\r\n").toByteArray()
                    )
                    cikti.write(kare)
                    cikti.write("\r\n".toByteArray())
                    cikti.flush()
                    sonGonderilen = kare
                    sonGonderimZamani = simdi
                }
                Thread.sleep(KARE_ARALIGI)
            }
        } finally {
            izleyiciSayisi.decrementAndGet()
        }
    }
}
