/*
 * Checks Ag's failure paths. A blank or broken body gives a null json, and a closed port gives
 * code 0 from istek but an IOException from kaydol. Against SahteBilgisayar, an unknown session
 * makes kaydol return null and kaynakKaydet return false, and a 2xx page without tamam also makes
 * kaynakKaydet return false.
 */
package net.telneren.ekranagi

import java.io.IOException
import java.net.ServerSocket
import net.telneren.ekranagi.sahte.SahteBilgisayar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgTest {
    @Test fun hataYollari() {
        assertNull(Ag.Yanit(200, " ", null).json)
        assertNull(Ag.Yanit(200, "{bozuk", null).json)

        // Binding port 0 picks a free port, and closing the socket at once leaves that port with
        // nothing listening.
        val kapali = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertEquals(0, Ag.istek(kapali, "/").kod)
        assertThrows(IOException::class.java) { Ag.kaydol(kapali, "ea_oturum=s1", "e1", "Ekran", true) }

        val bilgisayar = SahteBilgisayar().baslat()
        try {
            bilgisayar.oturumlar.add("s1")
            assertNull(Ag.kaydol(bilgisayar.adres, "ea_oturum=yok", "e1", "Ekran", true))
            fun kaynak(adres: String, cerez: String) = Ag.kaynakKaydet(adres, cerez, "e1", "Ekran", "http://x/stream.mjpg")
            assertFalse("401", kaynak(bilgisayar.adres, "ea_oturum=yok"))
            assertFalse("2xx without tamam", kaynak(bilgisayar.adres + "/sayfa", "ea_oturum=s1"))
            assertTrue(kaynak(bilgisayar.adres, "ea_oturum=s1"))
        } finally {
            bilgisayar.stop()
        }
    }
}
