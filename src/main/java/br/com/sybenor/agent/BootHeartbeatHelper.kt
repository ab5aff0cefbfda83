/*
 * Sends a one-off "alive" heartbeat after boot. It checks AgentPrefs for a configured agent with a
 * non-blank token and apelido, then initialises AgentApi with the application context. Finally it
 * builds and posts the payload on a background coroutine, logging only the outcome.
 */
package br.com.sybenor.agent

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BootHeartbeatHelper {

    private const val TAG = "SybenorAgent:Boot"
    /**
     * SupervisorJob means one failed send does not cancel the shared scope, so later calls can
     * still launch; Dispatchers.IO keeps the network work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns at once and the send finishes later, so the caller never learns the result.
     */
    fun sendAlive(context: Context) {
        val appContext = context.applicationContext
        val prefs = AgentPrefs(appContext)
        if (!prefs.hasAgentConfigured()) {
            return
        }

        val token = prefs.getAgentToken()
        val apelido = prefs.getApelidoCelular()
        if (token.isBlank() || apelido.isBlank()) {
            return
        }

        // A receiver may run in a process no screen has started, so SslHelper gets its context here.
        AgentApi.init(appContext)
        scope.launch {
            val payload = HeartbeatPayloadFactory.create(appContext, token, apelido)
            val result = AgentApi.sendHeartbeat(payload)
            if (result.success) {
                Log.d(TAG, "Heartbeat alive enviado apos boot")
            } else {
                Log.d(TAG, "Falha heartbeat boot: ${result.message}")
            }
        }
    }
}
