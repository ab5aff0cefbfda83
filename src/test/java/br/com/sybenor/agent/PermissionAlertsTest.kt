package br.com.sybenor.agent

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.widget.Button
import android.widget.RadioButton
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionAlertsTest {
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()

    private fun open(): ActivityController<MainActivity> {
        stub.linkAgent(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Answers the pending permission dialog as the system does; the app reads the grants live. */
    private fun answer(activity: Activity): Int {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode >= 0 }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        return request.requestCode
    }

    @Test
    fun notificationsAreAskedBeforeLocationAndADenialIsAlerted() {
        val controller = open()
        val activity = controller.get()
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        // The screen pauses under the dialog and resumes after its result; resuming under the
        // location dialog that follows asks nothing more, so nothing is denied yet.
        controller.pause()
        assertEquals(1002, answer(activity))
        controller.resume()
        assertNull(ShadowToast.getTextOfLatestToast())
        val location = shadowOf(activity).lastRequestedPermission
        assertEquals(1003, location.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), location.requestedPermissions.toList())

        answer(activity)
        assertEquals("Permissão de localização necessária para o monitoramento", ShadowToast.getTextOfLatestToast())
        // One from onResume's check, one from the denial, which bypasses the cooldown.
        assertTrue(waitUntil { stub.records().count { it.endsWith("alert_gps_permission") } == 2 })
    }

    @Test
    fun withoutLocationSendNowAsksAndIntervalModeIsNotSaved() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = open().get()
        answer(activity)

        val sendNow = activity.findViewById<Button>(R.id.btnEnviarLocalizacaoAgora)
        sendNow.performClick()
        assertEquals(1003, answer(activity))
        assertTrue(sendNow.isEnabled)
        activity.findViewById<RadioButton>(R.id.rbInterval).isChecked = true
        activity.findViewById<Button>(R.id.btnSalvarMonitoramento).performClick()
        assertTrue(ShadowToast.showedToast("Conceda permissão de localização antes do monitoramento por intervalo"))
        assertEquals(MonitoringMode.ON_DEMAND, AgentPrefs(app).getMonitoringMode())
    }
}
