package br.com.sybenor.agent

import android.content.Context
import org.json.JSONObject

/** Builds the heartbeat and alert payloads that AgentApi.sendHeartbeat posts. */
object HeartbeatPayloadFactory {

    fun create(context: Context, token: String, apelido: String): JSONObject =
        build(context, token, apelido, AgentAlertReporter.STATUS_ALIVE)

    fun createAlert(context: Context, token: String, celular: String, alertStatus: String): JSONObject =
        build(context, token, celular, alertStatus)

    private fun build(context: Context, token: String, apelido: String, status: String): JSONObject {
        val prefs = AgentPrefs(context)
        return JSONObject()
            .put("agent_token", token)
            .put("apelido_celular", apelido)
            .put("status", status)
            .put("battery_level", BatteryUtils.getBatteryPercentage(context))
            .put("is_charging", BatteryUtils.isCharging(context))
            .put("gps_enabled", AgentAlertReporter.isGpsEnabled(context))
            .put("monitoring_mode", prefs.getMonitoringMode().prefValue)
            .put("location_interval_ms", prefs.getLocationIntervalMs())
            // A missing android id is sent as JSON null rather than left out.
            .put("android_id", DeviceIdentity.getAndroidId(context) ?: JSONObject.NULL)
    }
}
