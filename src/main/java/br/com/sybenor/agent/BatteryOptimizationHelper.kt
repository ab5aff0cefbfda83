/*
 * Checks whether the app is exempt from battery optimization and, if not, opens the system request
 * screen for this package. requestIgnoreIfNeeded returns true only when that screen was launched.
 */
package br.com.sybenor.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryOptimizationHelper {

    fun isIgnoringOptimizations(context: Context): Boolean {
        // A missing PowerManager counts as already exempt, so no request is made.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun requestIgnoreIfNeeded(context: Context): Boolean {
        if (isIgnoringOptimizations(context)) {
            return false
        }
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            // NEW_TASK lets this start from a non-activity context; a failed launch is caught and
            // returns false.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) {
            false
        }
    }
}
