package br.com.sybenor.agent

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun serviceIntent(action: String? = null) = Intent(app, AgentForegroundService::class.java).setAction(action)
    private fun locations() = stub.records().count { it.startsWith("location") }

    @Test
    fun intervalLoopReportsUntilOnDemandRestartAndAlertsOnStop() {
        val token = stub.linkAgent(app)
        AgentPrefs(app).saveMonitoringMode(MonitoringMode.INTERVAL)
        AgentPrefs(app).saveLocationIntervalMs(AgentPrefs.MIN_LOCATION_INTERVAL_MS)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = -23.5; longitude = -46.6; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val service = Robolectric.buildService(AgentForegroundService::class.java, serviceIntent()).create().startCommand(0, 1)

        assertTrue(shadowOf(service.get()).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(waitUntil { "location $token -23.5 -46.6 8" in stub.records() })
        assertTrue("heartbeat $token alive" in stub.records())

        // On demand, a restarted loop sends its heartbeat but no location for longer than MIN interval.
        AgentPrefs(app).saveMonitoringMode(MonitoringMode.ON_DEMAND)
        val sent = locations()
        service.withIntent(serviceIntent(AgentForegroundService.ACTION_RESTART_LOOP)).startCommand(0, 2)
        assertTrue(waitUntil { stub.records().count { it == "heartbeat $token alive" } == 2 })
        Thread.sleep(AgentPrefs.MIN_LOCATION_INTERVAL_MS + 300)
        assertEquals(sent, locations())

        service.destroy()
        assertTrue(waitUntil { "heartbeat $token alert_service_stopped" in stub.records() })
    }

    @Test
    fun bootRetryAlarmRestartsTheServiceAndReportsAlive() {
        val token = stub.linkAgent(app)
        ServiceWatchdog.schedule(app)
        ServiceWatchdog.schedule(app)
        assertEquals(listOf(BootRetryReceiver::class.java.name),
            alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.component?.className })
        BootRetryScheduler.scheduleAll(app)
        assertEquals(4, alarms.scheduledAlarms.size)

        val retry = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .first { it.hasExtra(BootRetryReceiver.EXTRA_RETRY_INDEX) }
        BootRetryReceiver().onReceive(app, retry)
        assertEquals(AgentForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(waitUntil { "heartbeat $token alive" in stub.records() })
    }

    @Test
    fun withoutAnAgentNothingRunsOrIsScheduled() {
        val service = Robolectric.buildService(AgentForegroundService::class.java, serviceIntent()).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        BootRetryScheduler.scheduleAll(app)
        BootRetryReceiver().onReceive(app, Intent(app, BootRetryReceiver::class.java))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
