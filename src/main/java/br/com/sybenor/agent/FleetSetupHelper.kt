/*
 * Guides a user through vendor-specific settings that keep the agent running. One dialog shows
 * step-by-step text chosen by the detected brand, with buttons that open autostart settings or ask
 * for a battery-optimisation exemption. openAutostartSettings builds an ordered list of candidate
 * screens, vendor ones first and generic Android ones after, and launches the first that resolves.
 * A second dialog handles background location: it asks in-app when LocationPermissionHelper allows
 * it and otherwise opens app settings.
 */
package br.com.sybenor.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object FleetSetupHelper {

    /**
     * Detects the brand again on every call; the dialog is not kept, and the Close button only
     * dismisses it.
     */
    fun showFleetSetupDialog(activity: AppCompatActivity) {
        val brand = DeviceBrandHelper.detect()
        val message = autostartGuideMessage(brand)

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.fleet_setup_title))
            .setMessage(message)
            .setPositiveButton(R.string.fleet_setup_open_settings) { _, _ ->
                openAutostartSettings(activity)
            }
            .setNeutralButton(R.string.fleet_setup_battery) { _, _ ->
                BatteryOptimizationHelper.requestIgnoreIfNeeded(activity)
            }
            .setNegativeButton(R.string.fleet_setup_close, null)
            .show()
    }

    /**
     * Each message starts with the brand name and gives four numbered steps separated by newlines;
     * only the GENERIC text hedges on autostart being present.
     */
    fun autostartGuideMessage(brand: DeviceBrand): String = when (brand) {
        DeviceBrand.SAMSUNG ->
            "Samsung:\n\n" +
                "1. Permissões → Localização → Permitir o tempo todo\n" +
                "2. Bateria → Sem restrições\n" +
                "3. Cuidado do dispositivo → Bateria → Apps em suspensão → remover Sybenor Agent\n" +
                "4. Inicialização automática → Ativar para Sybenor Agent"

        DeviceBrand.REALME_OPPO ->
            "Realme / Oppo:\n\n" +
                "1. Permissões → Localização → Permitir o tempo todo\n" +
                "2. Bateria → Sem restrições\n" +
                "3. Gerenciamento de inicialização automática → Sybenor Agent → Ativar\n" +
                "4. Manter notificação Sybenor Agent ativo visível"

        DeviceBrand.XIAOMI ->
            "Xiaomi / Redmi:\n\n" +
                "1. Permissões → Localização → Permitir o tempo todo\n" +
                "2. Bateria → Sem restrições\n" +
                "3. Autostart → Sybenor Agent → Ativar\n" +
                "4. Economia de bateria → Sem restrições para o app"

        DeviceBrand.MOTOROLA ->
            "Motorola:\n\n" +
                "1. Permissões → Localização → Permitir o tempo todo\n" +
                "2. Bateria → Sem restrições\n" +
                "3. Inicialização automática → Permitir Sybenor Agent\n" +
                "4. Manter notificação visível"

        DeviceBrand.GENERIC ->
            "Android:\n\n" +
                "1. Permissões → Localização → Permitir o tempo todo\n" +
                "2. Bateria → Sem restrições / Não otimizar\n" +
                "3. Ative inicialização automática se existir nas configurações do app\n" +
                "4. Manter notificação Sybenor Agent ativo visível"
    }

    /**
     * Returns true when a screen was started or the app-settings fallback ran, and false when the
     * first resolvable intent throws on start; candidates after that one are not tried.
     */
    fun openAutostartSettings(context: Context): Boolean {
        val packageName = context.packageName
        val brand = DeviceBrandHelper.detect()

        val intents = mutableListOf<Intent>()
        // Vendor intents are added in the order they are tried; on a Realme or Oppo phone that is
        // the ColorOS startup list, then the Oppo path, then the second ColorOS path.
        when (brand) {
            DeviceBrand.SAMSUNG -> {
                intents += Intent().setClassName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.autorun.ui.AutorunActivity"
                )
                intents += Intent().setClassName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"
                )
            }
            DeviceBrand.REALME_OPPO -> {
                intents += Intent().setClassName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.view.StartupAppListActivity"
                )
                intents += Intent().setClassName(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
                )
                intents += Intent().setClassName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
            }
            DeviceBrand.XIAOMI -> {
                intents += Intent().setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            }
            else -> Unit
        }

        // These two generic entries end every list, so MOTOROLA and GENERIC devices go straight to
        // app details and then the battery-optimisation list.
        intents += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        intents += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

        for (intent in intents) {
            // resolveActivity skips components that are absent on this firmware, so vendor
            // activities from missing packages are passed over instead of being started.
            if (intent.resolveActivity(context.packageManager) != null) {
                return try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }

        // Reached only when no candidate in the list resolves.
        LocationPermissionHelper.openAppSettings(context)
        return true
    }

    /**
     * onContinue runs after the positive button whichever route was taken, and never when the
     * dialog is closed.
     */
    fun showBackgroundLocationDialog(
        activity: AppCompatActivity,
        onContinue: () -> Unit = {}
    ) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.bg_location_title)
            .setMessage(R.string.bg_location_message)
            .setPositiveButton(R.string.bg_location_configure) { _, _ ->
                if (LocationPermissionHelper.canRequestBackgroundInApp()) {
                    // The request code is SetupWizardActivity.REQ_BACKGROUND whatever activity is
                    // passed in.
                    LocationPermissionHelper.requestBackgroundPermission(activity, SetupWizardActivity.REQ_BACKGROUND)
                } else {
                    LocationPermissionHelper.openAppSettings(activity)
                }
                onContinue()
            }
            .setNegativeButton(R.string.fleet_setup_close, null)
            .show()
    }
}
