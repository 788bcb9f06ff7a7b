/*
 * Shows a server's web page in a full-screen WebView and lets the user start or stop screen
 * sharing toward the paired server. onCreate sets up the window, WebView, share button and menu.
 * It then opens the launch intent's address if that address is known, or else the stored last
 * address, and starts discovery, whose reports are opened only while nothing is open. Every
 * navigation goes through ac(), which records the address in acikAdres and depo.sonAdres, installs
 * any stored cookie first and ignores repeats; callers clear acikAdres to force a reload.
 * Receivers registered in onResume and unregistered in onPause refresh the share label and open
 * addresses from pairing broadcasts.
 */
package net.telneren.ekranagi

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Uygulamanin tek ekrani: bulunan sunucuyu gomulu tarayicida acar.
 */
class AnaEkran : AppCompatActivity() {

    private lateinit var depo: Depo
    private lateinit var tarayici: WebView
    private lateinit var durumYazisi: TextView
    private var kesif: Kesif? = null
    /**
     * Address last loaded by ac(); null means nothing is open, which is the only case in which
     * discovery results are opened.
     */
    private var acikAdres: String? = null
    private var paylasDugmesi: Button? = null
    /**
     * Whether the last ac() call had a stored cookie; onResume uses this to reload once a cookie
     * appears.
     */
    private var cerezliYuklendi = false

    /**
     * Only updates the share button label; it receives broadcasts only between onResume and
     * onPause.
     */
    private val durumAlicisi = object : BroadcastReceiver() {
        override fun onReceive(baglam: Context?, niyet: Intent?) = dugmeyiTazele()
    }

    // Eslesme yayininda gelen adresi ac: sayfayi yeni adresle yeniden yukle.
    private val eslesmeAlicisi = object : BroadcastReceiver() {
        override fun onReceive(baglam: Context?, niyet: Intent?) {
            val yeni = niyet?.getStringExtra("adres") ?: return
            runOnUiThread {
                // Addresses failing bilinenAdres are dropped, so a broadcast can only open a
                // discovered, cookie-holding or last-used server.
                if (!bilinenAdres(yeni)) return@runOnUiThread
                acikAdres = null // ac() ayni adresi atlamasin
                ac(yeni)
            }
        }
    }

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val ekranIzni =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { sonuc ->
            val veri = sonuc.data ?: return@registerForActivityResult
            // A cancelled consent dialog yields a non-OK code, and the capture intent data is
            // required by the service, so both cases end here.
            if (sonuc.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // Acik adres, o yoksa bilinen son sunucu
            val hedef = acikAdres ?: depo.sonAdres
            PaylasimHizmeti.baslat(this, sonuc.resultCode, veri, hedef)
            // Dugme durumu biraz sonra tazelensin
            paylasDugmesi?.postDelayed({ dugmeyiTazele() }, 800)
        }

    override fun onCreate(durum: Bundle?) {
        super.onCreate(durum)
        setContentView(R.layout.ana_ekran)
        depo = Depo(this)
        tarayici = findViewById(R.id.tarayici)
        durumYazisi = findViewById(R.id.durum)

        // Ekran acik kalsin
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get only
        // the keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)  // ekran kilitliyken panoyu goster
            setTurnScreenOn(true)    // ekrani uyandir
        }
        tamEkran()
        izinleriIste()

        tarayici.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        tarayici.isVerticalScrollBarEnabled = false
        tarayici.isHorizontalScrollBarEnabled = false
        // An opaque ARGB literal; toInt() converts the Long literal to the signed Int that
        // setBackgroundColor takes.
        tarayici.setBackgroundColor(0xFF0C1017.toInt())
        tarayici.webChromeClient = WebChromeClient()
        tarayici.webViewClient = object : WebViewClient() {
            override fun onPageFinished(gorunum: WebView?, adres: String?) {
                // Swaps the "connecting" text for the WebView after any page finishes loading.
                durumYazisi.visibility = View.GONE
                tarayici.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(
                gorunum: WebView?,
                istek: WebResourceRequest?,
            ): Boolean {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false
            }
        }
        paylasimiKur()
        menuKur()
        ilkSecimiSor()

        // Arka hizmeti baslat
        ArkaHizmet.baslat(this)

        // If the extra is missing or unknown and no last address exists, adres is null and ac()
        // does nothing.
        val adres = intent?.getStringExtra("adres")?.takeIf { bilinenAdres(it) } ?: depo.sonAdres
        ac(adres)
        // Started after ac(), so the discovery callback sees acikAdres already set whenever a
        // stored address was opened.
        kesifBaslat()
    }

    /** Menu butonu menuyu acar. */
    private fun menuKur() {
        findViewById<Button>(R.id.menu).setOnClickListener { menuAc() }
    }

    private fun menuAc() {
        // The menu stays closed when no address is open or stored.
        val taban = acikAdres ?: depo.sonAdres ?: return
        val sec = arrayOf<CharSequence>(
            getString(R.string.menu_izleme),
            getString(R.string.menu_panel),
            getString(R.string.menu_toplanti),
            getString(R.string.menu_yardim),
            getString(R.string.menu_yenile),
            getString(R.string.menu_bilgisayar_sec),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.menu_baslik) + " · " + surumAdi())
            .setItems(sec) { _, no ->
                when (no) {
                    // Each index must match the position of its label in sec; reordering one
                    // requires reordering the other.
                    0 -> tarayici.loadUrl("$taban/?id=${depo.kimlik}")
                    1 -> tarayici.loadUrl("$taban/panel")
                    2 -> tarayici.loadUrl("$taban/toplanti")
                    3 -> tarayici.loadUrl("$taban/yardim")
                    4 -> tarayici.reload()
                    5 -> bilgisayarSec()
                }
            }
            .show()
    }

    private fun surumAdi(): String = try {
        // Falls back to "?" when versionName is null or the lookup throws.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    /** Bulunan bilgisayarlar arasindan secim (butonla ya da ilk acilista). */
    private fun bilgisayarSec() {
        // Entries map address to display name and are sorted by name.
        val liste = ArkaHizmet.bulunanlar.entries.sortedBy { it.value }
        if (liste.isEmpty()) {
            Toast.makeText(this, R.string.bilgisayar_araniyor, Toast.LENGTH_LONG).show()
            return
        }
        // A check mark is added to computers that already have a stored cookie.
        val adlar = liste.map { (adres, ad) ->
            if (depo.cerez(adres) != null) "$ad  ✓" else ad
        }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_bilgisayar_sec)
            .setItems(adlar) { _, no ->
                val adres = liste[no].key
                depo.izinVer(adres)
                depo.sonAdres = adres
                // Cleared so ac() reloads even when the chosen address is the one already open.
                acikAdres = null
                Toast.makeText(
                    this, getString(R.string.eslesme_onay_bekleniyor, liste[no].value),
                    Toast.LENGTH_LONG,
                ).show()
                ArkaHizmet.baslat(this)
                ac(adres)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Hic sunucu bilinmiyorsa birkac saniye sonra secim sun. */
    private fun ilkSecimiSor() {
        if (depo.sonAdres != null) return // bilinen sunucu var
        // After 4000 ms both conditions are checked again, because discovery or another path may
        // have stored an address in the meantime.
        tarayici.postDelayed({
            if (isFinishing) return@postDelayed
            if (depo.sonAdres == null && ArkaHizmet.bulunanlar.isNotEmpty()) {
                bilgisayarSec()
            }
        }, 4000)
    }

    // Geri tusu tarayicida bir once gider; ana sayfada uygulamadan cikar.
    @Deprecated("Eski API ile uyum icin")
    override fun onBackPressed() {
        // Steps back through WebView history first and leaves the app only when there is none.
        if (tarayici.canGoBack()) tarayici.goBack() else super.onBackPressed()
    }

    /**
     * "Ekranimi Paylas" dugmesi: sistem ekran-yakalama izin akisi butonla baslar.
     */
    private fun paylasimiKur() {
        paylasDugmesi = findViewById(R.id.paylas)
        // Android TV (leanback): dugme odaklanabilir olsun, dokunmatik modda odak almasin
        if (packageManager.hasSystemFeature("android.software.leanback")) {
            paylasDugmesi?.isFocusable = true
            paylasDugmesi?.isFocusableInTouchMode = false
        }
        paylasDugmesi?.setOnClickListener {
            // The action is chosen from PaylasimHizmeti.paylasiyor at tap time, so the button
            // toggles.
            if (PaylasimHizmeti.paylasiyor) {
                // Tek dokunusla bitir
                PaylasimHizmeti.durdur(this)
                paylasDugmesi?.postDelayed({ dugmeyiTazele() }, 400)
            } else {
                paylasimIste()
            }
        }
        dugmeyiTazele()
    }

    private fun paylasimIste() {
        // Yalniz eslesilmis bilgisayara paylasim baslar: adres bilinmiyorsa
        // ya da cerez yoksa kullaniciyi once eslesmeye yonlendir.
        val adres = depo.sonAdres
        // The check uses depo.sonAdres, not acikAdres, and needs a stored cookie for it.
        if (adres == null || depo.cerez(adres) == null) {
            Toast.makeText(this, R.string.paylasim_once_eslesin, Toast.LENGTH_LONG).show()
            return
        }
        try {
            val yonetici =
                getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The consent result arrives in ekranIzni; any exception here is reported as a failed
            // share.
            ekranIzni.launch(yonetici.createScreenCaptureIntent())
        } catch (e: Exception) {
            Toast.makeText(this, R.string.paylasim_basarisiz, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sets only the label; it runs from onResume, both receivers and the delayed posts after start
     * or stop.
     */
    private fun dugmeyiTazele() {
        paylasDugmesi?.setText(
            if (PaylasimHizmeti.paylasiyor) R.string.paylasimi_bitir
            else R.string.ekranimi_paylas,
        )
    }

    override fun onNewIntent(niyet: Intent?) {
        super.onNewIntent(niyet)
        val adres = niyet?.getStringExtra("adres") ?: return
        // Unknown addresses are ignored; ac() also skips the address that is already open.
        if (!bilinenAdres(adres)) return
        ac(adres)
    }

    /** Adres bulunan, eslesilmis ya da son kullanilan sunuculardan biri mi. */
    private fun bilinenAdres(adres: String): Boolean =
        ArkaHizmet.bulunanlar.containsKey(adres) ||
            depo.cerez(adres) != null ||
            adres == depo.sonAdres

    private fun kesifBaslat() {
        // The instance is kept in kesif so that onDestroy can stop it.
        val k = Kesif(this) { makine ->
            runOnUiThread { if (acikAdres == null) ac(makine.adres) }
        }
        k.basla()
        kesif = k
    }

    private fun ac(adres: String?) {
        // Null, empty or already-open addresses return before any state changes, so sonAdres is
        // not rewritten.
        if (adres.isNullOrEmpty() || adres == acikAdres) return
        acikAdres = adres
        // Stored before loading, so the address is remembered even if the load later fails.
        depo.sonAdres = adres
        val cerez = depo.cerez(adres)
        cerezliYuklendi = cerez != null
        if (cerez != null) {
            // Oturum cerezini once koy, sonra sayfayi ac
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // The cookie is set for the server URL with Path=/ and flushed before loadUrl, so the
            // first request already carries it.
            cm.setCookie(adres, "$cerez; Path=/")
            cm.flush()
        }
        durumYazisi.text = getString(R.string.baglaniliyor, adres)
        tarayici.loadUrl("$adres/?id=${depo.kimlik}")
    }

    private fun izinleriIste() {
        // Bildirim izni (Android 13+)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 is not handled anywhere in this class.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Pil kisitlamasindan muafiyet iste; tek seferlik sor.
        if (!depo.pilSoruldu) {
            val guc = getSystemService(POWER_SERVICE) as PowerManager
            if (!guc.isIgnoringBatteryOptimizations(packageName)) {
                // The flag is set before the settings screen opens, so the prompt appears at most
                // once even if the user declines or the screen is missing; if already exempt, it
                // is left false and checked again next launch.
                depo.pilSoruldu = true
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                } catch (e: Exception) {
                    // Ayar ekrani yoksa sessizce gec
                }
            }
        }
    }

    /**
     * Called from both onCreate and onResume, so these flags are reapplied each time the activity
     * returns.
     */
    private fun tamEkran() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }

    override fun onKeyDown(kod: Int, olay: KeyEvent?): Boolean {
        // Returning true consumes Back after going back in WebView history; otherwise the default
        // handling runs.
        if (kod == KeyEvent.KEYCODE_BACK && tarayici.canGoBack()) {
            tarayici.goBack(); return true
        }
        return super.onKeyDown(kod, olay)
    }

    override fun onResume() {
        super.onResume()
        tamEkran()
        dugmeyiTazele()
        // Both receivers are registered here and paired with unregistration in onPause.
        kaydet(durumAlicisi, PaylasimHizmeti.EYLEM_DURUM)
        kaydet(eslesmeAlicisi, ArkaHizmet.EYLEM_ESLESTI)
        // Acik sayfa cerezsiz yuklendiyse ve artik cerez varsa yeniden yukle
        val acik = acikAdres
        // For example, a page opened without a cookie, pairing then stores one, and on return
        // acikAdres is cleared so ac() reloads the same address with the cookie.
        if (!cerezliYuklendi && acik != null && depo.cerez(acik) != null) {
            acikAdres = null
            ac(acik)
        }
    }

    private fun kaydet(alici: BroadcastReceiver, eylem: String) {
        val f = IntentFilter(eylem)
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app are accepted.
            registerReceiver(alici, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(alici, f)
        }
    }

    override fun onPause() {
        for (alici in listOf(durumAlicisi, eslesmeAlicisi)) {
            // Unregistration errors, such as a receiver that was never registered, are ignored so
            // the loop continues.
            try { unregisterReceiver(alici) } catch (e: Exception) { /* yoksa yoksay */ }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Stops discovery started in onCreate; kesif is null if onCreate did not reach
        // kesifBaslat.
        kesif?.durdur()
        super.onDestroy()
    }
}
