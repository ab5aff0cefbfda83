/*
 * Drives a setup checklist screen whose five rows each show a title, a status line and an action
 * button. Tapping a row's button asks for a permission, opens a system screen or shows the
 * autostart dialog. Every permission callback, the autostart confirmation and each onResume call
 * refreshUi, which asks SetupChecklistHelper for the real state and redraws the rows. Finish is
 * enabled only while isCriticalComplete holds; finishing records completion, starts the agent
 * service and returns RESULT_OK to the caller.
 */
package br.com.sybenor.agent

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButton

class SetupWizardActivity : AppCompatActivity() {
    private lateinit var agentPrefs: AgentPrefs
    private lateinit var btnWizardFinish: MaterialButton
    private lateinit var tvWizardBrand: TextView
    private lateinit var stepLocation: View
    private lateinit var stepBgLocation: View
    private lateinit var stepNotifications: View
    private lateinit var stepBattery: View
    private lateinit var stepAutostart: View

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires. The result map is ignored
     * because refreshUi re-reads the granted state itself.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            refreshUi()
        }

    /**
     * The granted flag is ignored for the same reason: refreshUi queries the helper again.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refreshUi()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_wizard)
        agentPrefs = AgentPrefs(this)
        AgentApi.init(this)

        btnWizardFinish = findViewById(R.id.btnWizardFinish)
        tvWizardBrand = findViewById(R.id.tvWizardBrand)
        stepLocation = findViewById(R.id.stepLocation)
        stepBgLocation = findViewById(R.id.stepBgLocation)
        stepNotifications = findViewById(R.id.stepNotifications)
        stepBattery = findViewById(R.id.stepBattery)
        stepAutostart = findViewById(R.id.stepAutostart)

        // Detected once; the same brand feeds both the label and the autostart dialog text
        // captured by the lambda below.
        val brand = DeviceBrandHelper.detect()
        tvWizardBrand.text = getString(
            R.string.wizard_device_brand,
            DeviceBrandHelper.fleetGuideLabel(brand),
        )

        // Titles and descriptions are set only here; later redraws change just the status text,
        // its colour and the button's visibility.
        bindStep(
            stepLocation,
            getString(R.string.wizard_step_location_title),
            getString(R.string.wizard_step_location_desc),
        ) { requestForegroundLocation() }

        bindStep(
            stepBgLocation,
            getString(R.string.wizard_step_bg_title),
            getString(R.string.wizard_step_bg_desc),
        ) { requestBackgroundLocation() }

        bindStep(
            stepNotifications,
            getString(R.string.wizard_step_notif_title),
            getString(R.string.wizard_step_notif_desc),
        ) { requestNotifications() }

        // This step has no result callback, so its row only changes on a later refreshUi, such as
        // the one in onResume.
        bindStep(
            stepBattery,
            getString(R.string.wizard_step_battery_title),
            getString(R.string.wizard_step_battery_desc),
        ) { BatteryOptimizationHelper.requestIgnoreIfNeeded(this) }

        bindStep(
            stepAutostart,
            getString(R.string.wizard_step_autostart_title),
            getString(R.string.wizard_step_autostart_desc),
        ) {
            // The system cannot report autostart state, so only the neutral button records it;
            // opening settings or closing leaves the row undone.
            AlertDialog.Builder(this)
                .setTitle(R.string.wizard_step_autostart_title)
                .setMessage(FleetSetupHelper.autostartGuideMessage(brand))
                .setPositiveButton(R.string.fleet_setup_open_settings) { _, _ ->
                    FleetSetupHelper.openAutostartSettings(this)
                }
                .setNeutralButton(R.string.wizard_autostart_confirm) { _, _ ->
                    agentPrefs.markAutostartAcknowledged()
                    // Showing a dialog does not pause the activity, so onResume will not redraw
                    // the row; this call does it at once.
                    refreshUi()
                }
                .setNegativeButton(R.string.fleet_setup_close, null)
                .show()
        }

        btnWizardFinish.setOnClickListener { finishWizard() }
        // The first redraw marks rows already satisfied, such as permissions granted on an earlier
        // run.
        refreshUi()
    }

    /**
     * Runs on every return from system screens, which is how changes made in app settings or
     * battery settings reach the rows.
     */
    override fun onResume() {
        super.onResume()
        SetupChecklistHelper.refreshWizardCompleteFlag(this)
        refreshUi()
    }

    private fun bindStep(
        stepRoot: View,
        title: String,
        description: String,
        action: () -> Unit,
    ) {
        stepRoot.findViewById<TextView>(R.id.tvStepTitle).text = title
        // The status line shows the description until updateStep marks the step done; the root
        // keeps it for updateStep to restore when the step is undone again.
        stepRoot.findViewById<TextView>(R.id.tvStepStatus).text = description
        stepRoot.tag = description
        // Once updateStep hides the button, the action can only be reached while the step is
        // undone.
        stepRoot.findViewById<MaterialButton>(R.id.btnStepAction).setOnClickListener {
            action()
        }
    }

    private fun refreshUi() {
        updateStep(stepLocation, SetupChecklistHelper.hasForegroundLocation(this))
        updateStep(stepBgLocation, SetupChecklistHelper.hasBackgroundLocation(this))
        updateStep(stepNotifications, SetupChecklistHelper.hasNotifications(this))
        updateStep(stepBattery, SetupChecklistHelper.hasBatteryUnrestricted(this))
        updateStep(stepAutostart, SetupChecklistHelper.hasAutostartAcknowledged(this))

        // Queried separately from the five row checks above, so the button follows this single
        // rule rather than the rows.
        val complete = SetupChecklistHelper.isCriticalComplete(this)
        btnWizardFinish.isEnabled = complete
        btnWizardFinish.text = if (complete) {
            getString(R.string.wizard_finish)
        } else {
            getString(R.string.wizard_finish_pending)
        }
    }

    /**
     * The not-done branch restores the description kept by bindStep, sets the colour and shows the
     * button.
     */
    private fun updateStep(stepRoot: View, done: Boolean) {
        val status = stepRoot.findViewById<TextView>(R.id.tvStepStatus)
        val action = stepRoot.findViewById<MaterialButton>(R.id.btnStepAction)
        if (done) {
            status.text = getString(R.string.wizard_step_done)
            status.setTextColor(getColor(R.color.cv_status_ok))
            action.visibility = View.GONE
        } else {
            // Relies on bindStep having stored a String tag; a row passed here without being bound
            // first would fail this cast.
            status.text = stepRoot.tag as String
            status.setTextColor(getColor(R.color.cv_status_warn))
            action.visibility = View.VISIBLE
        }
    }

    private fun requestForegroundLocation() {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    /**
     * When the helper says an in-app request is not possible, the user goes to app settings
     * instead, and no callback fires; onResume picks up the change.
     */
    private fun requestBackgroundLocation() {
        if (LocationPermissionHelper.canRequestBackgroundInApp()) {
            // Uses the older request API, so the answer arrives in onRequestPermissionsResult
            // rather than in a launcher.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQ_BACKGROUND,
            )
        } else {
            LocationPermissionHelper.openAppSettings(this)
        }
    }

    private fun requestNotifications() {
        // Below Android 13 there is no runtime notification permission, so the tap does nothing
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The request code is not checked, so any result on this path triggers a full redraw.
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refreshUi()
    }

    private fun finishWizard() {
        // Checked again at tap time instead of relying on the button's enabled state.
        if (!SetupChecklistHelper.isCriticalComplete(this)) return
        // Completion is recorded before the service start and before the activity closes.
        agentPrefs.markSetupWizardComplete()
        AgentServiceStarter.startIfConfigured(this, true)
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        /**
         * Identifies only the background location request made through ActivityCompat.
         */
        const val REQ_BACKGROUND = 1004
    }
}
