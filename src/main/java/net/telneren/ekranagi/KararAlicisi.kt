package net.telneren.ekranagi

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Bildirimden gelen kabul / ret kararını işler.
 * Kabul edilirse ana ekran, karşı adresle birlikte açılır.
 */
class KararAlicisi : BroadcastReceiver() {
    override fun onReceive(baglam: Context, niyet: Intent) {
        // Broadcasts missing either extra are ignored.
        val adres = niyet.getStringExtra("adres") ?: return
        val istek = niyet.getStringExtra("istek") ?: return
        val kabul = niyet.action == ArkaHizmet.EYLEM_ONAY
        val depo = Depo(baglam)
        // Without a stored cookie for the address, nothing is sent and the notification stays.
        val cerez = depo.cerez(adres) ?: return

        (baglam.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(ArkaHizmet.BILDIRIM_ISTEK)

        // The network call runs off the main thread; goAsync keeps the broadcast, and so the
        // process, alive until it ends. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
        // a receiver context.
        val bekleyen = goAsync()
        thread(isDaemon = true) {
            Ag.kararVer(adres, cerez, depo.kimlik, istek, kabul)
            if (kabul) {
                baglam.startActivity(
                    Intent(baglam, AnaEkran::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("adres", adres)
                )
            }
            bekleyen.finish()
        }
    }
}
