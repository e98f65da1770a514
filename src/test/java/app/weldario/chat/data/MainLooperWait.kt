package app.weldario.chat.data

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper until [cond] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}
