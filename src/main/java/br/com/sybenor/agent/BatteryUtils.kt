/*
 * Reads battery level and charging state from the sticky ACTION_BATTERY_CHANGED broadcast, fetched
 * again on each call without keeping a receiver registered.
 */
package br.com.sybenor.agent

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

object BatteryUtils {

    private fun batteryIntent(context: Context): Intent? {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null receiver just returns the current sticky intent; from Android 13 the
            // not-exported flag is passed with the call.
            context.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(null, filter)
        }
    }

    fun getBatteryPercentage(context: Context): Int {
        val intent = batteryIntent(context)
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 45 on scale 50 gives 90; a missing level or a scale of zero gives -1.
        return if (level >= 0 && scale > 0) {
            (level * 100f / scale).toInt().coerceIn(0, 100)
        } else {
            -1
        }
    }

    /** Carregador conectado (USB, AC ou wireless). */
    fun isCharging(context: Context): Boolean {
        val intent = batteryIntent(context) ?: return false
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // A nonzero plugged value counts as charging whatever the status says, and a full battery
        // counts too.
        return plugged != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }
}
