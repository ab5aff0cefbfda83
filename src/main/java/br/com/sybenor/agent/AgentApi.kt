package br.com.sybenor.agent

import android.content.Context
import android.location.Location
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking JSON POSTs to the agent server; callers run them on Dispatchers.IO. No call throws:
 * a network error, a non-2xx status or a reply with success=false gives success = false and a
 * message to show.
 */
object AgentApi {
    private const val TAG = "SybenorAgent:Api"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /** Result of a heartbeat, alert or location post. */
    data class ApiResult(val success: Boolean, val message: String)

    /** Result of linking this phone to an operator with an activation code. */
    data class VincularResult(
        val success: Boolean,
        val message: String,
        val agentToken: String = "",
        val apelidoCelular: String = "",
        val nomeOperador: String = "",
        val usuarioId: Int = 0,
        val empresaId: Int = 0
    )

    /** Base URL ending in agent_php/; tests point it at the stub server on 127.0.0.1. */
    @Volatile
    var baseUrl: String = AppConfig.BASE_URL

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun postVincularAgent(codigo: String, token: String): VincularResult {
        val body = JSONObject()
            .put("codigo_ativacao", codigo)
            .put("agent_token", token)
        val reply = post("vincular_agent.php", body)
        val json = reply.json
        return VincularResult(
            success = reply.success,
            message = reply.message,
            agentToken = json.optString("agent_token"),
            apelidoCelular = json.optString("apelido_celular"),
            nomeOperador = json.optString("nome_operador"),
            usuarioId = json.optInt("usuario_id"),
            empresaId = json.optInt("empresa_id")
        )
    }

    /** Posts a heartbeat or alert built by HeartbeatPayloadFactory. */
    fun sendHeartbeat(payload: JSONObject): ApiResult = post("heartbeat.php", payload).toResult()

    fun postHeartbeat(context: Context, token: String, apelido: String): ApiResult {
        // Also covers processes started by the service, where no activity has called init.
        init(context)
        return sendHeartbeat(HeartbeatPayloadFactory.create(context, token, apelido))
    }

    fun postLocation(token: String, apelido: String, location: Location): ApiResult {
        val body = JSONObject()
            .put("agent_token", token)
            .put("apelido_celular", apelido)
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("timestamp_ms", location.time)
        return post("location.php", body).toResult()
    }

    private class Reply(val success: Boolean, val message: String, val json: JSONObject) {
        fun toResult() = ApiResult(success, message)
    }

    private fun post(path: String, body: JSONObject): Reply {
        var connection: HttpURLConnection? = null
        return try {
            val conn = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // Before init there is no context, so HTTPS gets only the platform's default trust.
            appContext?.let { SslHelper.configureIfHttps(conn, it) }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // A 2xx JSON reply counts as success unless it says success=false.
            val success = status in 200..299 && json != null && json.optBoolean("success", true)
            val message = json?.optString("message").orEmpty().ifBlank {
                when {
                    success -> "OK"
                    status in 200..299 -> "Resposta inválida do servidor"
                    else -> "Erro do servidor (HTTP $status)"
                }
            }
            if (!success) Log.d(TAG, "$path recusado: HTTP $status, $message")
            Reply(success, message, json ?: JSONObject())
        } catch (e: Exception) {
            Log.d(TAG, "$path falhou: ${e.message}")
            Reply(false, "Sem conexão com o servidor", JSONObject())
        } finally {
            connection?.disconnect()
        }
    }
}
