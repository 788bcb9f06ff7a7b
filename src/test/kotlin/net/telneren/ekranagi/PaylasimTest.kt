/*
 * Covers screen sharing under Robolectric with the projection classes shadowed. AnaEkran's paylas
 * button asks for projection permission, and the result starts PaylasimHizmeti, which the test
 * builds from the recorded intent. The source the service registers with SahteBilgisayar is then
 * fetched over real sockets. Further tests refuse sharing before pairing, end the share when the
 * system stops the projection, and restart one EkranSunucu to check its viewer count.
 */
package net.telneren.ekranagi

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import net.telneren.ekranagi.sahte.SahteBilgisayar
import net.telneren.ekranagi.sahte.SahteEkran
import net.telneren.ekranagi.sahte.SahteGoruntu
import net.telneren.ekranagi.sahte.SahteProjeksiyon
import net.telneren.ekranagi.sahte.SahteProjeksiyonYoneticisi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SahteProjeksiyonYoneticisi::class, SahteProjeksiyon::class, SahteGoruntu::class])
class PaylasimTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val depo get() = Depo(app)
    private val bilgisayar = SahteBilgisayar().baslat()
    private var hizmet: ServiceController<PaylasimHizmeti>? = null

    @After fun durdur() {
        hizmet?.destroy()
        bilgisayar.stop()
    }

    private fun eslesmis() {
        // Pairing is set up directly: the server gets session s1, and Depo stores the matching
        // cookie and address.
        bilgisayar.oturumlar.add("s1")
        depo.sonAdres = bilgisayar.adres
        depo.cerezYaz(bilgisayar.adres, "ea_oturum=s1")
    }

    /** Creates and starts the service that the app asked for, as Android would. */
    private fun hizmetiCalistir() {
        // Robolectric records the start intent without creating the service, so the test builds it
        // with that intent, which carries sonuc, veri and hedef.
        val niyet = shadowOf(app).nextStartedService
        assertEquals(PaylasimHizmeti::class.java.name, niyet.component?.className)
        hizmet = Robolectric.buildService(PaylasimHizmeti::class.java, niyet).create().startCommand(0, 1)
    }

    /** The app's start asks for the battery exemption: those requests are set aside first. */
    private fun AnaEkran.paylasTikla() {
        // Empties the queue of for-result starts so that the next entry is the projection request.
        while (shadowOf(this).nextStartedActivityForResult != null) continue
        findViewById<Button>(R.id.paylas).performClick()
    }

    private fun getir(adres: String): HttpURLConnection = URL(adres).openConnection() as HttpURLConnection

    @Test fun ekranPaylasilirVeBitirilir() {
        eslesmis()
        val ekran = Robolectric.buildActivity(AnaEkran::class.java).setup().get()
        val dugme = ekran.findViewById<Button>(R.id.paylas)
        assertEquals(ekran.getString(R.string.ekranimi_paylas), dugme.text)
        ekran.paylasTikla()
        val izin = shadowOf(ekran).nextStartedActivityForResult
        // Earlier service starts are cleared so that hizmetiCalistir finds PaylasimHizmeti next;
        // the permission result is RESULT_OK with an empty Intent.
        shadowOf(app).clearStartedServices()
        shadowOf(ekran).receiveResult(izin.intent, Activity.RESULT_OK, Intent())
        hizmetiCalistir()

        bekle { bilgisayar.kaynaklar.containsKey(depo.kimlik) }
        val kaynak = bilgisayar.kaynaklar.getValue(depo.kimlik)
        val jeton = kaynak.url.substringAfter("jeton=")
        // The stream URL ends in /stream.mjpg?jeton= followed by 24 characters.
        assertTrue(kaynak.url.endsWith("/stream.mjpg?jeton=$jeton") && jeton.length == 24)
        val anlik = getir(kaynak.anlik)
        assertEquals(200, anlik.responseCode)
        val jpeg = anlik.inputStream.use { it.readBytes() }
        // JPEG files begin with these three bytes; the and 0xFF turns signed bytes into values
        // from 0 to 255.
        assertEquals(listOf(0xFF, 0xD8, 0xFF), jpeg.take(3).map { it.toInt() and 0xFF })
        val renk = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.getPixel(it.width / 2, it.height / 2) }
        for (kanal in listOf(Color::red, Color::green, Color::blue)) {
            // Each channel of the centre pixel must be within 7 of SahteEkran.RENK, which allows
            // for JPEG loss.
            assertTrue(Math.abs(kanal(renk) - kanal(SahteEkran.RENK)) < 8)
        }
        // The snapshot without its query string is refused with 403, and any other path gets 404.
        assertEquals(403, getir(kaynak.anlik.substringBefore("?")).responseCode)
        assertEquals(404, getir(kaynak.anlik.replace("/anlik.jpg", "/baska")).responseCode)

        // The button label follows the service's state broadcast once the looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(ekran.getString(R.string.paylasimi_bitir), dugme.text)

        dugme.performClick()
        assertEquals(PaylasimHizmeti::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Robolectric records the stop without destroying the service, so the test destroys it
        // itself.
        hizmet!!.destroy()
        hizmet = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(ekran.getString(R.string.ekranimi_paylas), dugme.text)
        // Leaving is sent from a background thread, so the test waits for the server to drop the
        // source.
        bekle { !bilgisayar.kaynaklar.containsKey(depo.kimlik) }
        val url = URL(kaynak.anlik)
        assertThrows(ConnectException::class.java) { Socket(url.host, url.port).close() }
    }

    @Test fun eslesmedenPaylasilmazSistemBitirinceAyrilir() {
        val ekran = Robolectric.buildActivity(AnaEkran::class.java).setup().get()
        ekran.paylasTikla()
        // Without a stored cookie, paylas only shows a toast and asks for no permission.
        assertEquals(ekran.getString(R.string.paylasim_once_eslesin), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ekran).nextStartedActivityForResult)

        eslesmis()
        shadowOf(app).clearStartedServices()
        PaylasimHizmeti.baslat(app, Activity.RESULT_OK, Intent(), bilgisayar.adres)
        hizmetiCalistir()
        bekle { bilgisayar.kaynaklar.containsKey(depo.kimlik) }
        assertTrue(PaylasimHizmeti.paylasiyor)
        // The projection is ended from the system side; the service must then leave the source and
        // clear paylasiyor.
        SahteProjeksiyon.sistemDurdurur()
        bekle { !bilgisayar.kaynaklar.containsKey(depo.kimlik) }
        assertFalse(PaylasimHizmeti.paylasiyor)
    }

    @Test fun yenidenBaslayanSunucuIzleyicileriSayar() {
        val sunucu = EkranSunucu(app)
        fun izle(): InputStream {
            assertTrue(sunucu.basla(Activity.RESULT_OK, Intent()))
            return getir(sunucu.akisAdresi("127.0.0.1")).inputStream
        }
        val ilk = izle()
        // After durdur the first stream ends, and a restarted server must count the new viewer as
        // 1, not 2.
        bekle { sunucu.izleyen == 1 }
        sunucu.durdur()
        ilk.use { it.readBytes() }
        izle().use { bekle { sunucu.izleyen == 1 } }
        sunucu.durdur()
    }
}
