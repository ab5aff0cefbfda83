package br.com.sybenor.agent

import android.widget.Button
import android.widget.EditText
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule val stub = StubServerRule()

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val field = activity.findViewById<EditText>(R.id.etCodigoAtivacao)
    private val button = activity.findViewById<Button>(R.id.btnAtivarAgent)

    @Test
    fun sixDigitsLinkThePhoneAndOpenTheWizard() {
        field.setText("123456")
        button.performClick()

        assertTrue(waitUntil { AgentPrefs(activity).hasAgentConfigured() })
        val prefs = AgentPrefs(activity)
        assertEquals("Celular Maria", prefs.getApelidoCelular())
        assertEquals(12, prefs.getUsuarioId())
        assertEquals(3, prefs.getEmpresaId())
        assertEquals("CV-123456", prefs.getCodigoAtivacao())
        assertEquals(listOf("link ${prefs.getAgentToken()} CV-123456"), stub.records())
        assertEquals(
            SetupWizardActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className
        )
    }

    @Test
    fun aReplyThatComesAfterTheScreenIsDestroyedIsDropped() {
        ServerSocket(0).use { server ->
            AgentApi.baseUrl = "http://127.0.0.1:${server.localPort}/agent_php/"
            field.setText("123456")
            button.performClick()
            ShadowLooper.idleMainLooper()
            // The request is held until a rotation has destroyed the screen, and only then answered.
            server.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                val headers = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                repeat(headers.first { it.startsWith("Content-Length:", true) }.substringAfter(':').trim().toInt()) {
                    input.read()
                }
                controller.pause().stop().destroy()
                val body = """{"success":true,"agent_token":"t","apelido_celular":"Celular","usuario_id":1,"empresa_id":1}"""
                socket.getOutputStream()
                    .write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
                input.read()
            }
        }
        assertFalse(waitUntil(1000) { shadowOf(activity).peekNextStartedActivity() != null })
    }

    @Test
    fun unknownCodeIsRefusedAndThePhoneStaysUnlinked() {
        field.setText("999999")
        button.performClick()

        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erro:") == true })
        assertEquals("Erro: Código de ativação inválido", ShadowToast.getTextOfLatestToast())
        assertFalse(AgentPrefs(activity).hasAgentConfigured())
    }

    @Test
    fun fieldKeepsSixDigitsAndAnIncompleteCodeIsRefused() {
        field.setText("CV-12a3456789")
        assertEquals("123456", field.text.toString())
        assertTrue(button.isEnabled)

        field.setText("12345")
        assertFalse(button.isEnabled)
        button.performClick()
        assertEquals(activity.getString(R.string.code_incomplete), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), stub.records())
    }

    @Test
    fun noNetworkShowsAnErrorAndThePhoneStaysUnlinked() {
        AgentApi.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/agent_php/"
        field.setText("123456")
        button.performClick()

        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erro:") == true })
        assertFalse(AgentPrefs(activity).hasAgentConfigured())
    }
}
