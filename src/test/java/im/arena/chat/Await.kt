/*
 * Polls a condition for at most ten seconds, draining the main looper before each check and
 * sleeping 5 ms between tries. A timeout fails with IllegalStateException from check.
 */
package im.arena.chat

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds: work on Rx's io threads posts its results there. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
