/*
 * Reads the device's ANDROID_ID and normalises it to trimmed lower case. The result is null unless
 * the value is non-blank, is not "unknown", is not all zeros, and has 8 to 64 hex digits.
 */
package br.com.sybenor.agent

import android.content.Context
import android.provider.Settings
import java.util.Locale

object DeviceIdentity {

    /** android_id do aparelho (Secure.ANDROID_ID), ou null se ausente ou inválido. */
    fun getAndroidId(context: Context): String? {
        val raw = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim()?.lowercase(Locale.ROOT)

        // For example, " ABC123EF " becomes "abc123ef" and passes, while "abc1234" fails the
        // eight-character minimum.
        return raw?.takeUnless { it.isBlank() || it == "unknown" }
            ?.takeUnless { it.all { char -> char == '0' } }
            ?.takeIf { it.matches(Regex("^[a-f0-9]{8,64}$")) }
    }
}
