package com.ixririo.imaquickrecord.util

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Detects a double-click on a volume key within [windowMs].
 */
class VolumeDoubleClickDetector(
    private val windowMs: Long = DEFAULT_WINDOW_MS
) {
    private val lastDownElapsed = AtomicLong(0L)

    /**
     * Call on each volume key-down. Returns true when this key-down completes a valid double-click.
     */
    fun onKeyDown(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val prev = lastDownElapsed.getAndSet(now)
        // Zero means there is no pending first press, so this press only arms the detector.
        if (prev == 0L) return false
        val delta = now - prev
        // With the 400 ms default, presses 150 ms apart fire. Presses 401 ms apart do not, and the
        // second one becomes the new first press.
        if (delta in 1L..windowMs) {
            // Disarms the detector so a third quick press cannot count as another double-click.
            lastDownElapsed.set(0L)
            return true
        }
        return false
    }

    fun reset() {
        lastDownElapsed.set(0L)
    }

    companion object {
        const val DEFAULT_WINDOW_MS: Long = 400L
    }
}
