/*
 * Classifies the device into a DeviceBrand by substring checks on Build.MANUFACTURER and
 * Build.BRAND, and maps each brand to a display label. FleetSetupHelper uses the detected brand to
 * pick guide text and vendor settings screens.
 */
package br.com.sybenor.agent

import android.os.Build
import java.util.Locale

object DeviceBrandHelper {

    fun detect(): DeviceBrand {
        // Lower-casing with Locale.ROOT keeps the matching independent of the user's language
        // setting.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        // Branches are tested top to bottom and the first match wins: brand "poco" with
        // manufacturer "xiaomi" gives XIAOMI, "oneplus" gives REALME_OPPO, and a name with none of
        // the keys gives GENERIC.
        return when {
            manufacturer.contains("samsung") || brand.contains("samsung") -> DeviceBrand.SAMSUNG
            manufacturer.contains("realme") || brand.contains("realme") ||
                manufacturer.contains("oppo") || brand.contains("oppo") ||
                manufacturer.contains("oneplus") || brand.contains("oneplus") -> DeviceBrand.REALME_OPPO
            manufacturer.contains("xiaomi") || brand.contains("xiaomi") ||
                manufacturer.contains("redmi") || brand.contains("redmi") ||
                brand.contains("poco") -> DeviceBrand.XIAOMI
            manufacturer.contains("motorola") || brand.contains("motorola") -> DeviceBrand.MOTOROLA
            else -> DeviceBrand.GENERIC
        }
    }

    fun fleetGuideLabel(brand: DeviceBrand): String = when (brand) {
        DeviceBrand.SAMSUNG -> "Samsung"
        DeviceBrand.REALME_OPPO -> "Realme / Oppo"
        DeviceBrand.XIAOMI -> "Xiaomi / Redmi"
        DeviceBrand.MOTOROLA -> "Motorola"
        DeviceBrand.GENERIC -> "Android"
    }
}
