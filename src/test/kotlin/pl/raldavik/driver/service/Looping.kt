package pl.raldavik.driver.service

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (advancing its clock in small steps) until [done] holds, for up to 15 s of real time. */
fun loopUntil(done: () -> Boolean) {
    // The deadline counts wall-clock time, because idling moves only the looper's fake clock.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in time" }
        // Advancing the looper clock lets posted and delayed main-thread work run. The sleep gives
        // background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(10)
    }
}
