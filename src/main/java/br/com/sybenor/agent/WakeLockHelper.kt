/*
 * Keeps the CPU awake through a single partial wake lock shared across the process, taken with a
 * 60-second timeout and ended by release or by that timeout.
 */
package br.com.sybenor.agent

import android.content.Context
import android.os.PowerManager

object WakeLockHelper {

    private const val TAG = "SybenorAgent:Wake"
    private const val MAX_MS = 60_000L

    @Volatile
    private var wakeLock: PowerManager.WakeLock? = null

    fun acquire(context: Context) {
        val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return
        val current = wakeLock
        // A lock still held is kept rather than stacked, and a lock whose timeout has already
        // expired is replaced with a new one.
        if (current != null && current.isHeld) return

        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        // With reference counting off, one release call ends the lock however many times it was
        // acquired.
        lock.setReferenceCounted(false)
        lock.acquire(MAX_MS)
        wakeLock = lock
    }

    fun release() {
        val lock = wakeLock ?: return
        if (lock.isHeld) {
            runCatching { lock.release() }
        }
        wakeLock = null
    }
}
