/*
 * Drives AnaEkran under Robolectric with values written through Depo beforehand. It checks which
 * URL the WebView loads and with which cookie, the pairing broadcast, the menu's six items and the
 * back key. It also checks how DNS-SD finds from SahteAg reach both the screen and
 * ArkaHizmet.bulunanlar. That map outlives each test, so it is cleared before each one, and any
 * ArkaHizmet started is destroyed afterwards.
 */
package net.telneren.ekranagi

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import net.telneren.ekranagi.sahte.SahteAg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnaEkranTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new Depo is created on every read; the tests rely on all instances seeing the same stored
     * values.
     */
    private val depo get() = Depo(app)
    private val adres = "http://salon.local:8431"
    private var hizmet: ServiceController<ArkaHizmet>? = null

    @Before fun temizle() = ArkaHizmet.bulunanlar.clear()

    @After fun durdur() { hizmet?.destroy() }

    private fun ac(): AnaEkran = Robolectric.buildActivity(AnaEkran::class.java).setup().get()
    private fun AnaEkran.tarayici() = shadowOf(findViewById<WebView>(R.id.tarayici))
    private fun arkaHizmet() {
        hizmet = Robolectric.buildService(ArkaHizmet::class.java).create().startCommand(0, 1)
    }

    @Test fun acilisBilinenAdresiCereziyleAcar() {
        depo.sonAdres = adres
        depo.cerezYaz(adres, "ea_oturum=abc")
        val ekran = ac()
        assertEquals("$adres/?id=${depo.kimlik}", ekran.tarayici().lastLoadedUrl)
        assertEquals(ekran.getString(R.string.baglaniliyor, adres), ekran.findViewById<TextView>(R.id.durum).text)
        assertTrue(CookieManager.getInstance().getCookie(adres).contains("ea_oturum=abc"))
        assertTrue(ekran.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        assertTrue(ekran.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        val sistem = shadowOf(app)
        assertEquals(ArkaHizmet::class.java.name, sistem.nextStartedService.component?.className)
        // Takes every started activity off the queue and counts the battery exemption requests, so
        // a second call counts only the requests made since the first.
        fun pilSorulari() = generateSequence { sistem.nextStartedActivity }
            .count { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals(1, pilSorulari())
        ac()
        assertEquals("the battery exemption is asked once", 0, pilSorulari())
    }

    @Test fun eslesmeYayinindaSayfaCereziyleYenidenAcilir() {
        val ofis = "http://ofis.local:8432"
        depo.sonAdres = ofis
        ac()
        assertNull(CookieManager.getInstance().getCookie(ofis))
        depo.cerezYaz(ofis, "ea_oturum=yeni")
        app.sendBroadcast(Intent(ArkaHizmet.EYLEM_ESLESTI).setPackage(app.packageName).putExtra("adres", ofis))
        // The broadcast is delivered on the main looper, which must run before the cookie is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CookieManager.getInstance().getCookie(ofis).contains("ea_oturum=yeni"))
    }

    @Test fun menuAltiSecenegiAcar() {
        val ekran = ac()
        val menu = ekran.findViewById<Button>(R.id.menu)
        menu.performClick()
        // Without sonAdres the menu button opens no dialog; once sonAdres is set, the same button
        // opens it.
        assertNull("no known address: no menu", ShadowAlertDialog.getLatestAlertDialog())
        depo.sonAdres = adres
        fun sec(no: Int) {
            menu.performClick()
            val pencere = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertTrue(pencere.title.endsWith("· 1.0"))
            pencere.clickOnItem(no)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Items 0 to 3 load these paths under the known address, item 4 reloads the page, and item
        // 5 starts a new search announced by a toast.
        listOf("/?id=${depo.kimlik}", "/panel", "/toplanti", "/yardim").forEachIndexed { no, yol ->
            sec(no)
            assertEquals(adres + yol, ekran.tarayici().lastLoadedUrl)
        }
        sec(4)
        assertEquals(1, ekran.tarayici().reloadInvocations)
        sec(5)
        assertEquals(ekran.getString(R.string.bilgisayar_araniyor), ShadowToast.getTextOfLatestToast())
    }

    @Test fun geriTusuGecmisteGeriGiderIlkSayfadaCikar() {
        depo.sonAdres = adres
        val ekran = ac()
        // With history, the back key goes back and keeps the activity open; without history, back
        // finishes the activity.
        ekran.tarayici().setCanGoBack(true)
        assertTrue(ekran.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, ekran.tarayici().goBackInvocations)
        assertFalse(ekran.isFinishing)
        ekran.tarayici().setCanGoBack(false)
        @Suppress("DEPRECATION") ekran.onBackPressed()
        assertTrue(ekran.isFinishing)
    }

    @Test fun kesifIlkBulunaniAcarVeArkaHizmeteListeler() {
        val ekran = ac()
        arkaHizmet()
        // No looper run is needed here: SahteAg calls the listeners directly, and the first find
        // is loaded at once and listed under its base address.
        SahteAg.bildir(app, "Salon", "127.0.0.1", 8431)
        val bulunan = "http://127.0.0.1:8431"
        assertEquals("$bulunan/?id=${depo.kimlik}", ekran.tarayici().lastLoadedUrl)
        assertEquals("Salon", ArkaHizmet.bulunanlar[bulunan])
    }

    @Test fun adresYoksaSecimDortSaniyeSonraSunulurVeSecilenAcilir() {
        arkaHizmet()
        // Both computers are found before the screen opens and no sonAdres is set, so the screen
        // offers a choice instead of opening one.
        SahteAg.bildir(app, "Salon", "127.0.0.1", 8431)
        SahteAg.bildir(app, "Ofis", "127.0.0.1", 8432)
        depo.cerezYaz("http://127.0.0.1:8431", "ea_oturum=abc")
        val ekran = ac()
        val dongu = shadowOf(Looper.getMainLooper())
        // After 3900 ms there is no dialog, and 100 ms more brings it, so the choice appears at
        // 4000 ms.
        dongu.idleFor(Duration.ofMillis(3900))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        dongu.idleFor(Duration.ofMillis(100))
        val pencere = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Ofis comes first although it was found second; the address with a stored cookie is
        // marked with two spaces and ✓.
        assertEquals(listOf("Ofis", "Salon  ✓"), pencere.items.map { it.toString() })
        pencere.clickOnItem(0)
        val ofis = "http://127.0.0.1:8432"
        // Choosing an item allows that address, saves it as sonAdres, reports that approval is
        // awaited, and loads it.
        assertTrue(depo.izinliMi(ofis))
        assertEquals(ofis, depo.sonAdres)
        assertEquals(ekran.getString(R.string.eslesme_onay_bekleniyor, "Ofis"), ShadowToast.getTextOfLatestToast())
        assertEquals("$ofis/?id=${depo.kimlik}", ekran.tarayici().lastLoadedUrl)
    }
}
