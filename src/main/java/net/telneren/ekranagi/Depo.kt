package net.telneren.ekranagi

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.HashSet
import java.util.UUID

/** Basit kalıcı durum. Kimlik ve eşleşme çerezleri bu kutuda yaşar. */
class Depo(baglam: Context) {
    /**
     * The application context keeps an Activity from being held.
     */
    private val kutu = baglam.applicationContext.getSharedPreferences("ekranagi", Context.MODE_PRIVATE)

    companion object {
        // Kimlik üretimini seri hâle getirir.
        private val kilit = Any()
    }

    /** İzinli adresler her işlemde yeniden okunur — yerel önbellek yok. */
    fun izinliMi(adres: String) = kutu.getStringSet("izinli", emptySet())?.contains(adres) == true
    /**
     * The stored set is copied because the returned set must not be modified. Storage is written
     * only when the set changes.
     */
    fun izinVer(adres: String) { val k = HashSet(kutu.getStringSet("izinli", emptySet()) ?: emptySet()); if (k.add(adres)) kutu.edit().putStringSet("izinli", k).apply() }
    fun izinKaldir(adres: String) { val k = HashSet(kutu.getStringSet("izinli", emptySet()) ?: emptySet()); if (k.remove(adres)) kutu.edit().putStringSet("izinli", k).apply() }

    /** Kalıcı yerel kimlik; ilk istendiğinde üretilip kaydedilir. */
    val kimlik: String get() = synchronized(kilit) {
        // The id is "e" plus the first 14 hex digits of a UUID, 15 characters in all. commit()
        // writes it before the lock is released.
        kutu.getString("kimlik", null) ?: ("e" + UUID.randomUUID().toString().replace("-", "").take(14)).also {
            kutu.edit().putString("kimlik", it).commit()
        }
    }

    var ad: String
        get() = kutu.getString("ad", Build.MODEL ?: "Ekran") ?: "Ekran"
        set(deger) = kutu.edit().putString("ad", deger).apply()

    /**
     * Each address has its own key, "cerez:<adres>".
     */
    fun cerez(adres: String): String? = kutu.getString("cerez:$adres", null)
    fun cerezYaz(adres: String, cerez: String) = kutu.edit().putString("cerez:$adres", cerez).apply()
    fun cerezSil(adres: String) = kutu.edit().remove("cerez:$adres").apply()

    /** Pil izninin daha önce sorulup sorulmadığı. */
    var pilSoruldu: Boolean
        get() = kutu.getBoolean("pil_soruldu", false)
        set(deger) = kutu.edit().putBoolean("pil_soruldu", deger).apply()

    var evAdres: String?    // ilk başarılı kayıttaki makinenin adresi
        get() = kutu.getString("ev", null)
        set(deger) = kutu.edit().putString("ev", deger).apply()

    var sonAdres: String?   // son kaydolunan adres; açılışta keşiften önce izlenir
        get() = kutu.getString("adres", null)
        set(deger) = kutu.edit().putString("adres", deger).apply()
}
