/*
 * Keeps one EkranSunucu per share inside a foreground service: onStartCommand starts it from the
 * projection result in the intent, and a daemon thread registers the stream with the target and
 * sends heartbeats. The sunucu field is shared state: the heartbeat thread compares it by identity
 * to know when to stop, and kapat clears it first. As a result, onDestroy, kesildi and a failed
 * registration all end in the same single teardown.
 */
package net.telneren.ekranagi

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Ekran paylaşımı için ön plan hizmeti (mediaProjection): EkranSunucu'yu çalıştırır, akışı hedef
 * bilgisayara kaynak olarak kaydeder, nabız gönderir; durunca ayrılır ve sunucuyu kapatır.
 */
class PaylasimHizmeti : Service() {
    companion object {
        const val EYLEM_DURUM = "net.telneren.ekranagi.PAYLASIM_DURUM"
        private const val BILDIRIM = 4
        private const val NABIZ_ARALIGI = 10_000L

        /** Ekran paylaşılırken true. */
        @Volatile var paylasiyor = false
            private set

        fun baslat(baglam: Context, sonuc: Int, veri: Intent, hedef: String?) {
            val niyet = Intent(baglam, PaylasimHizmeti::class.java)
                .putExtra("sonuc", sonuc).putExtra("veri", veri).putExtra("hedef", hedef)
            // From API 26 this start obliges the service to call startForeground soon, which
            // onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= 26) baglam.startForegroundService(niyet)
            else baglam.startService(niyet)
        }

        fun durdur(baglam: Context) {
            baglam.stopService(Intent(baglam, PaylasimHizmeti::class.java))
        }
    }

    private var sunucu: EkranSunucu? = null
    private var hedef: String? = null

    override fun onStartCommand(niyet: Intent?, bayrak: Int, kimlik: Int): Int {
        // Android 14 wants the service in the foreground before the projection is taken.
        startForeground(BILDIRIM, bildirim())
        // A repeated start during a share keeps the server that is already running.
        if (sunucu != null) return START_NOT_STICKY
        val adres = niyet?.getStringExtra("hedef")
        @Suppress("DEPRECATION")
        val veri = niyet?.getParcelableExtra<Intent>("veri")
        val yeni = EkranSunucu(this)
        yeni.kesildi = { bitir() }
        // sonuc falls back to 0 when the extra is missing; a missing target or a failed basla ends
        // the service with a toast.
        if (adres == null || !yeni.basla(niyet.getIntExtra("sonuc", 0), veri)) {
            basarisiz()
            return START_NOT_STICKY
        }
        // These fields are set only after basla succeeds, so kapat has nothing to undo after a
        // failed start.
        sunucu = yeni
        hedef = adres
        paylasiyor = true
        durumYay()
        thread(name = "paylasim", isDaemon = true) { kaydetVeNabiz(yeni, adres) }
        return START_NOT_STICKY
    }

    override fun onBind(niyet: Intent?): IBinder? = null

    override fun onDestroy() {
        kapat()
        super.onDestroy()
    }

    /** Akışı kaynak olarak kaydeder, sonra paylaşım sürdükçe nabız gönderir. */
    private fun kaydetVeNabiz(s: EkranSunucu, adres: String) {
        val depo = Depo(this)
        val ip = EkranSunucu.yerelAdres()
        val cerez = depo.cerez(adres)
        fun kaydet() = ip != null && cerez != null &&
            Ag.kaynakKaydet(adres, cerez, depo.kimlik, depo.ad, s.akisAdresi(ip), s.anlikAdresi(ip))
        if (!kaydet()) {
            // The failure is handled on the main thread, and only if this server is still the
            // current one, so a share that has already stopped is not ended twice.
            Handler(mainLooper).post { if (sunucu === s) basarisiz() }
            return
        }
        while (sunucu === s) {
            try { Thread.sleep(NABIZ_ARALIGI) } catch (e: InterruptedException) { return }
            // This is checked again after the sleep because kapat may have run during it. The
            // cerez!! below cannot fail: kaydet returned true earlier, and that requires a
            // non-null cookie.
            if (sunucu !== s) return
            // A refused heartbeat means the computer forgot the source: register it again.
            if (!Ag.kaynakNabiz(adres, cerez!!, depo.kimlik)) kaydet()
        }
    }

    private fun basarisiz() {
        Toast.makeText(this, R.string.paylasim_basarisiz, Toast.LENGTH_LONG).show()
        bitir()
    }

    private fun bitir() {
        kapat()
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    /** Kaynaktan ayrılır, sunucuyu kapatır ve ana ekrana haber verir; ikinci çağrı bir şey yapmaz. */
    private fun kapat() {
        val s = sunucu ?: return
        val adres = hedef ?: return
        // This is cleared before anything else, so the heartbeat loop ends on its next check and a
        // second kapat stops at the first line.
        sunucu = null
        paylasiyor = false
        s.durdur()
        val depo = Depo(this)
        // Leaving is sent on its own daemon thread so that teardown does not wait on the network;
        // with no stored cookie nothing is sent.
        depo.cerez(adres)?.let { cerez -> thread(isDaemon = true) { Ag.kaynakAyril(adres, cerez, depo.kimlik) } }
        durumYay()
    }

    private fun durumYay() = sendBroadcast(Intent(EYLEM_DURUM).setPackage(packageName))

    private fun bildirim(): Notification {
        val yapici = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, ArkaHizmet.KANAL_DURUM)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return yapici.setContentTitle(getString(R.string.uygulama_adi))
            .setContentText(getString(R.string.paylasimi_bitir))
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setOngoing(true).build()
    }
}
