package br.com.sybenor.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the agent reporting while the screen is closed: heartbeats in every mode, and in INTERVAL
 * mode a location every saved interval.
 */
class AgentForegroundService : Service() {

    companion object {
        private const val TAG = "SybenorAgent:Service"
        const val ACTION_RESTART_LOOP = "br.com.sybenor.agent.action.RESTART_LOOP"
        private const val CHANNEL_ID = "sybenor_agent_service"
        private const val NOTIFICATION_ID = 1001
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AgentApi.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first: a service started with startForegroundService must call it.
        startInForeground()
        if (!AgentPrefs(this).hasAgentConfigured()) {
            stopSelf()
            return START_NOT_STICKY
        }
        BootRetryScheduler.cancelAll(this)
        // A plain start leaves a running loop alone; RESTART_LOOP picks up just-saved settings.
        if (intent?.action == ACTION_RESTART_LOOP || loopJob?.isActive != true) {
            loopJob?.cancel()
            loopJob = scope.launch { runLoop() }
        }
        return START_STICKY
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_agent_png)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Monitoramento ativo")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Reads AgentPrefs every round, so a restart is only needed to cut a long wait short. */
    private suspend fun runLoop() {
        var lastHeartbeatAt = 0L
        while (true) {
            val prefs = AgentPrefs(this)
            val token = prefs.getAgentToken()
            val apelido = prefs.getApelidoCelular()
            val now = System.currentTimeMillis()
            if (now - lastHeartbeatAt >= AgentPrefs.DEFAULT_HEARTBEAT_INTERVAL_MS) {
                lastHeartbeatAt = now
                val result = AgentApi.postHeartbeat(this, token, apelido)
                Log.d(TAG, "Heartbeat: ${result.success} ${result.message}")
                AgentAlertReporter.checkAndReportSecurityState(this)
            }
            val waitMs = if (prefs.getMonitoringMode() == MonitoringMode.INTERVAL) {
                WakeLockHelper.acquire(this)
                try {
                    val result = LocationSender.sendLocationWithResult(this, token, apelido)
                    Log.d(TAG, "Localização: ${result.success} ${result.message}")
                } finally {
                    WakeLockHelper.release()
                }
                prefs.getLocationIntervalMs().coerceAtLeast(AgentPrefs.MIN_LOCATION_INTERVAL_MS)
            } else {
                AgentPrefs.ON_DEMAND_POLL_INTERVAL_MS
            }
            delay(waitMs)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AgentAlertReporter.sendAlert(this, AgentAlertReporter.STATUS_TASK_REMOVED, true)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        loopJob?.cancel()
        scope.cancel()
        WakeLockHelper.release()
        AgentAlertReporter.sendAlert(this, AgentAlertReporter.STATUS_SERVICE_STOPPED, true)
        super.onDestroy()
    }
}
