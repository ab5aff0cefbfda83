/*
 * Drives MainActivity's active screen against the stub server to check location sending through
 * three paths: saving the interval monitoring mode, the send-now button, and GPS being off. Each
 * test starts from the @Before state, where the agent is linked and the screen has already tried
 * its first send. gpsOn then turns GPS on and feeds one fix. The assertions read the saved
 * AgentPrefs and the lines the stub recorded, which take the form "kind TOKEN ...".
 */
package br.com.sybenor.agent

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Location granted, GPS and network off when the active screen opens, so its first send fails. */
@RunWith(RobolectricTestRunner::class)
class SendLocationTest {
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the LocationManager, used here to switch providers on and off and to inject fixes.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var token: String
    private lateinit var activity: MainActivity

    @Before
    fun openWithGpsOff() {
        token = stub.linkAgent(app)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION)
        // Both providers are switched off before setup(), so the screen opens with no source for a
        // fix.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        gps.setProviderEnabled(NETWORK_PROVIDER, false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun gpsOn() {
        // The failed first send ends by restarting the service loop.
        assertTrue(waitUntil { shadowOf(app).nextStartedService?.action == AgentForegroundService.ACTION_RESTART_LOOP })
        // nextStartedService removes each intent it returns. The wait above therefore drains every
        // service start up to that restart, and a later check sees only starts made after this
        // point.
        gps.setProviderEnabled(GPS_PROVIDER, true)
        gps.simulateLocation(Location(GPS_PROVIDER).apply {
            // The stub records latitude, longitude and accuracy as the app sent them in JSON. The
            // expected text "-23.5 -46.6 8" therefore relies on accuracy 8f being written as 8.
            latitude = -23.5; longitude = -46.6; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    @Test
    fun savingIntervalModeRestartsTheLoopAndSendsHeartbeatAndFirstFix() {
        gpsOn()
        activity.findViewById<RadioButton>(R.id.rbInterval).isChecked = true
        // Index 1 of the interval spinner is expected to save 10_000 ms.
        activity.findViewById<Spinner>(R.id.spLocationInterval).setSelection(1)
        activity.findViewById<Button>(R.id.btnSalvarMonitoramento).performClick()

        val prefs = AgentPrefs(app)
        assertEquals(MonitoringMode.INTERVAL, prefs.getMonitoringMode())
        assertEquals(10_000L, prefs.getLocationIntervalMs())
        assertEquals(AgentForegroundService.ACTION_RESTART_LOOP, shadowOf(app).nextStartedService.action)
        assertTrue(waitUntil { stub.records().containsAll(listOf("heartbeat $token alive", "location $token -23.5 -46.6 8")) })
    }

    @Test
    fun sendNowSendsTheFixAndTurnsTheChipConnected() {
        gpsOn()
        activity.findViewById<Button>(R.id.btnEnviarLocalizacaoAgora).performClick()

        // The toast is awaited first, so the send has finished before the chip text is read
        // without a wait.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Localização enviada com sucesso" })
        assertTrue("location $token -23.5 -46.6 8" in stub.records())
        assertEquals("Conectado", activity.findViewById<TextView>(R.id.tvStatusConexao).text)
    }

    @Test
    fun gpsOffIsAlertedAndSendNowShowsTheError() {
        activity.findViewById<Button>(R.id.btnEnviarLocalizacaoAgora).performClick()

        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Erro: GPS desligado" })
        assertTrue(waitUntil { "heartbeat $token alert_gps_off" in stub.records() })
        // Checked only once, right after the alert arrives, with no further wait.
        assertFalse(stub.records().any { it.startsWith("location") })
    }
}
