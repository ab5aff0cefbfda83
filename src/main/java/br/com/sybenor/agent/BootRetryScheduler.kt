/*
 * Sets three one-shot wake-up alarms after boot, at 30 s, 2 min and 5 min, each delivering a
 * broadcast to BootRetryReceiver with its retry index. Each index maps to its own PendingIntent
 * request code. Because of that, scheduleAll and cancelAll rebuild matching intents that replace
 * or cancel the same alarms.
 */
package br.com.sybenor.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

object BootRetryScheduler {

    private const val TAG = "SybenorAgent:BootRetry"
    /**
     * Request codes are BASE_REQUEST_CODE + index, so the three retries use 9100, 9101 and 9102;
     * equal codes would make the alarms replace one another.
     */
    private const val BASE_REQUEST_CODE = 9100
    private val RETRY_DELAYS_MS = longArrayOf(30_000L, 2 * 60_000L, 5 * 60_000L)

    fun scheduleAll(context: Context) {
        val appContext = context.applicationContext
        if (!AgentPrefs(appContext).hasAgentConfigured()) {
            return
        }

        RETRY_DELAYS_MS.forEachIndexed { index, delayMs ->
            scheduleOne(appContext, index, delayMs)
        }
        Log.d(TAG, "Retries de boot agendados: ${RETRY_DELAYS_MS.joinToString()}")
    }

    fun cancelAll(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        RETRY_DELAYS_MS.indices.forEach { index ->
            alarmManager.cancel(pendingIntent(appContext, index))
        }
    }

    private fun scheduleOne(context: Context, retryIndex: Int, delayMs: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        // Elapsed realtime counts from boot and includes sleep, so a 30_000 ms delay fires 30 s
        // after this call even if the wall clock changes.
        val triggerAt = SystemClock.elapsedRealtime() + delayMs
        val pendingIntent = pendingIntent(context, retryIndex)
        try {
            // setAndAllowWhileIdle lets the alarm fire during Doze; a failure is only logged, and
            // the remaining retries are still scheduled by the caller's loop.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao agendar retry $retryIndex: ${e.message}")
        }
    }

    private fun pendingIntent(context: Context, retryIndex: Int): PendingIntent {
        val intent = Intent(context, BootRetryReceiver::class.java).apply {
            putExtra(BootRetryReceiver.EXTRA_RETRY_INDEX, retryIndex)
        }
        return PendingIntent.getBroadcast(
            context,
            BASE_REQUEST_CODE + retryIndex,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
