/*
 * Starts the background service once the device reports that boot has completed.
 */
package net.telneren.ekranagi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Cihaz açıldığında arka hizmeti başlatır.
class AcilisAlicisi : BroadcastReceiver() {
    override fun onReceive(baglam: Context, niyet: Intent) {
        // Any other broadcast action is ignored.
        if (niyet.action != Intent.ACTION_BOOT_COMPLETED) return
        ArkaHizmet.baslat(baglam)
    }
}
