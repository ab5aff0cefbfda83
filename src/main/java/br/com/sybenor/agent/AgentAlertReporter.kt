/*
 * Sends one-off alert heartbeats to the server for problems such as location permission missing or
 * GPS off. sendAlert stops unless the agent is configured, then applies a per-status cooldown
 * stored in AgentPrefs. It records the send and then posts the payload on a background IO scope,
 * so callers do not wait on the network. checkAndReportSecurityState checks permission before GPS
 * and reports at most one of the two.
 */
package br.com.sybenor.agent

import android.content.Context
import android.location.LocationManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AgentAlertReporter {
    private const val TAG = "SybenorAgent:Alert"
    private const val ALERT_COOLDOWN_MS = 5 * 60 * 1000L

    const val STATUS_APP_MINIMIZED = "alert_app_minimized"
    const val STATUS_TASK_REMOVED = "alert_task_removed"
    const val STATUS_SERVICE_STOPPED = "alert_service_stopped"
    const val STATUS_GPS_OFF = "alert_gps_off"
    const val STATUS_GPS_PERMISSION = "alert_gps_permission"
    const val STATUS_ALIVE = "alive"

    /**
     * SupervisorJob keeps one failed send from cancelling later launches on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun isGpsEnabled(context: Context): Boolean {
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        // Location counts as on if either the GPS or the network provider is enabled; a missing
        // LocationManager reads as off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun sendAlert(context: Context, alertStatus: String, force: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = AgentPrefs(appContext)
        if (!prefs.hasAgentConfigured()) return
        // force skips only the cooldown; an unconfigured agent or a blank token or nickname still
        // returns early.
        if (!force && !prefs.shouldSendAlert(alertStatus, ALERT_COOLDOWN_MS)) return

        val token = prefs.getAgentToken()
        val celular = prefs.getApelidoCelular()
        if (token.isBlank() || celular.isBlank()) return

        // Marked before the request runs, so a failed send still starts the five-minute cooldown
        // for this status.
        prefs.markAlertSent(alertStatus)
        val payload = HeartbeatPayloadFactory.createAlert(appContext, token, celular, alertStatus)
        scope.launch {
            val result = AgentApi.sendHeartbeat(payload)
            if (result.success) {
                Log.d(TAG, "Alerta enviado: $alertStatus")
            } else {
                Log.d(TAG, "Falha ao enviar alerta $alertStatus: ${result.message}")
            }
        }
    }

    fun checkAndReportSecurityState(context: Context) {
        val appContext = context.applicationContext
        if (!AgentPrefs(appContext).hasAgentConfigured()) return

        if (!LocationPermissionHelper.hasForegroundPermission(appContext)) {
            sendAlert(appContext, STATUS_GPS_PERMISSION)
            // Returns here so a missing permission is not also reported as GPS off.
            return
        }
        if (!isGpsEnabled(appContext)) {
            sendAlert(appContext, STATUS_GPS_OFF)
        }
    }
}
