package br.com.sybenor.agent

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object LocationSender {

    private const val TAG = "SybenorAgent:Location"
    private const val FIX_TIMEOUT_MS = 20_000L

    fun hasLocationPermission(context: Context): Boolean =
        LocationPermissionHelper.hasForegroundPermission(context)

    /**
     * Takes a fresh fix (GPS, else the network provider) and posts it. Blocks for up to
     * FIX_TIMEOUT_MS, so callers run it on Dispatchers.IO.
     */
    fun sendLocationWithResult(context: Context, token: String, apelido: String): AgentApi.ApiResult {
        if (!hasLocationPermission(context)) {
            return AgentApi.ApiResult(false, "Permissão de localização não concedida")
        }
        val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return AgentApi.ApiResult(false, "Localização indisponível neste aparelho")
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) }
            ?: return AgentApi.ApiResult(false, "GPS desligado")
        val location = currentLocation(lm, provider)
            ?: return AgentApi.ApiResult(false, "Sem sinal de GPS no momento")
        Log.d(TAG, "Fix $provider: ${location.latitude}, ${location.longitude}")
        return AgentApi.postLocation(token, apelido, location)
    }

    @SuppressLint("MissingPermission")
    private fun currentLocation(lm: LocationManager, provider: String): Location? {
        val latch = CountDownLatch(1)
        var fix: Location? = null
        val cancellation = CancellationSignal()
        // The consumer runs on the thread that delivers the fix; the latch hands it back here.
        LocationManagerCompat.getCurrentLocation(lm, provider, cancellation, Executor { it.run() }) {
            fix = it
            latch.countDown()
        }
        if (!latch.await(FIX_TIMEOUT_MS, TimeUnit.MILLISECONDS)) cancellation.cancel()
        return fix
    }
}
