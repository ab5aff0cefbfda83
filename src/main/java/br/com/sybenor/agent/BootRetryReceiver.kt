/*
 * Handles each boot-retry alarm set by BootRetryScheduler. When an agent is configured, it starts
 * the agent service, sends an alive heartbeat and schedules the watchdog, in that order.
 */
package br.com.sybenor.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootRetryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        if (!AgentPrefs(appContext).hasAgentConfigured()) {
            return
        }

        // The -1 default marks an intent without an index, and the value is only logged.
        val retryIndex = intent?.getIntExtra(EXTRA_RETRY_INDEX, -1) ?: -1
        Log.d("SybenorAgent:BootRetry", "Retry boot #$retryIndex — iniciando servico")
        AgentServiceStarter.startIfConfigured(appContext, true)
        BootHeartbeatHelper.sendAlive(appContext)
        ServiceWatchdog.schedule(appContext)
    }

    companion object {
        const val EXTRA_RETRY_INDEX = "retry_index"
    }
}
