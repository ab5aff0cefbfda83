package br.com.sybenor.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Live state of the setup wizard's steps, read from the phone each time. */
object SetupChecklistHelper {

    fun hasForegroundLocation(context: Context): Boolean =
        LocationPermissionHelper.hasForegroundPermission(context)

    fun hasBackgroundLocation(context: Context): Boolean =
        LocationPermissionHelper.hasBackgroundPermission(context)

    /** Below API 33 notifications need no runtime permission. */
    fun hasNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun hasBatteryUnrestricted(context: Context): Boolean =
        BatteryOptimizationHelper.isIgnoringOptimizations(context)

    fun hasAutostartAcknowledged(context: Context): Boolean =
        AgentPrefs(context).isAutostartAcknowledged()

    /**
     * The steps without which tracking stops in the background. Notifications are not among them:
     * the foreground service keeps running when its notification is hidden.
     */
    fun isCriticalComplete(context: Context): Boolean =
        hasForegroundLocation(context) &&
            hasBackgroundLocation(context) &&
            hasBatteryUnrestricted(context) &&
            hasAutostartAcknowledged(context)

    fun isWizardComplete(context: Context): Boolean = AgentPrefs(context).isSetupWizardComplete()

    /** Marks the wizard complete once its critical steps are done; never clears the flag. */
    fun refreshWizardCompleteFlag(context: Context) {
        if (isCriticalComplete(context)) AgentPrefs(context).markSetupWizardComplete()
    }
}
