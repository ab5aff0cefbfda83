/*
 * Wraps one private SharedPreferences file holding the agent token, operator link, setup flags,
 * monitoring settings and last-alert bookkeeping. Writes use apply(), which updates memory at once
 * and writes to disk in the background. hasAgentConfigured is the gate other components check
 * before working, while saveVinculoOperador and clearAgentConfig set and undo the link fields
 * together. Readers fall back to empty strings, zero or false when a key is absent.
 */
package br.com.sybenor.agent

import android.content.Context
import android.content.SharedPreferences

class AgentPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getString is nullable in Kotlin, so the elvis keeps the result non-null.
     */
    fun getAgentToken(): String = prefs.getString(KEY_AGENT_TOKEN, "") ?: ""

    fun saveAgentToken(token: String) {
        prefs.edit().putString(KEY_AGENT_TOKEN, token).apply()
    }

    fun getApelidoCelular(): String = prefs.getString(KEY_APELIDO_CELULAR, "") ?: ""

    fun saveApelidoCelular(apelido: String) {
        prefs.edit().putString(KEY_APELIDO_CELULAR, apelido).apply()
    }

    fun getUsuarioId(): Int = prefs.getInt(KEY_USUARIO_ID, 0)

    fun getEmpresaId(): Int = prefs.getInt(KEY_EMPRESA_ID, 0)

    fun getCodigoAtivacao(): String = prefs.getString(KEY_CODIGO_ATIVACAO, "") ?: ""

    /**
     * Linking an operator also resets the initial sync, setup wizard and autostart flags, so a new
     * link goes through those steps again; the agent token is not written here.
     */
    fun saveVinculoOperador(usuarioId: Int, empresaId: Int, apelido: String, codigoAtivacao: String) {
        prefs.edit()
            .putInt(KEY_USUARIO_ID, usuarioId)
            .putInt(KEY_EMPRESA_ID, empresaId)
            .putString(KEY_APELIDO_CELULAR, apelido)
            .putString(KEY_CODIGO_ATIVACAO, codigoAtivacao)
            .putBoolean(KEY_INITIAL_SYNC_DONE, false)
            .putBoolean(KEY_SETUP_WIZARD_COMPLETE, false)
            .putBoolean(KEY_AUTOSTART_ACKNOWLEDGED, false)
            .apply()
    }

    /**
     * Passes null when no mode has been saved, leaving the fallback to MonitoringMode.fromPref.
     */
    fun getMonitoringMode(): MonitoringMode =
        MonitoringMode.fromPref(prefs.getString(KEY_MONITORING_MODE, null))

    fun saveMonitoringMode(mode: MonitoringMode) {
        prefs.edit().putString(KEY_MONITORING_MODE, mode.prefValue).apply()
    }

    fun getLocationIntervalMs(): Long {
        val saved = prefs.getLong(KEY_LOCATION_INTERVAL_MS, DEFAULT_LOCATION_INTERVAL_MS)
        // Only intervals listed in LOCATION_INTERVAL_OPTIONS are returned, because
        // saveLocationIntervalMs stores any value unchecked; a stored 20000 is not an option, so
        // 30000 comes back.
        return if (LOCATION_INTERVAL_OPTIONS.any { it.first == saved }) saved else DEFAULT_LOCATION_INTERVAL_MS
    }

    fun saveLocationIntervalMs(intervalMs: Long) {
        prefs.edit().putLong(KEY_LOCATION_INTERVAL_MS, intervalMs).apply()
    }

    fun wasBatteryOptimizationPromptShown(): Boolean =
        prefs.getBoolean(KEY_BATTERY_PROMPT_SHOWN, false)

    fun markBatteryOptimizationPromptShown() {
        prefs.edit().putBoolean(KEY_BATTERY_PROMPT_SHOWN, true).apply()
    }

    fun wasBackgroundLocationPromptShown(): Boolean =
        prefs.getBoolean(KEY_BG_LOCATION_PROMPT_SHOWN, false)

    fun markBackgroundLocationPromptShown() {
        prefs.edit().putBoolean(KEY_BG_LOCATION_PROMPT_SHOWN, true).apply()
    }

    fun isInitialSyncDone(): Boolean = prefs.getBoolean(KEY_INITIAL_SYNC_DONE, false)

    fun markInitialSyncDone() {
        prefs.edit().putBoolean(KEY_INITIAL_SYNC_DONE, true).apply()
    }

    fun shouldSendAlert(alertStatus: String, cooldownMs: Long): Boolean {
        val lastStatus = prefs.getString(KEY_LAST_ALERT_STATUS, "") ?: ""
        val lastAt = prefs.getLong(KEY_LAST_ALERT_AT, 0L)
        // Example with a 300000 ms cooldown: the same status sent 120000 ms ago gives false, while
        // a different status gives true at once. With nothing stored, lastAt is 0, so the elapsed
        // time is huge and any status passes.
        return lastStatus != alertStatus || (System.currentTimeMillis() - lastAt) >= cooldownMs
    }

    fun markAlertSent(alertStatus: String) {
        prefs.edit()
            .putString(KEY_LAST_ALERT_STATUS, alertStatus)
            .putLong(KEY_LAST_ALERT_AT, System.currentTimeMillis())
            .apply()
    }

    fun markSetupWizardComplete() {
        prefs.edit().putBoolean(KEY_SETUP_WIZARD_COMPLETE, true).apply()
    }

    fun isSetupWizardComplete(): Boolean = prefs.getBoolean(KEY_SETUP_WIZARD_COMPLETE, false)

    fun markAutostartAcknowledged() {
        prefs.edit().putBoolean(KEY_AUTOSTART_ACKNOWLEDGED, true).apply()
    }

    fun isAutostartAcknowledged(): Boolean = prefs.getBoolean(KEY_AUTOSTART_ACKNOWLEDGED, false)

    /**
     * All four link fields must be set; an id of 0 or less counts as missing.
     */
    fun hasAgentConfigured(): Boolean =
        getAgentToken().isNotBlank() &&
            getApelidoCelular().isNotBlank() &&
            getUsuarioId() > 0 &&
            getEmpresaId() > 0

    /**
     * Removes the credentials, the link and the initial sync flag but leaves the wizard,
     * autostart, prompt, monitoring and last-alert keys in place.
     */
    fun clearAgentConfig() {
        prefs.edit()
            .remove(KEY_AGENT_TOKEN)
            .remove(KEY_APELIDO_CELULAR)
            .remove(KEY_USUARIO_ID)
            .remove(KEY_EMPRESA_ID)
            .remove(KEY_CODIGO_ATIVACAO)
            .remove(KEY_INITIAL_SYNC_DONE)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "sybenor_agent_prefs"
        private const val KEY_AGENT_TOKEN = "agent_token"
        private const val KEY_APELIDO_CELULAR = "apelido_celular"
        private const val KEY_USUARIO_ID = "usuario_id"
        private const val KEY_EMPRESA_ID = "empresa_id"
        private const val KEY_CODIGO_ATIVACAO = "codigo_ativacao"
        private const val KEY_INITIAL_SYNC_DONE = "initial_sync_done"
        private const val KEY_LAST_ALERT_STATUS = "last_alert_status"
        private const val KEY_LAST_ALERT_AT = "last_alert_at"
        private const val KEY_SETUP_WIZARD_COMPLETE = "setup_wizard_complete"
        private const val KEY_AUTOSTART_ACKNOWLEDGED = "autostart_acknowledged"
        private const val KEY_MONITORING_MODE = "monitoring_mode"
        private const val KEY_LOCATION_INTERVAL_MS = "location_interval_ms"
        private const val KEY_BATTERY_PROMPT_SHOWN = "battery_prompt_shown"
        private const val KEY_BG_LOCATION_PROMPT_SHOWN = "bg_location_prompt_shown"

        const val DEFAULT_HEARTBEAT_INTERVAL_MS = 30_000L
        const val DEFAULT_LOCATION_INTERVAL_MS = 30_000L
        const val ON_DEMAND_POLL_INTERVAL_MS = 5000L
        const val MIN_LOCATION_INTERVAL_MS = 5000L

        /**
         * Pairs of an interval in milliseconds and its display label; the default 30000 is among
         * them.
         */
        val LOCATION_INTERVAL_OPTIONS: List<Pair<Long, String>> = listOf(
            5000L to "5 segundos",
            10000L to "10 segundos",
            15000L to "15 segundos",
            30000L to "30 segundos"
        )
    }
}
