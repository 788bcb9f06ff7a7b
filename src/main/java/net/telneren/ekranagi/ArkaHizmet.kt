/*
 * Runs a foreground service that finds machines through Kesif and starts one daemon watcher thread
 * per distinct address. Each watcher gets a session cookie (stored, or obtained by pairing),
 * registers with Ag.kaydol, then long-polls Ag.atamaBekle and turns any "istek" in a reply into an
 * approve/reject notification. The watchers share the izleyiciler map, the companion bulunanlar
 * map and the persistent Depo, which holds cookies and the home and last addresses. onStartCommand
 * runs the startup only once per instance, and onDestroy stops discovery and interrupts every
 * watcher.
 */
package net.telneren.ekranagi

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Ön plan hizmeti: makineleri keşfeder ve her makine için ayrı bir izleyici iş parçacığı çalıştırır.
 */
class ArkaHizmet : Service() {
    private lateinit var depo: Depo
    /**
     * Keyed by address, so each address gets at most one watcher; izleyiciBaslat checks this map
     * before creating one.
     */
    private val izleyiciler = ConcurrentHashMap<String, Izleyici>()
    private var kesif: Kesif? = null

    companion object {
        const val KANAL_DURUM = "ekranagi"
        const val KANAL_ISTEK = "ekranagi-istek"
        const val BILDIRIM_DURUM = 1
        const val BILDIRIM_ISTEK = 2
        const val BILDIRIM_ESLESME = 3
        const val EYLEM_ESLESTI = "net.telneren.ekranagi.ESLESTI"
        const val EYLEM_ONAY = "net.telneren.ekranagi.ONAY"
        const val EYLEM_RET = "net.telneren.ekranagi.RET"

        /** Bulunan makineler: adres → ad. */
        val bulunanlar = ConcurrentHashMap<String, String>()

        fun baslat(baglam: Context) {
            val niyet = Intent(baglam, ArkaHizmet::class.java)
            // From API 26, startForegroundService requires the service to call startForeground
            // promptly, and onStartCommand does that first.
            if (Build.VERSION.SDK_INT >= 26) baglam.startForegroundService(niyet)
            else baglam.startService(niyet)
        }
    }

    override fun onCreate() {
        super.onCreate()
        depo = Depo(this)
        kanallariKur()
    }

    override fun onStartCommand(niyet: Intent?, bayrak: Int, kimlik: Int): Int {
        // Called before the calisiyor check so that every start command, including repeated ones,
        // puts the service in the foreground.
        startForeground(BILDIRIM_DURUM, durumBildirimi(getString(R.string.hazir)))
        if (calisiyor) return START_STICKY   // zaten çalışıyor
        calisiyor = true
        kesif = Kesif(this) { makine -> izleyiciBaslat(makine) }.also { it.basla() }
        // The saved address is watched straight away with a placeholder Makine, so the label
        // "kayitli" is shown until discovery reports the real name.
        depo.sonAdres?.let { izleyiciBaslat(Makine("kayitli", it, "", 0), it) }
        return START_STICKY
    }

    override fun onBind(niyet: Intent?): IBinder? = null

    /** Görev kaldırılınca hizmeti kısa süre sonra yeniden başlat. */
    override fun onTaskRemoved(kok: Intent?) {
        val yeniden = Intent(applicationContext, ArkaHizmet::class.java)
        // Request code 1 with FLAG_ONE_SHOT makes the restart PendingIntent usable only once.
        val yenidenPi = PendingIntent.getService(this, 1, yeniden, PendingIntent.FLAG_ONE_SHOT or bayrakDegismez())
        val yonet = getSystemService(ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so the restart runs about 2000 ms later or at
        // the next wake-up.
        yonet.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, yenidenPi)
        super.onTaskRemoved(kok)
    }

    @Volatile private var calisiyor = false

    override fun onDestroy() {
        calisiyor = false
        kesif?.durdur()
        // Each dur() clears the watcher's flag and interrupts its thread; the map is then emptied
        // so no stale watchers stay registered.
        izleyiciler.values.forEach { it.dur() }
        izleyiciler.clear()
        super.onDestroy()
    }

    private fun izleyiciBaslat(makine: Makine, adresZorla: String? = null) {
        val adres = adresZorla ?: makine.adres
        // The display name is refreshed even for addresses already being watched; an empty name
        // falls back to the address itself.
        bulunanlar[adres] = makine.ad.ifEmpty { adres }
        if (izleyiciler.containsKey(adres)) return
        val etiket = if (makine.ad.isEmpty()) adres else makine.ad
        val izleyici = Izleyici(adres, etiket)
        izleyiciler[adres] = izleyici
        izleyici.basla()
    }

    /** Bir makineyle ömür döngüsü: (gerekirse) eşleştir → kaydol → ata → bildir. */
    private inner class Izleyici(val adres: String, val makineAd: String) {
        @Volatile var surdur = true
        var thread: Thread? = null

        fun basla() {
            // A daemon thread does not keep the process alive; its name carries the address, so
            // each watcher can be told apart.
            thread = thread(name = "izle-$adres", isDaemon = true) { dongu() }
        }

        fun dur() {
            surdur = false
            // The interrupt wakes a thread blocked in Thread.sleep, and the resulting
            // InterruptedException ends dongu.
            thread?.interrupt()  // bekleyen iş parçacığını kes
        }

        private fun dongu() {
            var geriCekil = 2_000L
            while (surdur) {
                try {
                    val cerez = cerezAl()
                    // Without a cookie the loop sleeps the current backoff and retries; `continue`
                    // skips the doubling at the bottom, so the delay stays the same.
                    if (cerez == null) { Thread.sleep(geriCekil); continue }
                    // The machine counts as home if it matches the saved home address or if no
                    // home has been recorded yet, in which case the first successful registration
                    // claims it.
                    val ev = (adres == depo.evAdres || depo.evAdres == null)
                    var durum = Ag.kaydol(adres, cerez, depo.kimlik, depo.ad, ev)
                    // A null reply means the session was rejected: the cookie is deleted and the
                    // loop restarts at once, so cerezAl starts pairing again.
                    if (durum == null) { depo.cerezSil(adres); continue }  // oturum geçersiz → eşleştir
                    if (depo.evAdres == null) depo.evAdres = adres
                    depo.sonAdres = adres
                    // After a successful registration the backoff is reset, so later failures
                    // start again from 2 s.
                    geriCekil = 2_000L
                    var surum = durum.optInt("surum", 0)
                    istegiIsle(durum)

                    while (surdur) {   // mevcut bağlantı üzerinden ata & işle — yeniden keşif yok
                        // The last seen surum is sent with each wait; a null reply or one
                        // containing "hata" leaves the inner loop, and the watcher then backs off
                        // and registers again.
                        durum = Ag.atamaBekle(adres, cerez, depo.kimlik, surum) ?: break
                        if (durum.has("hata")) break
                        surum = durum.optInt("surum", surum)
                        istegiIsle(durum)
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w(Ag.ETIKET, "$adres: ${e.message}")
                }
                if (!surdur) return
                try { Thread.sleep(geriCekil) } catch (e: InterruptedException) { break }
                // Failures double the delay, capped at 30 s: 2, 4, 8, 16, then 30 s from then on.
                geriCekil = (geriCekil * 2).coerceAtMost(30_000L)
            }
        }

        /** Bu makine için çerezi döndürür — kaydedilmiş ya da onaylanmış bir eşleştirmeden devralır. */
        private fun cerezAl(): String? {
            depo.cerez(adres)?.let { return it }
            // Pairing is attempted only for addresses in Depo's allowed set; otherwise the watcher
            // keeps retrying with no cookie.
            if (!depo.izinliMi(adres)) return null
            val (istekKimligi, kod) = Ag.baglantiIste(adres, depo.ad) ?: return null
            bildirimGoster(BILDIRIM_ESLESME, getString(R.string.eslesme_basligi),
                getString(R.string.eslesme_metni, makineAd, kod), sesli = false)
            // The post-decrement in `kalan-- > 0` allows at most six baglantiBekle calls before
            // giving up.
            var kalan = 6
            while (surdur && kalan-- > 0) {
                Ag.baglantiBekle(adres, istekKimligi)?.let { yeniCerez ->
                    depo.cerezYaz(adres, yeniCerez)
                    bildirimKaldir(BILDIRIM_ESLESME)
                    // setPackage limits the pairing broadcast to this app's own receivers.
                    sendBroadcast(Intent(EYLEM_ESLESTI).setPackage(packageName).putExtra("adres", adres))
                    return yeniCerez
                }
            }
            bildirimKaldir(BILDIRIM_ESLESME)
            return null
        }

        private fun istegiIsle(durum: JSONObject) {
            val istek = durum.optJSONObject("istek")
            // With no pending request, any request notification still showing is cancelled, so a
            // request the machine withdrew disappears.
            if (istek == null) { bildirimKaldir(BILDIRIM_ISTEK); return }
            istekBildirimi(adres,
                istek.optString("id"),
                istek.optString("kaynak_ad", "Bir bilgisayar"),
                istek.optString("isteyen", makineAd))
        }
    }

    // ---- bildirimler ----

    private fun kanallariKur() {
        // Notification channels exist only from API 26; older versions use the channel-less
        // builder in yapici.
        if (Build.VERSION.SDK_INT < 26) return
        val yonet = getSystemService(NotificationManager::class.java)
        // Each channel is created only if missing, so running this on every onCreate keeps
        // existing channel settings.
        if (yonet.getNotificationChannel(KANAL_DURUM) == null) {
            yonet.createNotificationChannel(NotificationChannel(KANAL_DURUM, getString(R.string.kanal_durum),
                NotificationManager.IMPORTANCE_LOW)
            )
        }
        if (yonet.getNotificationChannel(KANAL_ISTEK) == null) {
            yonet.createNotificationChannel(NotificationChannel(KANAL_ISTEK, getString(R.string.kanal_istek),
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = getString(R.string.kanal_istek_aciklama)
                enableVibration(true)
            })
        }
    }

    private fun durumBildirimi(metin: String): Notification {
        val dokun = PendingIntent.getActivity(this, 0, Intent(this, AnaEkran::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or bayrakDegismez())
        return yapici(KANAL_DURUM)
            .setContentTitle(getString(R.string.uygulama_adi))
            .setContentText(metin)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentIntent(dokun)
            .setOngoing(true).build()
    }

    private fun yapici(kanal: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, kanal) else Notification.Builder(this)

    private fun bildirimGoster(kimlik: Int, baslik: String, metin: String, sesli: Boolean) {
        val dokun = PendingIntent.getActivity(this, 0, Intent(this, AnaEkran::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or bayrakDegismez())
        // Audible notifications go to the high-importance request channel and silent ones to the
        // low-importance status channel.
        val bildirim = yapici(if (sesli) KANAL_ISTEK else KANAL_DURUM)
            .setContentTitle(baslik).setContentText(metin)
            .setStyle(Notification.BigTextStyle().bigText(metin))
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentIntent(dokun).setAutoCancel(true).build()
        yonetici().notify(kimlik, bildirim)
    }

    private fun istekBildirimi(adres: String, istekKimligi: String, kaynakAd: String, isteyen: String) {
        val dokun = Intent(this, AnaEkran::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("adres", adres)
        // Request code 2 keeps this PendingIntent separate from the code-0 one used by the status
        // notifications, so FLAG_UPDATE_CURRENT does not overwrite its "adres" extra.
        val dokunPi = PendingIntent.getActivity(this, 2, dokun,
            PendingIntent.FLAG_UPDATE_CURRENT or bayrakDegismez())

        fun eylem(id: Int, etiket: String, onay: Boolean): Notification.Action {
            val intent = Intent(this, KararAlicisi::class.java).apply {
                action = if (onay) EYLEM_ONAY else EYLEM_RET
                putExtra("adres", adres); putExtra("istek", istekKimligi)
            }
            // Codes 10 and 11 give approve and reject separate PendingIntents, so each keeps its
            // own action and extras.
            val pi = PendingIntent.getBroadcast(this, id, intent, bayrakDegismez() or PendingIntent.FLAG_UPDATE_CURRENT)
            return Notification.Action.Builder(null, etiket, pi).build()
        }

        val bildirim = yapici(KANAL_ISTEK)
            .setContentTitle(getString(R.string.istek_basligi, kaynakAd))
            .setContentText(getString(R.string.istek_metni, isteyen))
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentIntent(dokunPi)
            .setFullScreenIntent(dokunPi, true)   // tam ekran niyetiyle öne getir
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(eylem(10, getString(R.string.onayla), true))
            .addAction(eylem(11, getString(R.string.reddet), false))
            .build()
        // The fixed BILDIRIM_ISTEK id means a newer request, from any machine, replaces the one
        // shown before.
        yonetici().notify(BILDIRIM_ISTEK, bildirim)
    }

    private fun bildirimKaldir(kimlik: Int) = yonetici().cancel(kimlik)
    private fun yonetici() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    /**
     * FLAG_IMMUTABLE is ORed into every PendingIntent here, so apps that receive them cannot alter
     * the wrapped Intents.
     */
    private fun bayrakDegismez(): Int = PendingIntent.FLAG_IMMUTABLE
}
