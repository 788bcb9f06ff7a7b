/*
 * Robolectric shadows fake screen capture: a projection keeps one callback, its virtual display
 * posts one frame, and the image shadow reads that frame back as one solid-colour plane.
 */
package net.telneren.ekranagi.sahte

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader

/**
 * STAND-IN for the device's screen capture (Robolectric shadows, default LEGACY graphics mode): the
 * consent gives a MediaProjection, its virtual display gets one frame of the stand-in screen (one
 * solid colour, [RENK]), and [SahteProjeksiyon.sistemDurdurur] plays the system ending the capture.
 * List all three in @Config(shadows = [...]).
 */
object SahteEkran {
    /** The stand-in screen's colour. */
    const val RENK = 0xFF1E88E5.toInt()
}

@Implements(MediaProjectionManager::class)
class SahteProjeksiyonYoneticisi {
    /**
     * The Intent is ignored here, unlike Android, which reads the capture token from it.
     */
    @Implementation
    fun getMediaProjection(sonuc: Int, veri: Intent): MediaProjection? =
        if (sonuc == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class SahteProjeksiyon {
    companion object {
        @Volatile private var geriCagri: Pair<MediaProjection.Callback, Handler?>? = null

        /** The system ends the capture: the registered callback hears onStop. */
        fun sistemDurdurur() {
            val (geri, isleyici) = geriCagri ?: return
            if (isleyici == null) geri.onStop() else isleyici.post { geri.onStop() }
        }

        @Resetter @JvmStatic fun sifirla() { geriCagri = null }
    }

    @Implementation
    fun registerCallback(geri: MediaProjection.Callback, isleyici: Handler?) {
        geriCagri = geri to isleyici
    }

    @Implementation
    fun unregisterCallback(geri: MediaProjection.Callback) {
        if (geriCagri?.first === geri) geriCagri = null
    }

    /**
     * Unlike Android, stopping here clears the callback without calling its onStop.
     */
    @Implementation
    fun stop() {
        geriCagri = null
    }

    /** Draws one frame into the display's surface; the ImageReader behind it then has an image. */
    @Implementation
    fun createVirtualDisplay(
        ad: String, en: Int, boy: Int, dpi: Int, bayrak: Int, yuzey: Surface?,
        geri: VirtualDisplay.Callback?, isleyici: Handler?,
    ): VirtualDisplay {
        yuzey?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        return Shadow.newInstanceOf(VirtualDisplay::class.java)
    }
}

/** The captured image: one plane of the stand-in screen's pixels (LEGACY mode's images have none). */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class SahteGoruntu : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val en = width
        val resim = Bitmap.createBitmap(en, height, Bitmap.Config.ARGB_8888)
        resim.eraseColor(SahteEkran.RENK)
        val tampon = ByteBuffer.allocateDirect(resim.byteCount)
        resim.copyPixelsToBuffer(tampon)
        tampon.rewind()
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = en * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = tampon
        })
    }
}
