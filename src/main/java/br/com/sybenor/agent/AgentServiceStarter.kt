/*
 * Starts AgentForegroundService only when AgentPrefs reports a configured agent, optionally with
 * the restart-loop action, and schedules ServiceWatchdog after the start call returns. If starting
 * throws, the error is logged and BootRetryScheduler.scheduleAll is called instead.
 */
package br.com.sybenor.agent

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

object AgentServiceStarter {
    private const val TAG = "SybenorAgent"

    fun startIfConfigured(context: Context, restartLoop: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = AgentPrefs(appContext)
        if (!prefs.hasAgentConfigured()) {
            return
        }
        try {
            val intent = Intent(appContext, AgentForegroundService::class.java).apply {
                if (restartLoop) {
                    action = AgentForegroundService.ACTION_RESTART_LOOP
                }
            }
            ContextCompat.startForegroundService(appContext, intent)
            ServiceWatchdog.schedule(appContext)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao iniciar servico: ${e.message}", e)
            BootRetryScheduler.scheduleAll(appContext)
        }
    }
}
