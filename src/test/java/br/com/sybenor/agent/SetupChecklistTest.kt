/*
 * Checks the setup checklist that gates MainActivity, using a linked agent whose wizard is not yet
 * complete. It covers SetupWizardActivity's step statuses and finish button, the fleet guide
 * button, and the minimise button. Permissions and battery optimisation are granted through
 * Robolectric shadows. The autostart step counts as done only once it is acknowledged, either
 * through its dialog's neutral button or through AgentPrefs.markAutostartAcknowledged. Launches
 * are read with nextStartedActivity, which removes the intent it returns, so each wizardOpened
 * call checks a new launch.
 */
package br.com.sybenor.agent

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.DialogInterface
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupChecklistTest {
    @get:Rule val stub = StubServerRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    private lateinit var main: MainActivity

    // A linked agent with the wizard pending: MainActivity opens the wizard at once.
    @Before
    fun open() {
        // wizardDone = false skips markSetupWizardComplete, so the checklist starts out
        // incomplete.
        token = stub.linkAgent(app, wizardDone = false)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Consumes the next pending launch and expects it to be the wizard.
     */
    private fun wizardOpened() =
        assertEquals(SetupWizardActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

    /**
     * Grants every step except autostart, which no permission or power setting covers.
     */
    private fun grantAllButAutostart() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    // AlertDialog posts its button clicks to the main looper.
    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun finishedWizardStartsTheServiceAndShowsTheActiveScreen() {
        // The wizard was started for a result. Its intent is kept so that receiveResult can hand
        // the result back to main later, since it matches on that same intent.
        val launch = shadowOf(main).nextStartedActivityForResult.intent
        val wizard = Robolectric.buildActivity(SetupWizardActivity::class.java, launch).setup().get()
        val finish = wizard.findViewById<Button>(R.id.btnWizardFinish)
        // Every step row includes the same layout, so tvStepStatus is looked up inside the given
        // step's view.
        fun status(step: Int) = wizard.findViewById<View>(step).findViewById<TextView>(R.id.tvStepStatus).text
        val steps = listOf(R.id.stepLocation, R.id.stepBgLocation, R.id.stepNotifications, R.id.stepBattery, R.id.stepAutostart)

        // A missing step keeps the button pending, and a click on it does nothing.
        assertEquals(wizard.getString(R.string.wizard_step_location_desc), status(R.id.stepLocation))
        grantAllButAutostart()
        finish.performClick()
        // All three must be false: the button is disabled, the wizard is still open, and no
        // completion has been stored.
        assertFalse(finish.isEnabled || wizard.isFinishing || SetupChecklistHelper.isWizardComplete(app))
        assertEquals(wizard.getString(R.string.wizard_finish_pending), finish.text)

        wizard.findViewById<View>(R.id.stepAutostart).findViewById<Button>(R.id.btnStepAction).performClick()
        // The neutral button of the autostart dialog acknowledges that step; after it, all five
        // rows read done.
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        steps.forEach { assertEquals(wizard.getString(R.string.wizard_step_done), status(it)) }
        assertTrue(finish.isEnabled)
        assertEquals(wizard.getString(R.string.wizard_finish), finish.text)

        finish.performClick()
        assertTrue(SetupChecklistHelper.isWizardComplete(app) && wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(AgentForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Robolectric does not deliver the wizard's result to main on its own, so it is fed in
        // here. RESULT_OK then shows main's active container.
        shadowOf(main).receiveResult(launch, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.activeContainer).visibility)
    }

    @Test
    fun fleetGuideOpensTheWizardUntilItIsCompleteThenTheBrandDialog() {
        // Consumes the launch MainActivity made on opening, so the next check sees the guide's own
        // launch.
        wizardOpened()
        val guide = main.findViewById<Button>(R.id.btnConfigurarFrota)
        guide.performClick()
        wizardOpened()

        // Once the wizard is marked complete, the guide shows the fleet dialog instead of the
        // wizard.
        AgentPrefs(app).markSetupWizardComplete()
        guide.performClick()
        assertEquals(main.getString(R.string.fleet_setup_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // The first button click closed the dialog, so the guide is clicked again to show a new
        // one. clickDialog acts on the most recently shown dialog.
        guide.performClick()
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun minimiseIsRefusedUntilTheChecklistIsComplete() {
        // Drains the launch made on opening, so the later wizardOpened proves that the refused
        // minimise relaunched the wizard.
        wizardOpened()
        val minimise = main.findViewById<Button>(R.id.btnMinimizar)
        grantAllButAutostart()
        minimise.performClick()
        // With autostart still unacknowledged, the click is refused with this toast.
        assertEquals(main.getString(R.string.minimize_blocked), ShadowToast.getTextOfLatestToast())
        wizardOpened()
        assertFalse(shadowOf(main).isTaskMovedToBack)

        // Acknowledging autostart is enough for minimise to proceed, even though this test never
        // calls markSetupWizardComplete.
        AgentPrefs(app).markAutostartAcknowledged()
        minimise.performClick()
        assertEquals(AgentForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The task moves to the back while the activity stays alive, with no finish.
        assertTrue(shadowOf(main).isTaskMovedToBack && !main.isFinishing)
        // The minimise alert reaches the stub over HTTP as a heartbeat with this status, so it is
        // awaited rather than checked at once.
        assertTrue(waitUntil { "heartbeat $token alert_app_minimized" in stub.records() })
    }
}
