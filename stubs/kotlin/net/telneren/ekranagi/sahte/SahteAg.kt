/*
 * Delivers the found and resolved callbacks synchronously on the caller's thread, so their effects
 * show once bildir returns.
 */
package net.telneren.ekranagi.sahte

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import net.telneren.ekranagi.Kesif
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN for the local network's DNS-SD answers: tells each discovery listener that the app has
 * given NsdManager (Robolectric's shadow keeps them) of a computer, then answers its resolution.
 */
object SahteAg {
    fun bildir(baglam: Context, ad: String, ip: String, port: Int) {
        val nsd = shadowOf(baglam.getSystemService(NsdManager::class.java))
        val hizmet = NsdServiceInfo().apply { serviceName = ad; serviceType = Kesif.HIZMET_TURU }
        nsd.getDiscoveryListeners(Kesif.HIZMET_TURU)?.forEach { it.onServiceFound(hizmet) }
        val cozulen = NsdServiceInfo().apply {
            serviceName = ad; serviceType = Kesif.HIZMET_TURU
            @Suppress("DEPRECATION")
            host = InetAddress.getByName(ip)
            this.port = port
        }
        nsd.getResolveListeners(hizmet)?.forEach { it.onServiceResolved(cozulen) }
    }
}
