/*
 * Runs at most one DNS-SD browse for HIZMET_TURU, resolves each service it reports, and hands
 * every resolved host and port to bulundu as a Makine. The dinleyici field is the only state:
 * basla sets it and starts the browse, and durdur clears it and stops the browse.
 */
package net.telneren.ekranagi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Yerel ağdaki bilgisayarları DNS-SD (NsdManager) ile bulur; çözülen her hizmeti Makine olarak bildirir.
 */
class Kesif(baglam: Context, private val bulundu: (Makine) -> Unit) {
    companion object {
        const val HIZMET_TURU = "_ekranagi._tcp"
    }

    private val nsd = baglam.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var dinleyici: NsdManager.DiscoveryListener? = null

    fun basla() {
        if (dinleyici != null) return
        val yeni = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(hizmet: NsdServiceInfo) = coz(hizmet)
            override fun onServiceLost(hizmet: NsdServiceInfo) {}
            override fun onDiscoveryStarted(tur: String) {}
            override fun onDiscoveryStopped(tur: String) {}
            override fun onStartDiscoveryFailed(tur: String, hata: Int) {
                Log.w(Ag.ETIKET, "kesif baslamadi: $hata")
                // Clearing the field lets a later basla try again, and it makes durdur return
                // without calling stopServiceDiscovery.
                dinleyici = null
            }
            override fun onStopDiscoveryFailed(tur: String, hata: Int) {}
        }
        dinleyici = yeni
        nsd.discoverServices(HIZMET_TURU, NsdManager.PROTOCOL_DNS_SD, yeni)
    }

    fun durdur() {
        val eski = dinleyici ?: return
        dinleyici = null
        // NsdManager throws IllegalArgumentException for a listener it does not hold, and that
        // case is ignored here.
        try { nsd.stopServiceDiscovery(eski) } catch (e: IllegalArgumentException) { /* zaten durmus */ }
    }

    @Suppress("DEPRECATION")
    private fun coz(hizmet: NsdServiceInfo) {
        nsd.resolveService(hizmet, object : NsdManager.ResolveListener {
            override fun onResolveFailed(h: NsdServiceInfo, hata: Int) {
                Log.w(Ag.ETIKET, "${h.serviceName} cozulemedi: $hata")
            }

            override fun onServiceResolved(h: NsdServiceInfo) {
                // A service resolved without a host is dropped and bulundu is not called.
                val ip = h.host?.hostAddress ?: return
                bulundu(Makine(h.serviceName, "http://$ip:${h.port}", h.serviceName, h.port))
            }
        })
    }
}
