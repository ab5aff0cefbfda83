package br.com.sybenor.agent

/**
 * How locations are sent: only when the user asks (ON_DEMAND) or by the service every saved
 * interval (INTERVAL). prefValue is what AgentPrefs stores.
 */
enum class MonitoringMode(val prefValue: String, val label: String) {
    ON_DEMAND("on_demand", "Sob demanda"),
    INTERVAL("interval", "Por intervalo");

    companion object {
        /** Null or an unknown stored value gives the default, ON_DEMAND. */
        fun fromPref(value: String?): MonitoringMode =
            entries.firstOrNull { it.prefValue == value } ?: ON_DEMAND
    }
}
