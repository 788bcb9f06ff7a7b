/*
 * Each 100 ms turn starts or stops services from the recorded intents and keeps one controller per
 * service class, so a repeated start reaches the same instance. It announces the computer again
 * whenever the number of discovery listeners changes. goster prints a value only when its text
 * differs from the last one printed, and each notification text is printed once.
 */
package net.telneren.ekranagi.sahte

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.net.nsd.NsdManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import net.telneren.ekranagi.AnaEkran
import net.telneren.ekranagi.ArkaHizmet
import net.telneren.ekranagi.Kesif
import net.telneren.ekranagi.PaylasimHizmeti
import net.telneren.ekranagi.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * THE START (not a test): the app run under Robolectric, its Android host here, with the stand-in
 * computer. It plays the system's part: launches AnaEkran from the launcher's intent, creates and
 * starts each service the app asks for and destroys it when the app stops it, answers the app's
 * DNS-SD discovery with the stand-in computer, and keeps the main looper running for
 * -Dekranagi.sure milliseconds, printing what the app shows as it changes. README.md runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SahteProjeksiyonYoneticisi::class, SahteProjeksiyon::class, SahteGoruntu::class])
class Baslangic {
    @Test fun calistir() {
        val app = RuntimeEnvironment.getApplication()
        val bilgisayar = SahteBilgisayar(bekleme = 5_000).baslat()
        println("bilgisayar: ${bilgisayar.adres}")
        val acilis = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val ekran = Robolectric.buildActivity(AnaEkran::class.java, acilis).setup().get()
        val hizmetler = HashMap<String, ServiceController<out Service>>()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        var dinleyiciler = 0
        val gosterilen = HashMap<String, String>()
        val bildirimler = HashSet<String>()
        fun goster(ne: String, deger: Any?) {
            val yazi = deger?.toString() ?: return
            if (gosterilen.put(ne, yazi) != yazi) println("$ne: $yazi")
        }

        val son = System.currentTimeMillis() + System.getProperty("ekranagi.sure", "20000").toLong()
        while (System.currentTimeMillis() < son) {
            generateSequence { shadowOf(app).nextStartedService }.forEach { niyet ->
                val ad = niyet.component!!.className
                hizmetler.getOrPut(ad) {
                    if (ad == ArkaHizmet::class.java.name) Robolectric.buildService(ArkaHizmet::class.java, niyet).create()
                    else Robolectric.buildService(PaylasimHizmeti::class.java, niyet).create()
                }.withIntent(niyet).startCommand(0, 1)
            }
            generateSequence { shadowOf(app).nextStoppedService }.forEach {
                hizmetler.remove(it.component!!.className)?.destroy()
            }
            val sayi = nsd.getDiscoveryListeners(Kesif.HIZMET_TURU)?.size ?: 0
            if (sayi != dinleyiciler) {
                dinleyiciler = sayi
                SahteAg.bildir(app, "Bilgisayar", "127.0.0.1", bilgisayar.listeningPort)
            }
            goster("durum", ekran.findViewById<TextView>(R.id.durum).text)
            goster("sayfa", shadowOf(ekran.findViewById<WebView>(R.id.tarayici)).lastLoadedUrl)
            ShadowAlertDialog.getLatestAlertDialog()?.let {
                goster("pencere", "${shadowOf(it).title} ${shadowOf(it).items?.joinToString(" | ")}")
            }
            goster("uyari", ShadowToast.getTextOfLatestToast())
            for (b in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
                val yazi = "${b.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${b.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                if (bildirimler.add(yazi)) println("bildirim: $yazi")
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        hizmetler.values.forEach { it.destroy() }
        bilgisayar.stop()
    }
}
