package br.com.sybenor.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * One alarm that fires BootRetryReceiver, which restarts the service, reports alive and re-arms
 * this alarm. Scheduling again replaces the pending alarm, because the PendingIntent is the same.
 */
object ServiceWatchdog {

    private const val REQUEST_CODE = 9200
    private const val INTERVAL_MS = 15 * 60_000L

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            Intent(appContext, BootRetryReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            pendingIntent
        )
    }
}
