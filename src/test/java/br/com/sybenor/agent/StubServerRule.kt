package br.com.sybenor.agent

import android.content.Context
import java.nio.file.Paths
import java.util.UUID
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.AgentServer

/** Starts the stub agent server for one test and points AgentApi at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: AgentServer

    override fun before() {
        server = AgentServer.start(0, Paths.get("stubs/activation-codes.txt"))
        AgentApi.baseUrl = "http://127.0.0.1:${server.port()}/agent_php/"
    }

    override fun after() = server.stop()

    fun records(): List<String> = server.records()

    /** Links a phone to CV-123456 on the server and saves the link as the activation does. */
    fun linkAgent(context: Context, wizardDone: Boolean = true): String {
        val token = UUID.randomUUID().toString()
        val result = AgentApi.postVincularAgent("CV-123456", token)
        val prefs = AgentPrefs(context)
        prefs.saveAgentToken(token)
        prefs.saveVinculoOperador(result.usuarioId, result.empresaId, result.apelidoCelular, "CV-123456")
        if (wizardDone) prefs.markSetupWizardComplete()
        return token
    }
}

/** Idles the main looper until [condition] holds, for at most [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}
