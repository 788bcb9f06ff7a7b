/*
 * Checks every 50 ms, running queued main-looper work before each check; after sure ms of
 * wall-clock time it throws AssertionError to fail the test.
 */
package net.telneren.ekranagi

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [kosul] holds, for at most [sure] ms of real time. */
fun bekle(sure: Long = 10_000, kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + sure
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        if (System.currentTimeMillis() > son) throw AssertionError("$sure ms icinde olmadi")
        Thread.sleep(50)
    }
}
