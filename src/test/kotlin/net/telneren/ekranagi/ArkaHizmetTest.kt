/*
 * Runs ArkaHizmet against a SahteBilgisayar whose long polls wait 500 ms. Pairing happens only for
 * an allowed address and shows its code in a notification. Registration records the screen, a
 * broadcast request raises a notification with two actions, and a dropped session removes the
 * stored cookie. It also covers KararAlicisi, which sends decisions and opens AnaEkran on
 * approval, and AcilisAlicisi, which starts the service only on boot.
 */
package net.telneren.ekranagi

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import net.telneren.ekranagi.sahte.SahteBilgisayar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ArkaHizmetTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val depo get() = Depo(app)
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which durdur
     * stops.
     */
    private val bilgisayar = SahteBilgisayar(bekleme = 500).baslat()
    private var hizmet: ServiceController<ArkaHizmet>? = null

    @Before fun temizle() = ArkaHizmet.bulunanlar.clear()

    @After fun durdur() {
        hizmet?.destroy()
        bilgisayar.stop()
    }

    private fun arkaHizmet() {
        depo.sonAdres = bilgisayar.adres
        hizmet = Robolectric.buildService(ArkaHizmet::class.java).create().startCommand(0, 1)
    }

    private fun bildirim(kimlik: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(kimlik)

    private fun Notification.yazi(anahtar: String) = extras.getCharSequence(anahtar).toString()

    @Test fun izinliBilgisayarlaEslesirIzinsizdenIstemez() {
        arkaHizmet()
        // 600 ms is longer than one 500 ms long poll, which gives enough time for a pairing
        // request that must not come.
        Thread.sleep(600)
        assertTrue("not allowed: no pairing request", bilgisayar.eslesmeler.isEmpty())
        depo.izinVer(bilgisayar.adres)
        bekle { bildirim(ArkaHizmet.BILDIRIM_ESLESME) != null }
        // single fails unless exactly one pairing request was made; that request's code must end
        // the notification text.
        val kod = bilgisayar.eslesmeler.values.single().kod
        assertTrue(bildirim(ArkaHizmet.BILDIRIM_ESLESME)!!.yazi(Notification.EXTRA_TEXT).endsWith(kod))
        // Approval ends the waiting status poll with onaylandi and a new ea_oturum cookie. The
        // service must then store the cookie, broadcast EYLEM_ESLESTI with the address, and remove
        // the pairing notification.
        bilgisayar.onayla(kod)
        bekle {
            shadowOf(app).broadcastIntents.any {
                it.action == ArkaHizmet.EYLEM_ESLESTI && it.getStringExtra("adres") == bilgisayar.adres
            }
        }
        val cerez = depo.cerez(bilgisayar.adres)!!
        assertTrue(cerez.removePrefix("ea_oturum=") in bilgisayar.oturumlar)
        assertNull(bildirim(ArkaHizmet.BILDIRIM_ESLESME))
    }

    @Test fun kaydolurIstegiBildirirGecersizOturumdaCereziSiler() {
        bilgisayar.oturumlar.add("s1")
        depo.cerezYaz(bilgisayar.adres, "ea_oturum=s1")
        arkaHizmet()
        // evAdres becoming the server's address marks the registration; the server must hold the
        // Depo name with ev set.
        bekle { depo.evAdres == bilgisayar.adres }
        val ekran = bilgisayar.ekranlar.getValue(depo.kimlik)
        assertEquals(depo.ad, ekran.ad)
        assertTrue(ekran.ev)

        // yayinIste bumps surum on every registered screen, which ends the service's assignment
        // poll and delivers the request.
        val istekKimligi = bilgisayar.yayinIste("Salon")
        bekle { bildirim(ArkaHizmet.BILDIRIM_ISTEK) != null }
        val istek = bildirim(ArkaHizmet.BILDIRIM_ISTEK)!!
        assertEquals(app.getString(R.string.istek_basligi, "Salon"), istek.yazi(Notification.EXTRA_TITLE))
        assertEquals(listOf(app.getString(R.string.onayla), app.getString(R.string.reddet)),
            istek.actions.map { it.title.toString() })
        // decided elsewhere: the request is gone, and so is its notification
        Ag.kararVer(bilgisayar.adres, "ea_oturum=s1", depo.kimlik, istekKimligi, false)
        bekle { bildirim(ArkaHizmet.BILDIRIM_ISTEK) == null }

        // With no sessions left every call answers 401, after which the service must delete the
        // stored cookie.
        bilgisayar.oturumlar.clear()
        bekle { depo.cerez(bilgisayar.adres) == null }
    }

    @Test fun kararAlicisiKarariGonderirOnaydaAnaEkraniAcar() {
        bilgisayar.oturumlar.add("s1")
        val alici = KararAlicisi()
        app.registerReceiver(alici, IntentFilter(ArkaHizmet.EYLEM_ONAY).apply { addAction(ArkaHizmet.EYLEM_RET) },
            Context.RECEIVER_NOT_EXPORTED)
        fun karar(eylem: String) {
            app.sendBroadcast(Intent(eylem).setPackage(app.packageName).putExtra("adres", bilgisayar.adres).putExtra("istek", "i1"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This first approval is sent with no stored cookie and never reaches kararlar, which ends
        // up holding only the rejection and the second approval.
        karar(ArkaHizmet.EYLEM_ONAY)
        depo.cerezYaz(bilgisayar.adres, "ea_oturum=s1")
        karar(ArkaHizmet.EYLEM_RET)
        // The broadcast stays open, keeping the process alive, until the decision has been sent.
        val yayin = shadowOf(shadowOf(alici).originalPendingResult)
        bekle { yayin.future.isDone }
        assertEquals(1, bilgisayar.kararlar.size)
        karar(ArkaHizmet.EYLEM_ONAY)
        bekle { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(listOf(SahteBilgisayar.Karar(depo.kimlik, "i1", false), SahteBilgisayar.Karar(depo.kimlik, "i1", true)),
            bilgisayar.kararlar.toList())
        val acilan = shadowOf(app).nextStartedActivity
        assertEquals(AnaEkran::class.java.name, acilan.component?.className)
        assertEquals(bilgisayar.adres, acilan.getStringExtra("adres"))
        assertNull("a rejection opens nothing", shadowOf(app).nextStartedActivity)
    }

    @Test fun acilisAlicisiYalnizAcilistaBaslatir() {
        // An action other than ACTION_BOOT_COMPLETED starts nothing.
        AcilisAlicisi().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
        AcilisAlicisi().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ArkaHizmet::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
