package br.com.sybenor.agent

import android.provider.Settings
import br.com.sybenor.agent.AgentAlertReporter.STATUS_GPS_OFF
import br.com.sybenor.agent.AgentAlertReporter.STATUS_TASK_REMOVED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentReportsTest {
    @get:Rule val stub = StubServerRule()

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun alertCooldownDropsARepeatOfTheSameStatusOnly() {
        val token = stub.linkAgent(context)
        val sent = { status: String -> stub.records().count { it == "heartbeat $token $status" } }

        AgentAlertReporter.sendAlert(context, STATUS_GPS_OFF)
        assertTrue(waitUntil { sent(STATUS_GPS_OFF) == 1 })
        AgentAlertReporter.sendAlert(context, STATUS_GPS_OFF)
        assertFalse(waitUntil(300) { sent(STATUS_GPS_OFF) > 1 })

        AgentAlertReporter.sendAlert(context, STATUS_GPS_OFF, force = true)
        AgentAlertReporter.sendAlert(context, STATUS_TASK_REMOVED)
        assertTrue(waitUntil { sent(STATUS_GPS_OFF) == 2 && sent(STATUS_TASK_REMOVED) == 1 })
    }

    @Test
    fun androidIdIsLowercaseHexOrNull() {
        fun id(raw: String?): String? {
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, raw)
            return DeviceIdentity.getAndroidId(context)
        }
        assertEquals("abcdef0123456789", id(" ABCDEF0123456789 "))
        listOf(null, " ", "unknown", "0000000000000000", "abc123", "ghijklmnop").forEach { assertNull(it, id(it)) }
    }
}
